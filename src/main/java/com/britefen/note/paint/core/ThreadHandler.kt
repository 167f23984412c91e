/*
 * Runs delayed callbacks on one background thread. Senders add timestamped messages to a shared
 * list under the lockQueue lock. The loop thread finds the earliest due time, sleeps on a
 * semaphore until then, and runs and removes every message whose time has passed. A sender
 * releases the semaphore to cut the sleep short when its message is due sooner.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized_
import kotlinx.coroutines.sync.Semaphore

class ThreadHandler {
    class Message(
        var action: (Unit) -> Unit,
        val time: Long
    )

    var stop = false
    var lock = Semaphore(MaxMessageLock)

    private var nextWakeTime = 0L
    internal val enqueue = mutableListOf<ThreadHandler.Message>()
    /**
     * Used only as the lock object for synchronized_ blocks; its action and time are not used.
     */
    private val lockQueue = ThreadHandler.Message({ }, 0L)

    /**
     * The loop thread starts in the constructor, so it runs as soon as a handler exists.
     */
    init {
        loop()
    }

    fun dump(){
        XLog.dbg("Handler: ${enqueue.size}")
    }

    fun loop() {
        Utils.runInNewThread {
            while (!stop) {
                val now = Utils.currentTime()
                // The start value is far ahead, so an empty list gives a long sleep. An overdue
                // message pulls min into the past: with now=100 and messages at 50 and 300, min
                // ends at 50, so the wait below is zero or negative.
                var min = now + 1000000

                synchronized_(lockQueue) {
                    for (i in 0..<enqueue.size) {
                        val it = enqueue.getOrNull(i) ?: continue
                        if (it.time <= now) {
                            min = it.time
                        }
                        if (it.time > now && it.time < min) {
                            min = it.time
                        }
                    }
                    // Set under the queue lock, so a sender compares against this wake time or is
                    // already in the scan above.
                    nextWakeTime = min
                    if (nextWakeTime == 0L)
                        nextWakeTime = 5000L
                }
                lock.wait(nextWakeTime - Utils.currentTime())
                // Drains leftover permits, so several releases during the sleep cause only one
                // extra pass.
                while (lock.tryAcquire()) {
                }
                val preSize = enqueue.size
                var dispatchCount = 0
                val removes = mutableListOf<ThreadHandler.Message>()
                synchronized_(lockQueue) {
                    for (i in 0..<enqueue.size) {
                        val it = enqueue.getOrNull(i) ?: continue
                        // Only messages strictly older than the current clock run. Their actions
                        // run while the queue lock is held, so senders on other threads block
                        // until dispatch ends.
                        if (it.time < Utils.currentTime()) {
                            it.action(Unit)
                            removes.add(it)
                            dispatchCount++
                        }
                    }
                }
                synchronized_(lockQueue) {
                    enqueue.removeAll(removes)
                }
                // Messages that arrived during dispatch mean the list is bigger than expected. For
                // example, preSize 3 with 2 dispatched but size now 2. A permit is then released
                // so the next pass does not sleep past them.
                if (enqueue.size > preSize - dispatchCount) {
                    // new message
                    lock.release()
                }
            }
        }
    }

    open fun onMessage(msg: Message) {
    }

    fun createMessage(action: (Unit) -> Unit, delay: Long = 0L): Message {
        return Message(action, Utils.currentTime() + delay)
    }

    fun sendMessageDelay(delay: Long, action: (Unit) -> Unit) {
        sendMessage(createMessage(action, delay))
    }

    fun sendMessage(action: (Unit) -> Unit) {
        sendMessage(createMessage(action))
    }

    fun sendMessage(msg: Message) {
        var wake = false
        synchronized_(lockQueue) {
            enqueue.add(msg)
            // 在删除或添加消息时就会判断是否需要快速唤醒
            wake = enqueue.size == 1 || msg.time < nextWakeTime
        }
        // The loop is woken when the list was empty or when the new message is due before the time
        // the loop is sleeping toward.
        if (wake) {
            XLog.dbg("release message")
            lock.release()
        }
    }


}
