package com.britefen.note.paint.net

import com.britefen.note.paint.core.NoteNetManager
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.NoteInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudSyncJobsTest {
    private val work = File("target/test-work/CloudSyncJobsTest").absoluteFile

    private fun tree(dir: File) = dir.walkTopDown().filter { it.isFile }.associate { it.relativeTo(dir).path to it.readBytes().toList() }

    @Test
    fun noteGoesUpThroughTheCloudAndDownIntoAFreshNoteDir() {
        Board.start("CloudSyncJobsTest")
        NoteNetManager.setNetSyncManager(FolderCloud(File(work, "cloud")), null)
        val note = panelManager.noteFileManager.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true)!!
        Board.settle(800)
        assertNotNull(NoteNetManager.uploadNoteToNet(panelManager, note.notePath))
        val rel = PanelManager.removeNoteDir(note.notePath)
        val sent = File(PanelManager.NOTE_FILE_DIR)
        println("CLOUD: " + File(work, "cloud").walkTopDown().toList())
        println("SENT: " + tree(sent).keys)

        System.setProperty("user.dir", File(work, "home2/board").apply { mkdirs() }.path)
        val local = PanelManager.addNoteDir(rel)
        assertTrue(NoteNetManager.downloadNoteFromNet(panelManager, rel, local, NoteNetManager.SyncNoteType.download))
        println("GOT: " + tree(File(PanelManager.NOTE_FILE_DIR)).keys)
        assertEquals(tree(sent).filterKeys { it.endsWith(".ncc") || "__res__" in it }, tree(File(PanelManager.NOTE_FILE_DIR)).filterKeys { it.endsWith(".ncc") || "__res__" in it })
    }
}
