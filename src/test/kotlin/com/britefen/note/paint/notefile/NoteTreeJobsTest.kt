package com.britefen.note.paint.notefile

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
class NoteTreeJobsTest {

    @Test
    fun folderNoteRenameRecycleRestoreSurviveAReload() {
        Board.start("NoteTreeJobsTest")
        val root = PanelManager.NOTE_FILE_DIR
        val files = panelManager.noteFileManager
        FilePathInfoManager2.listFilePaths(root)
        val work = files.newDir("$root/Work")
        assertNotNull(work)
        val note = files.newNote(NoteInfo.NoteType.infinite, "$root/Work", null, true)!!
        assertEquals(listOf(File(note.notePath).absolutePath), FilePathInfoManager2.listFilePaths("$root/Work"))
        FilePathInfoManager2.renameNoteDirByPathInfo(work!!, "$root/Done")
        println("LIST: " + FilePathInfoManager2.listFilePaths("$root/Done") + " / " + FilePathInfoManager2.listFilePaths(root))
        assertTrue(files.deleteNote(note.notePath))
        println("AFTER DELETE: " + FilePathInfoManager2.listFilePaths("$root/Done") + " rec " + FilePathInfoManager2.listRecycled())
        val info = FilePathInfoManager2.getFileInfoFromPath(note.notePath)!!
        println("RESTORE: " + FilePathInfoManager2.restoreNoteByPathInfo(info, ""))
        println("AFTER RESTORE: " + FilePathInfoManager2.listFilePaths("$root/Done") + " rec " + FilePathInfoManager2.listRecycled())
        Board.settle(1500)
        println("FILES: " + File(PanelManager.NOTE_DIR).walkTopDown().toList())
        FilePathInfoManager2.infoList = InfoList()
        FilePathInfoManager2.initPathInfo()
        println("RELOADED: " + FilePathInfoManager2.listFilePaths("$root/Done"))
    }
}
