/*
 * Provides a polling spin lock over one volatile flag. acquire() is a synchronized test-and-set,
 * lock() retries every 1 ms, tryLock() retries every 10 ms until the elapsed time passes timeout,
 * and unlock() clears the flag.
 */
package com.britefen.note.paint.utils

class ReentrantLock {

    @Volatile
    private var locked = false

    fun lock() {
        while (!acquire()) {
            Utils.sleep(1)
        }
    }

    fun tryLock(timeout: Long): Boolean {
        var time: Long = 0
        val start = Utils.currentTime()
        while (!acquire()) {
            Utils.sleep(10)
            time = Utils.currentTime() - start
            if (time > timeout) {
                return false
            }
        }
        return true
    }

    fun unlock() {
        locked = false
    }

    @Synchronized
    private fun acquire(): Boolean {
        if (locked) return false
        locked = true
        return true
    }
}
