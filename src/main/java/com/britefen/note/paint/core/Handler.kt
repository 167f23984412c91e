/*
 * Runs a timed message queue on its own thread, which the constructor starts through loop. Each
 * pass of run finds the earliest due time under lockQueue and waits on the semaphore until then.
 * It then posts a copy of each overdue message to onMessage on the UI thread and drops the message
 * from the queue. Senders add under the same lock and release a permit to end the wait early when
 * their message is due before the planned wake time. Setting stop ends the loop at the start of
 * its next pass.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized_
import kotlinx.coroutines.sync.Semaphore

open class Handler {
    /**
     * Starts with all permits, so the first wait returns at once and the drain below empties it;
     * after that, each permit is a wake request from a sender.
     */
    var lock = Semaphore(MaxMessageLock)

    class Message {
        constructor(_what: Int, _arg1: Int, _arg2: Int, _time: Long) {
            what = _what
            arg1 = _arg1
            arg2 = _arg2
            time = _time
        }

        fun clone() = Message(what, arg1, arg2, time)

        var what = 0
        var arg1 = 0
        var arg2 = 0
        var time = 0L

        companion object {
            fun obtainMessage(msg: Int): Message {
                return Message(msg, 0, 0, Utils.currentTime())
            }
        }
    }
    var stop = false

    private var nextWakeTime = 0L
    private var enqueue: MutableList<Message> = ArrayList()
    private var lockQueue = Message(0, 0, 0,  Utils.currentTime())

    init {
        loop()
    }

    fun dump() {
        XLog.dbg("Handler: ${enqueue.size}")
    }

    fun run() {
        while(true) {
            if (stop) return;

            var current = Utils.currentTime()
            var delay = current + 1000 * 1000
            // Find the earliest due time among the queued messages
            synchronized_(lockQueue) {
                for (i in 0 until enqueue.size) {
                    enqueue.getOrNull(i)?.let { msg ->
                        if (msg.time <= current)
                            delay = msg.time

                        if (msg.time > current && msg.time < delay) {
                            delay = msg.time
                        }
                    }
                }
                // Set under the queue lock, so a sender compares against this wake time or is
                // already in the scan above.
                nextWakeTime = delay
                if (nextWakeTime == 0L) nextWakeTime = 5000
            }
            var toWait = nextWakeTime - Utils.currentTime();
            lock.wait(toWait)
            // Drains leftover permits, so several sends during one wait cause one wake, not a
            // burst of empty passes.
            while (lock.tryAcquire()) {
            };
            var removeCount = 0;
            var checkCount = enqueue.size;
            var rmq = mutableListOf<Message>()
            synchronized_(lockQueue) {
                for (i in 0 until enqueue.size) {
                    enqueue.getOrNull(i)?.let {
                        if (it.time < Utils.currentTime()) {
                            removeCount++;
                            // Each callback gets a copy, so later changes a sender makes to the
                            // queued object do not reach the handler.
                            val msg = it.clone()
                            Utils.runInUIThread {
                                onMessage(msg)
                            }
                            rmq.add(it)
                        }
                    }
                }
            }
            synchronized_(lockQueue) {
                enqueue.removeAll(rmq);
            }

            // If sends arrived during dispatch, the queue holds more than the checkCount -
            // removeCount left over; e.g. 3 checked and 2 removed leaves 1, but the size is now 2,
            // so a permit makes the next wait return at once.
            if ((enqueue.size > (checkCount - removeCount))
                 && lock.availablePermits < MaxMessageLock) {
                lock.release()
            }
        }
    }

    fun loop() {
        Utils.runInNewThread {
            run()
        }
    }

    open fun onMessage(msg: Message)  {
    }

    fun createMessage(what: Int, msg: Int = 0, msg2: Int = 0, delay: Long = 0): Message {
        return Message(what, msg, msg2, Utils.currentTime() + delay)
    }

    fun sendEmptyMessage(what: Int, delay: Long = 0) {
        sendMessage(createMessage(what, 0, 0, delay))
    }
    fun removeMessages(what: Int) {
        removeMessage(what)
    }
    fun removeMessage(what: Int) {
        synchronized_(lockQueue) {
            // Walks backwards so removeAt does not shift entries not yet visited.
            for (i in enqueue.count() - 1 downTo 0) {
                enqueue.getOrNull(i)?.let { queued ->
                    if (queued.what == what && i >= 0 && i < enqueue.size)
                      enqueue.removeAt(i)
                }
            }
        }
    }

    open fun sendMessageDelayed(msg: Message, delay: Int) {
        msg.time = Utils.currentTime() + delay
        sendMessage(msg)
    }

    open fun sendEmptyMessageDelayed(msg: Int, delay: Int) {
        var m = Message.obtainMessage(msg)
        m.time = Utils.currentTime() + delay
        sendMessage(m)
    }

    fun sendMessage(msg: Message) {
        var wake = false
        synchronized_(lockQueue) {
            enqueue.add(msg)
            wake = enqueue.size == 1 || msg.time < nextWakeTime
        }
        if (wake && lock.availablePermits < MaxMessageLock) {
            lock.release()
        }
    }
}
