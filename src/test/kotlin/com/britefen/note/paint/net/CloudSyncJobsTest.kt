package com.britefen.note.paint.net

import com.britefen.note.paint.core.NetSyncManager
import com.britefen.note.paint.core.NoteNetManager
import com.britefen.note.paint.core.NoteNetManager.SyncNoteType
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteWareInfo
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.InfoList
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

/** Cloud sync through the folder stand-in: a note drawn here goes up and comes down on another "device" (a fresh note directory). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudSyncJobsTest {
    private val work = File("target/test-work/CloudSyncJobsTest").absoluteFile
    private val cloud = File(work, "cloud")

    private val asked = ArrayList<String>()

    /** The user's answers to sync questions: keep the server copy. */
    private val handle = object : NoteNetManager.SyncNoteConflictHandle {
        override fun onNoteConflict(local: NoteInfo, server: NoteInfo) = NoteNetManager.SyncNoteSelection.server
        override fun onNoteWareConflict(local: NoteWareInfo, server: NoteWareInfo) = NoteNetManager.SyncNoteWareSelection.merge
        override fun onNoteDeleteConflict(local: NoteInfo) = NoteNetManager.SyncNoteDeleteSelection.delete
        override fun onNoteDownloadOlder(local: NoteInfo, server: NoteInfo?) = NoteNetManager.SyncNoteSelection.server.also { asked += "older" }
        override fun onCreateConflictNote(name: String) { asked += name }
        override fun onSyncStart() {}
        override fun onSyncEnd(success: Boolean) {}
    }

    private fun pages(note: String) = File(note.removeSuffix(".ncc") + "__res__").listFiles { f -> f.name.endsWith(".p") }!!
        .associate { it.name to it.readBytes().toList() }

    /** The tree read as initNote reads it at a start. */
    private fun loadTree() {
        FilePathInfoManager2.infoList = InfoList()
        FilePathInfoManager2.initPathInfo()
    }

    /** The app as just started with a note drawn on, signed in to the folder cloud. */
    private fun startWithNote(): String {
        Thread.sleep(2500) // the previous test's delayed tree upload lands first
        FilePathInfoManager2.infoList = InfoList() // a fresh process
        Board.start("CloudSyncJobsTest")
        NoteNetManager.setNetSyncManager(FolderCloud(cloud), null)
        Board.drag(300f to 300f, 400f to 360f, 500f to 300f)
        return panelManager.getNotePath()
    }

    @Test
    fun eCloudOfUnknownVolumeSyncsNothing() {
        Board.start("CloudSyncJobsTest")
        NoteNetManager.setNetSyncManager(ECloudManager(), null)
        // its volume is the e-cloud service's answer, unknown here: the sync asks for it and stops
        assertFalse(NoteNetManager.syncAllNotes(panelManager, handle, false))
        assertFalse(NoteNetManager.cloudSynchronizing.get())
    }

    @Test
    fun noteUploadedWithAllLatestNotesComesDownIntoAFreshNoteDir() {
        val a = startWithNote()
        // A failed upload is retried every 10 s until stopped, so it runs aside and is stopped if it hangs.
        val upload = Thread { NoteNetManager.uploadAllLatestNotes(false, panelManager.context, handle) }.apply { start(); join(20000) }
        if (upload.isAlive) NoteNetManager.stopUploadAll()
        assertFalse(upload.isAlive)
        Board.settle(3000) // the path list is merged and uploaded a second later
        val rel = PanelManager.removeNoteDir(a)

        System.setProperty("user.dir", File(work, "home2/board").apply { mkdirs() }.path)
        loadTree()
        assertTrue(NoteNetManager.syncAllNotes(panelManager, handle, true))
        val b = PanelManager.addNoteDir(rel)
        assertEquals(listOf(b), FilePathInfoManager2.listFilePaths(PanelManager.NOTE_FILE_DIR))
        assertTrue(NoteNetManager.syncNote(panelManager, handle, b, SyncNoteType.download))
        assertEquals(1, pages(b).size)
        assertEquals(pages(a), pages(b))
    }

    @Test
    fun newNoteGoesUpWithAutoSync() {
        startWithNote()
        panelManager.noteUserData.autoSyncNote = true
        val b = panelManager.noteFileManager.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true)!!.notePath
        Board.settle(3000)
        assertTrue(File(cloud, NetSyncManager.cloudPath + "/" + PanelManager.removeNoteDir(b)).exists())
    }

    @Test
    fun noteDeletedForGoodLeavesTheCloud() {
        val a = startWithNote()
        assertTrue(NoteNetManager.syncNote(panelManager, handle, a, SyncNoteType.auto))
        Board.settle(3000)
        val remote = File(cloud, NetSyncManager.cloudPath + "/" + PanelManager.removeNoteDir(a))
        assertTrue(remote.exists())
        assertTrue(panelManager.noteFileManager.deleteNote(a)) // into the recycle bin
        assertTrue(remote.exists())
        assertTrue(panelManager.noteFileManager.deleteNote(a)) // out of it
        assertFalse(remote.exists())
        assertFalse(File(remote.path.removeSuffix(".ncc") + "__res__").exists())
    }

    /** Device 2 (a fresh note dir) takes note [a] down, draws on it and syncs it up; back on device 1. Returns its copy. */
    private fun changeOnAnotherDevice(a: String): String {
        assertTrue(NoteNetManager.syncNote(panelManager, handle, a, SyncNoteType.auto))
        Board.settle(3000)
        val home1 = System.getProperty("user.dir")
        val rel = PanelManager.removeNoteDir(a)
        System.setProperty("user.dir", File(work, "home2/board").apply { mkdirs() }.path)
        loadTree()
        assertTrue(NoteNetManager.syncAllNotes(panelManager, handle, true))
        val b = PanelManager.addNoteDir(rel)
        assertTrue(NoteNetManager.syncNote(panelManager, handle, b, SyncNoteType.download))
        assertTrue(panelManager.noteFileManager.restoreNote(b))
        Board.settle(500)
        Board.drag(100f to 100f, 200f to 160f, 300f to 100f)
        assertTrue(panelManager.noteFileManager.saveNote())
        assertTrue(NoteNetManager.syncNote(panelManager, handle, b, SyncNoteType.auto))
        Board.settle(3000)
        System.setProperty("user.dir", home1)
        loadTree()
        return b
    }

    @Test
    fun noteChangedOnAnotherDeviceSyncsBack() {
        val a = startWithNote()
        val before = pages(a)
        val b = changeOnAnotherDevice(a)
        assertTrue(NoteNetManager.syncNote(panelManager, handle, a, SyncNoteType.auto))
        assertNotEquals(before, pages(a))
        assertEquals(pages(b), pages(a))
    }

    @Test
    fun noteChangedOnBothSidesAsksAndKeepsTheLocalEditsAsAConflictNote() {
        val a = startWithNote()
        val b = changeOnAnotherDevice(a)
        assertTrue(panelManager.noteFileManager.restoreNote(a))
        Board.settle(500)
        Board.drag(100f to 300f, 200f to 260f, 300f to 300f)
        assertTrue(panelManager.noteFileManager.saveNote())
        val mine = pages(a)
        asked.clear()
        assertTrue(NoteNetManager.syncNote(panelManager, handle, a, SyncNoteType.download))
        assertEquals(listOf("older", "(Conflict)No Title"), asked)
        assertEquals(pages(b), pages(a)) // the server copy was chosen
        val copy = FilePathInfoManager2.listFilePaths(PanelManager.NOTE_FILE_DIR).single { it != a }
        // the local strokes went into the conflict note (a copied page gets a fresh page info after them)
        assertEquals(mine.values.single().take(400), pages(copy).values.single().take(400))
        assertNotEquals(pages(a).values.single().take(400), mine.values.single().take(400))
    }
}
