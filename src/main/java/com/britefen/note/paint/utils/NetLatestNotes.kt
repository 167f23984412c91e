package com.britefen.note.paint.utils

import com.britefen.note.paint.core.NoteNetManager
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.SharedPreferences
import kotlinx.serialization.Serializable

/**
 * Ids of the notes already uploaded to one cloud. Kept in the "cloud" preferences under
 * "latestNotes_" plus the cloud name.
 */
@Serializable
class NetLatestNotes {
    val notes: MutableList<String> = mutableListOf()

    companion object {
        private val oldCloudDir: String
            get() = "${PanelManager.appRootDir}/cloud"

        /** Cloud cache files of the signed-in user: <appRootDir>/cloud/<user uuid>. */
        val cloudDir: String
            get() = "$oldCloudDir/" + (NoteNetManager.netSyncManager?.getUserUUID() ?: "")

        /** A saved note is no longer the uploaded version, so its id leaves the list. */
        fun clearNote(id: String) {
            val name = NoteNetManager.netSyncManager?.getCloudName() ?: return
            val sp = SharedPreferences("cloud")
            val str = sp.getString("latestNotes_$name", "")
            if (str.isEmpty()) return
            val latestNotes = Utils.stringToGson(str, NetLatestNotes())
            if (latestNotes.notes.remove(id)) {
                sp.putString("latestNotes_$name", Utils.gsonToString(latestNotes)).save()
            }
        }

        /** Moves the files left directly in the old shared cloud dir into the user's cloud dir. */
        fun checkAndMoveCloudFileFromOld() {
            val dir = File(cloudDir)
            if (dir.absolutePath == File(oldCloudDir).absolutePath) return
            val old = File(oldCloudDir)
            if (!old.exists()) return
            dir.mkdirs()
            for (f in old.listFiles()) {
                if (f.isFile()) {
                    FileUtils.renameOrMoveFile(f, File(dir.absolutePath, f.name))
                }
            }
        }
    }
}
