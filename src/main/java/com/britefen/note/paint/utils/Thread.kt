/*
 * Wraps a suspendable run() with running and alive flags, and records a main-thread id for
 * isMainThread(). start() asks Utils.runInNewThread for an IO coroutine that launches run() on
 * Default. running is true only while run() executes, and alive turns false once it returns.
 */
package com.britefen.note.paint.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class Thread {

    companion object {

        var mainThreadId: Long = 0

        fun currentId() = getCurrentThreadId()

        fun init() {
            mainThreadId = currentId()
        }

        /**
         * The comparison is against 0 until init() has been called on the main thread.
         */
        fun isMainThread(): Boolean {
            return getCurrentThreadId() == mainThreadId
        }

    }

    open suspend fun run() {}

    var alive: Boolean = true
        private set

    var running: Boolean = false
        private set

    fun start() {
        Utils.runInNewThread {
            GlobalScope.launch(Dispatchers.Default) {
                running = true
                run()
                running = false
                alive = false
            }
        }
    }
}
