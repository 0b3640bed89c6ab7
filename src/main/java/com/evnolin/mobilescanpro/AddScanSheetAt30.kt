package com.evnolin.mobilescanpro

import kotlin.jvm.internal.Ref

/**
 * Wrapper to add scan sheet at 30.
 */
class AddScanSheetAt30(private val success : Ref.BooleanRef) {
    fun execute() {
        // The result goes into the shared ref for the caller to read.
        success.element = ScanLib.addScanSheet(30.0f)
    }
}
