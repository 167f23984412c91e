@file:JvmName("HandlerKt")

package com.britefen.note.paint.core

import com.britefen.note.paint.utils.Utils
import kotlinx.coroutines.sync.Semaphore

/**
 * Senders stop releasing permits once this many are available.
 */
internal const val MaxMessageLock = 1000

// Polls the semaphore until a permit is taken or the timeout has elapsed
fun Semaphore.wait(timeout: Long): Boolean {
    var startTime = Utils.currentTime()
    // A timeout of zero or less makes no attempt and returns false; otherwise polls every 10
    // units.
    while (Utils.currentTime() - startTime < timeout) {
        if (tryAcquire())
            return true
        if ((Utils.currentTime() - startTime) > timeout || timeout == 0L) {
            break
        }
        Utils.sleep(10)
    }
    return false
}
