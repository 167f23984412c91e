package com.britefen.note.paint.utils

import kotlinx.coroutines.sync.Semaphore

/*
 * 线程池
 */
class ThreadPool : Thread() {

    /** No permit is free at start, and releases have no practical cap: one permit per queued task. */
    val sThreadSemphore = Semaphore(Int.MAX_VALUE, Int.MAX_VALUE)

    val consumer: MutableList<() -> Unit> = ArrayList()

    /**
     * Each added task releases one permit, so run() takes at most one task per acquired permit.
     * The list is shared with run()'s thread, so it is changed only under its own lock.
     */
    fun addTask(task: () -> Unit) {
        synchronized(consumer) { consumer.add(task) }
        sThreadSemphore.release()
    }

    override suspend fun run() {
        while (true) {
            try {
                sThreadSemphore.acquire()
            } catch (e: Exception) {
                continue
            }
            // Tasks are taken oldest first. Exceptions from a task are swallowed, so the loop
            // keeps serving later tasks.
            try {
                if (consumer.isNotEmpty()) {
                    kotlin.synchronized(consumer) { consumer.getOrNull(0)?.also { consumer.removeAt(0) } }
                        ?.let { c ->
                            c.invoke()
                        }
                }
            } catch (e: Exception) {
            }
        }
    }
}
