package com.britefen.note.paint.core

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the office suite that turns Word and PowerPoint documents into PDF: LibreOffice
 * (`soffice --headless --convert-to pdf`, Debian packages libreoffice-writer-nogui and
 * libreoffice-impress-nogui). Works in a folder beside the PDF, with its own LibreOffice profile
 * there, and removes it afterwards.
 */
object OfficeSuite {
    /** Writes officePath as a PDF to pdfPath; pdfPath, or null when soffice is missing or fails. */
    fun toPdf(officePath: String, pdfPath: String): String? {
        val source = File(officePath).absoluteFile
        val pdf = File(pdfPath).absoluteFile
        val work = File(pdf.parentFile, ".office2pdf-" + System.nanoTime())
        try {
            work.mkdirs()
            val process = ProcessBuilder(
                "soffice", "-env:UserInstallation=" + File(work, "profile").toURI(),
                "--headless", "--convert-to", "pdf", "--outdir", work.path, source.path
            ).redirectErrorStream(true).redirectOutput(File(work, "log")).start()
            if (!process.waitFor(180, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return null
            }
            val made = File(work, source.nameWithoutExtension + ".pdf")
            if (!made.exists()) return null
            made.copyTo(pdf, true)
            return pdf.path
        } catch (e: java.io.IOException) {
            return null
        } finally {
            work.deleteRecursively()
        }
    }
}
