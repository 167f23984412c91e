package com.britefen.note.paint.core

import android.view.KeyEvent
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.storage.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteFileJobsTest {
    @Test
    fun multiPage() {
        Board.start("NoteFileJobsTest/multi")
        Board.drag(50f to 100f, 100f to 150f, 150f to 120f)
        Board.press(KeyEvent.KEYCODE_W)
        Board.drag(60f to 200f, 120f to 260f, 200f to 300f)
        val pm = panelManager
        pm.pageManager.addPageToNote(Page(pm), -1, pm.note)
        pm.setCurrentPageIndex(1)
        Board.press(KeyEvent.KEYCODE_Q)
        Board.drag(50f to 300f, 100f to 350f, 150f to 320f)
        Board.settle(300)
        val path = pm.getNotePath()
        val want = pm.note.pages.map { p -> p.allMaterials.map { it.getName() + it.rect() } }
        println("### want $want")
        assertTrue(pm.noteFileManager.saveNote())
        val other = pm.noteFileManager.newNote(NoteInfo.NoteType.limited, PanelManager.NOTE_FILE_DIR, null, true)!!
        assertTrue(pm.noteFileManager.restoreNote(other.notePath, ""))
        println("### other ${pm.getNotePath()} type=${pm.note.noteInfo.type}")
        assertTrue(pm.noteFileManager.restoreNote(path, ""))
        val got = pm.note.pages.map { p -> p.load(p.pagePath); p.allMaterials.map { it.getName() + it.rect() } }
        println("### got $got")
        assertEquals(want, got)
    }

    @Test
    fun password() {
        Board.start("NoteFileJobsTest/pwd")
        val pm = panelManager
        val path = pm.getNotePath()
        pm.noteFileManager.setNotePassword("abc")
        assertTrue(pm.noteFileManager.saveNote())
        val other = pm.noteFileManager.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true)!!
        assertTrue(pm.noteFileManager.restoreNote(other.notePath, ""))
        assertFalse(pm.noteFileManager.restoreNote(path, ""))
        assertFalse(pm.noteFileManager.restoreNote(path, "abd"))
        assertTrue(pm.noteFileManager.restoreNote(path, "abc"))
        assertEquals(path, pm.getNotePath())
        pm.noteFileManager.clearNotePassword(pm.note)
        assertTrue(pm.noteFileManager.saveNote())
        assertTrue(pm.noteFileManager.restoreNote(other.notePath, ""))
        assertTrue(pm.noteFileManager.restoreNote(path, ""))
    }

    @Test
    fun fileJobs() {
        Board.start("NoteFileJobsTest/files")
        val fm = panelManager.noteFileManager
        val dir = PanelManager.NOTE_FILE_DIR
        val inf = fm.newNote(NoteInfo.NoteType.infinite, dir, null, true)!!
        val lim = fm.newNote(NoteInfo.NoteType.limited, dir, null, true)!!
        println("### inf ${inf.notePath} ${File(inf.notePath).exists()} lim ${lim.notePath}")
        assertTrue(fm.restoreNote(lim.notePath, ""))
        println("### lim type ${panelManager.note.noteInfo.type}")
        val tpl = fm.newTemplate(Board.home.path + "/tpl")
        println("### tpl ${tpl?.notePath}")
        val d = fm.newDir("$dir/sub")
        println("### dir $d ${File("$dir/sub").exists()}")
        val copy = fm.copyNotes(inf.notePath, "$dir/sub")
        println("### copy $copy")
        val moved = fm.moveNoteDir(lim.notePath, "$dir/sub")
        println("### moved $moved")
        val bak = fm.backupNotes(inf.notePath, false)
        println("### bak $bak")
        val del = fm.deleteNote(inf.notePath)
        println("### del $del ${File(inf.notePath).exists()}")
        java.io.File(PanelManager.NOTE_DIR).walk().forEach { println("## f " + it) }
    }
}
