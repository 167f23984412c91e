package com.britefen.note.paint.utils

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.Note

class PdfUtils {

    companion object {

        fun setBackground(panelManager: PanelManager, pdf: String, pdfIndex: Int, note: Note, notePageIndex: Int): Boolean {

            TODO("PdfUtils.setBackground")
        }
    }
}
