package com.britefen.note.paint.utils

import kotlinx.coroutines.sync.Semaphore

/*
 * 线程池
 */
class ThreadPool : Thread() {

    val sThreadSemphore = Semaphore(20)

    val consumer: MutableList<() -> Unit> = ArrayList()

    /**
     * Each added task releases one permit, so run() takes at most one task per acquired permit.
     */
    fun addTask(task: () -> Unit) {
        consumer.add(task)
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
                    consumer.getOrNull(0)
                        ?.let { c ->
                            consumer.removeAt(0)
                            c.invoke()
                        }
                }
            } catch (e: Exception) {
            }
        }
    }
}
