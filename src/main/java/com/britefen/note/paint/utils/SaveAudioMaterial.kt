/*
 * Copies an AudioRecorder material's audio file into the resource temp directory under the same
 * file name, and creates a .nomedia file there.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.AudioRecorder
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.storage.File

internal class SaveAudioMaterial(private val m: Material) : () -> Unit {
    override fun invoke() {
        val dir =
            PanelManager.resourceTempDirectory
        FileUtils.checkAndCreateParent(File(dir + "/" + ".nomedia"))
        File(dir + "/" + ".nomedia").createNewFile()
        // The cast throws ClassCastException unless m is an AudioRecorder.
        val fd: File =
            File((m as AudioRecorder).audioPath)
        val d = File(dir + "/" + fd.name)
        FileUtils.checkAndCreateParent(d)
        FileUtils.copyFile(fd, d)
    }
}
