/*
 * Keeps one boolean in a volatile field, so other threads see each set on their next get.
 */
package com.britefen.note.paint.misc

class AtomicBoolean {
    @Volatile
    private var value: Boolean = false

    constructor(initialValue: Boolean) {
        value = initialValue
    }

    fun get(): Boolean {
        return value
    }

    fun set(newValue: Boolean) {
        value = newValue
    }
}
