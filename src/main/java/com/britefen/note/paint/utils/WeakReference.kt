/*
 * Keeps its referent in a plain field; get() always returns that same object.
 */
package com.britefen.note.paint.utils

class WeakReference<T>(
        referent: T
) {

    private val _t = referent

    fun get(): T {
        return _t
    }
}
