/*
 * Orders map entries by their keys, cast to String; any argument that is not an entry, or whose
 * key is not a String, fails the cast.
 */
package com.valdano.nool

internal class EntryKeyComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val left = (a as Map.Entry<*, *>).key as String
        val right = (b as Map.Entry<*, *>).key as String
        return compareValues(left, right)
    }
}
