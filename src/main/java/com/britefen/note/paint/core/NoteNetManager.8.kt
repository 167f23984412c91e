package com.britefen.note.paint.core

import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteWareInfo
import com.britefen.note.paint.misc.AtomicBoolean

class NoteNetManager {
    /**
     * This state lives in the companion object, so every NoteNetManager instance shares the same
     * flags, counters and timestamps.
     */
    companion object {
        private var lastDownloadNotePath: String = ""
        private var lastDownloadNoteTime: Long = 0

        private var lastSyncTime: Long = 0
        private var cloudSynchronizing = AtomicBoolean(false)
        private var updatingAll = AtomicBoolean(false)

        private const val maxUsnDiff = 2


        private var cloudOneSynchronizing = AtomicBoolean(false)


        private var stopUploadAll = false
        private var uploadAllSynchronizing = AtomicBoolean(false)
        private var uploadIndex = 0
        private var uploadCount = 0


        private var uploadUserConfigSynchronizing = AtomicBoolean(false)
        private const val userConfigPath = "user.json"
        private var downloadUserConfigSynchronizing = AtomicBoolean(false)

        // 十分钟
        private var sSyncNetMinInterval = 10 * 60 * 1000L

        /**
         * Takes milliseconds, the same unit as the ten-minute default (10 * 60 * 1000 = 600000).
         * The value is stored as given, so zero or a negative number is accepted.
         */
        fun setSyncNetMinInterval(min: Long) {
            sSyncNetMinInterval = min
        }
    }

    // 云同步策略
    enum class SyncNoteSelection {
        both, // 两份
        local, // 保留本地
        server // 保留服务器
    }

    enum class SyncNoteWareSelection {
        merge, // 合并
        abort // 放弃
    }

    enum class SyncNoteDeleteSelection {
        delete, // 删除笔记
        upload // 上传笔记
    }

    enum class SyncNoteCheckSelection {
        update,           // 需要更新
        keepAndDeleteCloud, // 保留本地并删除云端
        nothing           // 不需要任何处理
    }

    enum class SyncNoteType {
        auto,           // 自动同步
        upload,         // 只上传
        download,       // 只下载
        pure,           // 纯同步
        uploadOrNote,   // 视情况上传笔记或信息
        downloadForce   // 强制下载
    }

    interface SyncNoteConflictHandle {
        // When the current note conflicts
        fun onNoteConflict(local: NoteInfo, server: NoteInfo): SyncNoteSelection
        fun onNoteWareConflict(local: NoteWareInfo, server: NoteWareInfo): SyncNoteWareSelection
        fun onNoteDeleteConflict(local: NoteInfo): SyncNoteDeleteSelection
        /**
         * The server copy may be null here, unlike in onNoteConflict, so implementations must
         * handle its absence.
         */
        fun onNoteDownloadOlder(local: NoteInfo, server: NoteInfo?): SyncNoteSelection
        fun onCreateConflictNote(name: String)
        fun onSyncStart()
        fun onSyncEnd(success: Boolean)
    }

    interface SyncNoteCheckHandle {
        fun hasUpdate(path: String?): SyncNoteCheckSelection
        fun onEnd(path: String?)
    }
}
