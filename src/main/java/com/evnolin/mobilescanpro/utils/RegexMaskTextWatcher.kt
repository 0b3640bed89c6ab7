package com.evnolin.mobilescanpro.utils

import android.text.Editable
import android.text.TextWatcher

/** Refuses an edit whose text does not match [regex]: the text before the edit comes back. */
class RegexMaskTextWatcher(regex: String) : TextWatcher {
    private val mask = Regex(regex)
    private var before = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        before = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

    override fun afterTextChanged(s: Editable) {
        if (!mask.matches(s)) s.replace(0, s.length, before)
    }
}
