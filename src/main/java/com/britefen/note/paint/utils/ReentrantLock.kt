package com.britefen.note.paint.utils

class ReentrantLock {

    @Volatile
    private var locked = false

    /**
     * Polls every millisecond until the flag clears, with no time limit.
     */
    fun lock() {
        while (locked) {
            Utils.sleep(1)
        }
        locked = true
    }

    fun tryLock(timeout: Long): Boolean {
        var time: Long = 0
        while (locked) {
            Utils.sleep(10)
            time = Utils.currentTime()
            if (time > timeout) {
                return false
            }
        }
        locked = true
        return true
    }

    fun unlock() {
        locked = false
    }
}
