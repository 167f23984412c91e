/*
 * Saves, reopens, locks, copies, moves, backs up, deletes and packages notes through the shared
 * board's NoteFileManager, and checks that what comes back matches what went in. content() reloads
 * each page from its file and pairs each material's name with its stored bytes and info, so two
 * calls compare stored forms. reopen first drops the path from the note pool, so restoreNote must
 * read the file. ink counts dark pixels in a fixed box to tell a drawn note from an empty one.
 */
package com.britefen.note.paint.core

import android.graphics.Bitmap
import android.graphics.Color
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.PathLocation
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.storage.NoteByteOutputStream
import java.util.zip.ZipFile
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

/** Notes are saved and opened again (NoteFileManager as the app joins it). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteFileJobsTest {
    private val fm get() = panelManager.noteFileManager

    /** A material's stored form (stream bytes and storage info), to compare what was saved with what was read. */
    private fun stored(m: Material) = NoteByteOutputStream().let { o -> m.writeContent(o) to o.toByteArray().toList() }

    private fun content() = panelManager.note.pages.map { p -> p.load(p.pagePath); p.allMaterials.map { it.getName() to stored(it) } }

    /** Opens [path] from its file, as after a restart (the pool would hand back the open note). */
    private fun reopen(path: String, password: String = ""): Boolean {
        PanelManager.notePool.removeFromCache(path)
        return fm.restoreNote(path, password)
    }

    /** Dark (ink) pixels in the box; the ruled lines are light. */
    private fun ink(bmp: Bitmap) = (40 until 280).sumOf { x -> (80 until 180).count { y -> Color.red(bmp.getPixel(x, y)) < 80 } }

    @Test
    fun reopenOnStart() {
        Board.start("NoteFileJobsTest/start")
        Board.drag(60f to 100f, 160f to 160f, 260f to 100f)
        val path = panelManager.getNotePath()
        assertTrue(ink(Board.screen()) > 0)
        // the board is left on another note, and a restart begins with an empty note pool
        assertTrue(reopen(fm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true)!!.notePath))
        assertEquals(0, ink(Board.screen()))
        // The pool entry is dropped again, so the restart has to read the drawn note from its
        // file.
        PanelManager.notePool.removeFromCache(path)
        Board.start("NoteFileJobsTest/start", keep = true)
        // After the restart the board is on the drawn note, and its ink shows on screen.
        assertEquals(path, panelManager.getNotePath())
        assertTrue(ink(Board.screen("NoteFileJobsTest/start")) > 0)
    }

    @Test
    fun pagesAndMaterials() {
        Board.start("NoteFileJobsTest/pages")
        val pm = panelManager
        Board.drag(50f to 100f, 100f to 150f, 150f to 120f)
        // A two-point shape on page 0 and a three-point shape on page 1, so both pages hold
        // different stored content.
        pm.materialManager.addMaterial(ShapeTool(pm).apply { addPoint(20f, 200f); addPoint(120f, 260f) })
        pm.insertText("hello", 30f, 40f, 300f, false, false, true)
        pm.pageManager.addPageToNote(Page(pm), -1, pm.note)
        pm.setCurrentPageIndex(1)
        pm.materialManager.addMaterial(ShapeTool(pm).apply { addPoint(60f, 300f); addPoint(150f, 320f); addPoint(90f, 380f) })
        pm.note.noteInfo.name = "two pages"
        val want = content()
        assertEquals(listOf(listOf("Pen", "ShapeTool", "MultiText"), listOf("ShapeTool")), want.map { p -> p.map { it.first } })
        assertTrue(fm.saveNote())
        assertTrue(reopen(pm.getNotePath()))
        assertEquals("two pages", pm.note.noteInfo.name)
        // Names and stored bytes of every material on both pages match after the save and reopen.
        assertEquals(want, content())
    }

    @Test
    fun password() {
        Board.start("NoteFileJobsTest/pwd")
        val path = panelManager.getNotePath()
        fm.setNotePassword("abc")
        assertTrue(fm.saveNote())
        val other = fm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true)!!
        assertTrue(fm.restoreNote(other.notePath, ""))
        // An empty password and a wrong one both fail to open the locked note.
        assertFalse(reopen(path, ""))
        assertFalse(reopen(path, "abd"))
        assertFalse(reopen(path, NoteFileUtils.getPasswordMd5("abc"))) // the hash the file holds is no password
        // The failed opens leave the board on the other note.
        assertEquals(other.notePath, panelManager.getNotePath())
        assertTrue(reopen(path, "abc"))
        // Once the password is cleared and the note saved, an empty password opens it again.
        fm.clearNotePassword(panelManager.note)
        assertTrue(fm.saveNote())
        assertTrue(fm.restoreNote(other.notePath, ""))
        assertTrue(reopen(path, ""))
    }

    @Test
    fun fileJobs() {
        Board.start("NoteFileJobsTest/files")
        val dir = PanelManager.NOTE_FILE_DIR
        val tree = FilePathInfoManager2.infoList
        tree.listFiles(dir) // the note list is shown first, which reads the folder tree
        val inf = fm.newNote(NoteInfo.NoteType.infinite, dir, null, true)!!
        val lim = fm.newNote(NoteInfo.NoteType.limited, dir, null, true)!!
        assertTrue(reopen(lim.notePath))
        assertEquals(NoteInfo.NoteType.limited, panelManager.note.noteInfo.type)
        // Each note type comes back as it was created.
        assertTrue(reopen(inf.notePath))
        assertEquals(NoteInfo.NoteType.infinite, panelManager.note.noteInfo.type)
        assertTrue(File(fm.newTemplate(Board.home.path + "/tpl")!!.notePath).exists())

        assertNotNull(fm.newDir("$dir/sub"))
        assertTrue(FilePathInfoManager2.isExists("$dir/sub"))
        // the copy is a note of its own: new id and its own resource folder
        val copy = PanelManager.addNoteDir(File(fm.copyNotes(inf.notePath, "$dir/sub")!!).name)
        val copyInfo = NoteFileUtils.getNoteInfo(copy)!!
        assertNotEquals(inf.noteInfo.id, copyInfo.id)
        // The copy's resource folder is its file name without extension plus resSuffix.
        assertEquals(File(copy).nameWithoutExtension + NoteInfo.resSuffix, copyInfo.res)
        assertTrue(reopen(copy))
        assertEquals(1, panelManager.note.pages.size)

        // After the move, the folder tree lists the limited note under sub.
        assertTrue(fm.moveNoteDir(lim.notePath, "$dir/sub"))
        assertTrue(FilePathInfoManager2.isExists("$dir/sub/" + File(lim.notePath).name))
        val bak = fm.backupNotes(inf.notePath, false)!!
        assertTrue(PanelManager.inBackup(bak) && NoteFileUtils.getNoteInfo(bak) != null)

        // A deleted note is found at the recycle location and no longer at the note location.
        assertTrue(fm.deleteNote(inf.notePath))
        assertNotNull(tree.getPathInfoFromPath(inf.notePath, PathLocation.recycle))
        assertNull(tree.getPathInfoFromPath(inf.notePath, PathLocation.note))
    }

    /** Notes written before the split format keep each page as one object (Page.writeObject/readObject). */
    @Test
    fun pageObjectFormats() {
        Board.start("NoteFileJobsTest/object")
        Board.drag(60f to 100f, 160f to 160f, 260f to 100f)
        val page = panelManager.currentPage!!
        page.setPageBackgroundColor(Color.YELLOW)
        // Each of the two older versions is written and then read with that same version set on
        // both pages.
        for (version in listOf(Version.addMoveBackground.value, Version.newNoteInfoStruct.value)) {
            page.version = version
            val out = NoteByteOutputStream()
            assertTrue(page.writeObject(out))
            val read = Page(panelManager).apply { this.version = version }
            assertTrue(read.readObject(NoteByteInputStream(out.toByteArray())))
            assertEquals(page.allMaterials.map { stored(it) }, read.allMaterials.map { stored(it) })
            // The background colour comes back as well as the materials.
            assertEquals(Color.YELLOW, read.backgroundColor())
        }
    }

    /** Panning only marks the page's matrix dirty: the save rewrites just the page info at the end of the page file. */
    @Test
    fun panSavesMatrixOnly() {
        Board.start("NoteFileJobsTest/pan")
        Board.drag(60f to 100f, 160f to 160f, 260f to 100f)
        assertTrue(reopen(panelManager.getNotePath()))
        val want = content()
        // Scrolling by -3 at (150, 200) pans the page, and the assertion below checks that offsetY
        // moved.
        Board.scroll(150f, 200f, -3f)
        val page = panelManager.currentPage!!
        val offsetY = page.getMainShapeMatrix().offsetY
        assertNotEquals(0f, offsetY)
        // Only the shape matrix is dirty, so the save takes the matrix-only path.
        assertTrue(page.isDirty() && page.onlyShapeMatrixDirty)
        assertTrue(fm.saveNote())
        assertTrue(reopen(panelManager.getNotePath()))
        // The panned offset survives the save, and the materials stay byte-for-byte the same.
        assertEquals(offsetY, panelManager.currentPage!!.getMainShapeMatrix().offsetY)
        assertEquals(want, content())
    }

    /** Notes packaged as one zip (PanelManagerUtils.pacakgeNotes): each file once, named from the notes folder. */
    @Test
    fun packageNotes() {
        Board.start("NoteFileJobsTest/package")
        Board.drag(60f to 100f, 160f to 160f, 260f to 100f)
        assertTrue(fm.saveNote())
        val dir = PanelManager.NOTE_FILE_DIR
        fun entries(paths: List<String>, name: String): Map<String, List<Byte>> {
            // The zip is written one folder above the board's home and read back as name-to-bytes
            // entries.
            val zip = Board.home.path + "/../$name.zip"
            PanelManagerUtils.pacakgeNotes(paths, zip)
            return ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().toList() } }
        }
        // a note's files as they lie in the notes folder
        fun files(note: String) = (listOf(java.io.File(note)) + java.io.File(NoteFileUtils.getNoteInfo(note)!!.resWithDir).walk().filter { it.isFile })
            .associate { it.relativeTo(java.io.File(dir)).path to it.readBytes().toList() }

        val note = panelManager.getNotePath()
        val one = entries(listOf(note), "one")
        // Packaging one note gives exactly its files, byte for byte.
        assertEquals(files(note), one)
        // At least one page file sits inside the note's resource folder in the zip.
        assertTrue(one.keys.any { it.endsWith(Page.suffix) && it.startsWith(File(note).nameWithoutExtension + NoteInfo.resSuffix + "/") })

        fm.newDir("$dir/Work")
        val two = (1..2).map { fm.newNote(NoteInfo.NoteType.infinite, "$dir/Work", null, true)!!.notePath }
        // two[0] lies inside Work and is also listed on its own, yet each file must appear once:
        // the zip equals the union of both notes' files.
        assertEquals(two.map { files(it) }.reduce { a, b -> a + b }, entries(listOf("$dir/Work", two[0]), "two"))
    }
}
