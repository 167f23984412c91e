/*
 * Exercises FilePathInfoManager2's tree of note entries as NoteFileManager changes it: creating
 * folders and notes, renaming a folder, recycling and restoring a note, hiding entries, backing
 * up, and reading the tree back from pathinfo.json. Each test first calls start(), which waits for
 * the previous test's pending tree write, clears NoteNetManager.netSyncManager and the in-memory
 * InfoList, and then launches the board so initNote builds a fresh tree. restart() repeats only
 * the tree load, so a test can check what was written to disk. The tree is static state shared by
 * every test, so changing it, settling and then restarting must happen in that order.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.core.NoteNetManager
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.NoteInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

/** The note tree (pathinfo.json) as NoteFileManager and the note list use it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteTreeJobsTest {
    /**
     * A getter rather than a stored value, so NOTE_FILE_DIR is read at each use instead of once
     * when the test object is built.
     */
    private val root get() = PanelManager.NOTE_FILE_DIR

    /** A fresh process (the previous test's pending tree write lands first); initNote reads the tree. */
    private fun start() {
        // One second is more than the half-second write delay noted further down.
        Thread.sleep(1000)
        // Drops any sync manager another test class left in the static NoteNetManager, such as the
        // folder cloud the sync tests set, so these tests run with no cloud.
        NoteNetManager.netSyncManager = null
        FilePathInfoManager2.infoList = InfoList()
        Board.start("NoteTreeJobsTest")
    }

    /** The tree read again, as initNote reads it at the next start. */
    private fun restart() {
        FilePathInfoManager2.infoList = InfoList()
        FilePathInfoManager2.initPathInfo()
    }

    @Test
    fun folderNoteRenameRecycleRestoreSurviveARestart() {
        start()
        val files = panelManager.noteFileManager
        val work = files.newDir("$root/Work")!!
        val note = files.newNote(NoteInfo.NoteType.infinite, "$root/Work", null, true)!!.notePath
        assertEquals(listOf(note), FilePathInfoManager2.listFilePaths("$root/Work"))
        assertTrue(File(note).exists())

        // Renaming the folder entry carries the note inside it along, which the listing under Done
        // confirms.
        FilePathInfoManager2.renameNoteDirByPathInfo(work, "$root/Done")
        assertEquals(listOf(note), FilePathInfoManager2.listFilePaths("$root/Done"))
        assertTrue(files.deleteNote(note))
        assertEquals(listOf<String>(), FilePathInfoManager2.listFilePaths("$root/Done"))
        val info = FilePathInfoManager2.listRecycled().single()
        // The note is restored with an empty second argument, and the next line shows it back
        // under Done, the folder it was deleted from.
        FilePathInfoManager2.restoreNoteByPathInfo(info, "")
        assertEquals(listOf(note), FilePathInfoManager2.listFilePaths("$root/Done"))

        Board.settle(1500) // the tree is written half a second after each change
        assertTrue(File(PanelManager.NOTE_DIR, "pathinfo/pathinfo.json").isFile)
        restart()
        // Exactly two entries remain at the root after the reload: the renamed folder and the note
        // the board opened at start. Work is gone.
        assertEquals(setOf("$root/Done", panelManager.getNotePath()), FilePathInfoManager2.listFilePaths(root).toSet())
        assertEquals(listOf(note), FilePathInfoManager2.listFilePaths("$root/Done"))
    }

    @Test
    fun hiddenAndBackedUpNotes() {
        start()
        val note = panelManager.getNotePath()
        val info = FilePathInfoManager2.getFileInfoFromPath(note)!!
        // Hiding takes the entry out of listAllNoteFiles, and removing the hide brings the same
        // info object back.
        FilePathInfoManager2.addHideItem(info)
        assertFalse(info in FilePathInfoManager2.listAllNoteFiles())
        FilePathInfoManager2.removeHideItem(info)
        assertTrue(info in FilePathInfoManager2.listAllNoteFiles())

        val backup = panelManager.noteFileManager.backupNotes(note, false)!!
        assertTrue(File(backup).isFile && backup.startsWith(PanelManager.BACKUP_NOTE_DIR))
        panelManager.noteFileManager.newDir("$root/Old")
        // The backup file is moved into Old and keeps the note's file name, which the next two
        // lines check.
        FilePathInfoManager2.moveNoteFile(backup, "$root/Old") // back from the backup folder
        val back = FilePathInfoManager2.listFilePaths("$root/Old")
        assertEquals(listOf("$root/Old/" + File(note).name), back)
        assertTrue(File(back[0]).isFile)
    }

    @Test
    fun aNewEntryBeforeTheTreeIsLoadedDoesNotWalkPastTheDiskRoot() {
        start()
        // The tree is emptied after start, so createNewPathInfo has to build the parent entries
        // for a note nested two levels deep from nothing. The 5 s join turns an endless climb up
        // parent folders into a failed assertion instead of a hung run.
        FilePathInfoManager2.infoList = InfoList()
        val t = Thread { FilePathInfoManager2.createNewPathInfo("$root/a/b.ncc") }.apply { start(); join(5000) }
        assertFalse(t.isAlive)
    }
}
