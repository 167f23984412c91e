/*
 * Audio recording material: creates copies bound to a panel manager and offers a shared check that
 * classifies files as audio by their name extension.
 */
package com.britefen.note.paint.drawable

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.utils.FileUtils

import java.util.Locale

/**
 * 录音控件
 */
class AudioRecorder : Material {

    val audioPath: String
        get() = ""


    constructor(manager: PanelManager?) : super(manager)


    override fun newInstance(manager: PanelManager): Material {
        return AudioRecorder(manager)
    }


    companion object {
        const val AUDIO_DIR_NAME = "audio"

        fun isAudioFile(path: String): Boolean {
            // The file name is lowercased with Locale.ROOT, so "Rec.M4A" matches ".m4a" regardless
            // of device locale.
            val file = FileUtils.getFileName(path).lowercase(Locale.ROOT)
            return file.endsWith(".m4a") || file.endsWith(".mp3") || file.endsWith(".aac")
        }
    }
}
