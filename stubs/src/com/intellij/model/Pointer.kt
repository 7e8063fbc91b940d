// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.model

/** A handle that gives back its object while it is still valid, and null once it is not. */
fun interface Pointer<T> {
    fun dereference(): T?

    companion object {
        /** A pointer that always gives back the value itself. */
        @JvmStatic
        fun <T> hardPointer(value: T & Any): Pointer<T> = Pointer { value }
    }
}
