/*
 * Copies an Image material's file into the resource temp directory under the same name, and
 * creates a .nomedia file beside it.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.storage.File

internal class SaveImageMaterial(private val m: Material?) : () -> Unit {
    override fun invoke() {
        val dir =
            PanelManager.resourceTempDirectory
        val fd: File =
            File((m as Image).filePath)
        val d = File(dir + "/" + fd.name)
        FileUtils.checkAndCreateParent(d)
        File(dir + "/" + ".nomedia").createNewFile()
        FileUtils.copyFile(fd, d)
    }
}
