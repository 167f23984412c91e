package com.britefen.note.paint.core

import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.storage.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

/** The automatic backup; a class of its own, so that its board starts with no note before (the board is a process-wide global). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteBackupJobsTest {
    private val fm get() = panelManager.noteFileManager

    /** Leaving a note changed three times backs it up (restoreNote -> PanelManager.backupNote); the first start backs nothing up. */
    @Test
    fun leavingAChangedNoteBacksItUp() {
        Board.start("NoteBackupJobsTest")
        Board.settle(500)
        assertFalse(File(PanelManager.BACKUP_NOTE_DIR).exists())
        // two new notes: the board leaves the first after three saved strokes for the second, which no pool holds
        val (first, second) = List(2) { fm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true)!!.notePath }
        assertTrue(fm.restoreNote(first))
        for (y in listOf(100f, 140f, 180f)) {
            Board.drag(60f to y, 160f to y + 30f, 260f to y)
            Board.settle(300)
        }
        assertTrue(fm.restoreNote(second))
        val backup = File(PanelManager.BACKUP_NOTE_DIR, File(first).name)
        for (i in 1..50) if (!backup.exists()) Board.settle(100)
        Board.settle(500)
        assertTrue(fm.restoreNote(backup.absolutePath))
        val page = panelManager.note.pages.single()
        page.load(page.pagePath)
        assertEquals(List(3) { "Pen" }, page.allMaterials.map { it.getName() })
    }
}
