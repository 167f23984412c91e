package com.britefen.note.paint.utils

import com.britefen.note.paint.core.NoteDocument
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.storage.File

class PdfUtils {

    companion object {

        /**
         * Renders page pdfIndex of the PDF at the note page's size and sets it as that page's
         * image background. False when the note page or the PDF page is missing.
         */
        fun setBackground(panelManager: PanelManager, pdf: String, pdfIndex: Int, note: Note, notePageIndex: Int): Boolean {
            val page = note.pages.getOrNull(notePageIndex) ?: return false
            val document = NoteDocument.openDocument(File(pdf))
            try {
                val dp = document.openPage(pdfIndex) ?: return false
                val bitmap = createBitmap(panelManager.getFixedPageWidth(null, page).toInt(), panelManager.getFixedPageHeight(null, page).toInt())
                createCanvas(bitmap).drawColor(PanelConstants.PDF_BACKGROUND_COLOR)
                dp.render(bitmap, null, null, true)
                document.closePage(dp)
                val png = PanelManager.TEMP_DIR + Utils.getUUID(8) + ".png"
                FileUtils.checkAndCreateParent(File(png))
                BitmapUtils.saveBitmapToPngFile(bitmap, png)
                return panelManager.backgroundManager.setPageBackgroundImage(png, page).also { File(png).delete() }
            } finally {
                document.close()
            }
        }
    }
}
