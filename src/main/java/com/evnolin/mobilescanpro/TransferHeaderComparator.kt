/*
 * Sorts Pair<String, Int> items by ascending second value; any non-Pair argument fails the cast.
 */
package com.evnolin.mobilescanpro

class TransferHeaderComparator : Comparator<Any> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val o1StartPos = (o1 as Pair<String, Int>).second
        val o2StartPos = (o2 as Pair<String, Int>).second
        return compareValues(o1StartPos, o2StartPos)
    }
}
