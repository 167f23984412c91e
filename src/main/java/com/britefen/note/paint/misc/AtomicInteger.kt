/*
 * Counter kept in a volatile int: get reads without a lock, while set and both step methods lock
 * on the instance.
 */
package com.britefen.note.paint.misc

class AtomicInteger {
    @Volatile
    private var value: Int = 0

    constructor(initialValue: Int) {
        value = initialValue
    }

    fun get(): Int {
        return value
    }

    @Synchronized
    fun set(newValue: Int) {
        value = newValue
    }

    /**
     * The lock makes the increment and the read one step, so two concurrent calls starting from 0
     * return 1 and 2.
     */
    @Synchronized
    fun incrementAndGet(): Int {
        value++
        return value
    }

    @Synchronized
    fun decrementAndGet(): Int {
        value--
        return value
    }
}
