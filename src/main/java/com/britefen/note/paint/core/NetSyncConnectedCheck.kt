/*
 * Saves the sync manager's current connection state to NoteNetManager.connectedSaveStatus, then
 * releases the semaphore so a waiter can proceed.
 */
package com.britefen.note.paint.core

import kotlinx.coroutines.sync.Semaphore

internal class NetSyncConnectedCheck(
    private val netSyncManager: NetSyncManager,
    private val context: Context,
    private val semaphore: Semaphore
) : () -> Unit {
    override fun invoke() {
        NoteNetManager.connectedSaveStatus = netSyncManager.isConnected(context)
        semaphore.release()
    }
}
