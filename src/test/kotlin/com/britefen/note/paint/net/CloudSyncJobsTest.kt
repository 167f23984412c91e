package com.britefen.note.paint.net

import com.britefen.note.paint.core.NoteNetManager
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.notefile.FilePathInfoManager2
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
        FilePathInfoManager2.infoList = com.britefen.note.paint.notefile.InfoList()
        Board.start("CloudSyncJobsTest")
        NoteNetManager.setNetSyncManager(FolderCloud(File(work, "cloud")), null)
        FilePathInfoManager2.listFilePaths(PanelManager.NOTE_FILE_DIR)
        val notePath = panelManager.getNotePath()
        Board.drag(300f to 300f, 400f to 360f, 500f to 300f)
        Board.settle(500)
        assertNotNull(NoteNetManager.uploadNoteToNet(panelManager, notePath))
        val rel = PanelManager.removeNoteDir(notePath)
        val sent = File(PanelManager.NOTE_FILE_DIR)
        println("CLOUD: " + File(work, "cloud").walkTopDown().toList())
        println("SENT: " + tree(sent).keys)

        System.setProperty("user.dir", File(work, "home2/board").apply { mkdirs() }.path)
        val local = PanelManager.addNoteDir(rel)
        assertTrue(NoteNetManager.downloadNoteFromNet(panelManager, rel, local, NoteNetManager.SyncNoteType.download))
        println("GOT: " + tree(File(PanelManager.NOTE_FILE_DIR)).keys)
        val pages = { dir: File -> tree(dir).filterKeys { it.endsWith(".p") } }
        println("PAGES: " + pages(sent).mapValues { it.value.size } + " / " + pages(File(PanelManager.NOTE_FILE_DIR)).mapValues { it.value.size })
        println("DIFF: " + tree(sent).filter { (k, v) -> tree(File(PanelManager.NOTE_FILE_DIR))[k] != v }.keys)
        assertEquals(pages(sent), pages(File(PanelManager.NOTE_FILE_DIR)))
    }

    private fun device(name: String) {
        System.setProperty("user.dir", File(work, "$name/board").apply { mkdirs() }.path)
        FilePathInfoManager2.infoList = com.britefen.note.paint.notefile.InfoList()
        FilePathInfoManager2.listFilePaths(PanelManager.NOTE_FILE_DIR)
    }

    @Test
    fun changedNoteSyncsBothWays() {
        FilePathInfoManager2.infoList = com.britefen.note.paint.notefile.InfoList()
        Board.start("CloudSyncJobsTest")
        NoteNetManager.setNetSyncManager(FolderCloud(File(work, "cloud")), null)
        FilePathInfoManager2.listFilePaths(PanelManager.NOTE_FILE_DIR)
        val a = panelManager.getNotePath()
        val rel = PanelManager.removeNoteDir(a)
        Board.drag(300f to 300f, 400f to 360f, 500f to 300f)
        assertTrue(NoteNetManager.syncNote(panelManager, null, a, NoteNetManager.SyncNoteType.auto))
        Board.settle(2500)
        println("SERVER1: " + com.britefen.note.paint.notefile.NoteNetManager2.getServerInfoList()?.infos)
        device("home2")
        val b = PanelManager.addNoteDir(rel)
        assertTrue(NoteNetManager.syncNote(panelManager, null, b, NoteNetManager.SyncNoteType.download))
        println("B TREE: " + FilePathInfoManager2.infoList.infos)
        assertTrue(panelManager.noteFileManager.restoreNote(b))
        Board.settle(300)
        Board.drag(300f to 500f, 400f to 560f, 500f to 500f)
        Board.settle(500)
        println("B INFO: usn=" + com.britefen.note.paint.utils.NoteFileUtils.getNoteInfo(b)?.usn + " last=" + com.britefen.note.paint.utils.NoteFileUtils.getNoteInfo(b)?.lastSyncUSN)
        assertTrue(NoteNetManager.syncNote(panelManager, null, b, NoteNetManager.SyncNoteType.auto))
        Board.settle(2500)
        println("SERVER2: " + com.britefen.note.paint.notefile.NoteNetManager2.getServerInfoList()?.infos)
        device("home")
        assertTrue(panelManager.noteFileManager.restoreNote(a))
        println("A INFO: usn=" + com.britefen.note.paint.utils.NoteFileUtils.getNoteInfo(a)?.usn + " last=" + com.britefen.note.paint.utils.NoteFileUtils.getNoteInfo(a)?.lastSyncUSN)
        assertTrue(NoteNetManager.syncNote(panelManager, null, a, NoteNetManager.SyncNoteType.auto))
        val pages = { dir: String -> tree(File(dir)).filterKeys { it.endsWith(".p") }.mapValues { it.value.size } }
        println("PAGES: " + pages(File(a).parent) + " / " + pages(File(b).parent))
        assertEquals(tree(File(File(b).parent)).filterKeys { it.endsWith(".p") }, tree(File(File(a).parent)).filterKeys { it.endsWith(".p") })
    }
}
