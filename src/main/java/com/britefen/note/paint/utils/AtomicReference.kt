package com.britefen.note.paint.utils

import kotlin.jvm.Volatile

/**
 * Wraps one value in a volatile field, so each get sees the latest set from any thread.
 */
class AtomicReference<V>(value: V) {
    @Volatile
    private var delegate: V = value

    public fun get(): V = delegate

    public fun set(value: V) {
        delegate = value
    }
 }
