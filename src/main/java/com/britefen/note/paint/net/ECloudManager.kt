/*
 * Names the ecloud sync backend and offers companion checks that recognise it by manager type or
 * by cloud name.
 */
package com.britefen.note.paint.net

import com.britefen.note.paint.core.NetSyncManager

class ECloudManager : NetSyncManager() {

    companion object {

        var totalSize: Long = -1

        var volumeUsedSize: Long = 0

        fun isFull(): Boolean {
            return false
        }

        /**
         * Null yields false; an is-check also accepts subclasses of ECloudManager.
         */
        fun isEcloud(netSyncManager: NetSyncManager?): Boolean {
            netSyncManager ?: return false
            return netSyncManager is ECloudManager
        }

        fun isEcloud(name: String?): Boolean {
            name ?: return false
            // The comparison is case-sensitive, so "ECloud" does not match.
            return name == "ecloud"
        }
    }

    override fun getCloudName(): String {
        return "ecloud"
    }

}
