/*
 * Helpers for the note panel: gathering note files and their resource folders into a zip, keeping
 * a name marker file in a note's resource folder, and hit-testing text and materials. packageNote
 * resolves each path through FilePathInfoManager2 and falls back to packageNotePath when the path
 * is unknown. Both recurse into folders and append to one shared list, which pacakgeNotes then
 * zips.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.PathLocation
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

class PanelManagerUtils {
    companion object {
        /**
         * Cached pixel radius; -1 marks it as not yet computed.
         */
        private var defaultRadius = -1f
        var darkMode = false

        /**
         * Always reports a light theme; context is unused.
         */
        fun isDarkTheme(context: Context): Boolean {
            return false
        }

        /**
         * A note adds itself, plus either its resource folder (split version, only if that folder
         * exists) or its PDF path (document type). A folder adds itself and recurses. Any other
         * path is skipped.
         */
        fun packageNotePath(path: String, files: MutableList<File>) {
            val file = File(path)
            XLog.dbg("  packageNote: $path")
            if (PanelManager.isNotePath(path)) {
                files.add(file)
                val info = NoteFileUtils.getNoteInfo(path)
                if (info != null) {
                    if (info.version != null && info.version == NoteInfo.NoteVersion.split) {
                        val res = info.resWithDir
                        val f = File(res)
                        if (f.exists())
                            files.add(f)
                    } else if (info.type == NoteInfo.NoteType.document) {
                        val pdfPath = info.pdfPath
                        files.add(File(pdfPath))
                    }
                }
            } else if (file.isDirectory()) {
                files.add(file)
                for (subPath in NoteFileUtils.listNoteFiles(path)) {
                    packageNotePath(subPath, files)
                }
            }
        }

        fun packageNote(path: String, files: MutableList<File>) {
            val file = File(path)
            XLog.dbg("  packageNote: $path")
            // Paths known to FilePathInfoManager2 are walked through its own listing. Unknown
            // paths fall back to the plain file-system walk.
            val info = FilePathInfoManager2.infoList.
                getPathInfoFromPath(path,
                    PathLocation.note, false)
            if (info == null) {
                packageNotePath(path, files)
                return
            }
            if (!info.isDir && PanelManager.isNotePath(path)) {
                files.add(file)
                val info = NoteFileUtils.getNoteInfo(path)
                if (info != null) {
                    if (info.version != null && info.version == NoteInfo.NoteVersion.split) {
                        val res = info.resWithDir
                        val f = File(res)
                        if (f.exists())
                            files.add(f)
                    } else if (info.type == NoteInfo.NoteType.document) {
                        val pdfPath = info.pdfPath
                        files.add(File(pdfPath))
                    }
                } else {
                    XLog.error("packageNote.getNoteInfo error")
                }
            } else if (info.isDir) {
                files.add(file)
                for (subPath in FilePathInfoManager2.listFiles(path)) {
                    // Entries that resolve to no real path are dropped.
                    val realPath = FilePathInfoManager2.infoList.getRealFilePath(subPath!!)
                    if (realPath != null)
                        packageNote(realPath, files)
                }
            }
        }

        /**
         * Returns false when zipping fails, and an empty file list writes no zip.
         */
        fun pacakgeNotes(notes: List<String>, packagePath: String): Boolean {
            val files = mutableListOf<File>()
            for (note in notes)
                packageNote(note, files)
            try {
                // Only the zip step is inside the try. With no files collected, nothing is written
                // and the result is still true.
                if (files.size > 0)
                    FileUtils.zipFolder(null, packagePath, ArrayList(files),
                        null)
            } catch (e: Exception) {
                XLog.error("note package error", e)
                return false
            }
            return true
        }

        /**
         * Makes the resource folder hold a .note file named after the note and containing that
         * name. Example: for the name Math, with only Old.note present, Old.note is deleted and
         * Math.note is written. Any exception is swallowed.
         */
        fun updateNoteNameInRes(noteInfo: NoteInfo) {
            try {
                val resDir = noteInfo.resWithDir
                val resFile = File(resDir)
                if (resFile.exists()) {
                    val noteName = noteInfo.name
                    val path = resDir + "/" + noteName +
                            ".note"
                    if (File(path).exists())
                        return
                    val fs = resFile.listFiles { path: String -> path.endsWith(".note")
                    }
                    if (fs.size < 1) {
                        Utils.writeToFile(path, "" + noteName)
                    } else {
                        var found = false
                        // keep only the .note file matching the current note name
                        fs.forEach {
                            if (noteName == FileUtils.getFileNameWithoutSuffix(it.absolutePath)) {
                                found = true
                            } else {
                                it.delete()
                            }
                        }
                        if (!found) {
                            Utils.writeToFile(path, "" + noteName);
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        fun getDefaultRadius(context: Context): Float {
            // The value is computed once, as 6 dp in pixels, so the first caller's context fixes
            // it. A result of 0 or less is not cached and is recomputed on each call.
            if (defaultRadius > 0) {
                return defaultRadius
            }
            defaultRadius = Utils.dpiTopixel(context, 6f)
            return defaultRadius
        }

        /**
         * screenX and screenY are screen coordinates. They find the page, while their image-space conversion
         * is used for the hit test.
         */
        fun findText(manager: PanelManager, screenX:Float, screenY:Float): Text? {
            // In continuous mode the page is found from the screen coordinates; otherwise the
            // current page is used.
            val imageX = manager.toImagePosX(screenX)
            val imageY = manager.toImagePosY(screenY)
            var page:Page? = null
            if (manager.isContinuousFixedPages()) {
                val p = manager.findSuitPage(manager.getCurrentPageIndex(), screenX, screenY)
                page = manager.getPage(p)
            }
            if (page == null) {
                page = manager.currentPage
                if (page == null)
                    return null
            }
            // Scans a copy of the current layer from last to first, so the topmost text whose rect
            // contains the point is returned.
            val materials = ArrayList(page.getCurrentLayerMaterials())
            var len = materials.size
            for (i in len - 1 downTo 0) {
                val m = materials[i]
                if (m !is Text)
                    continue
                val mrect = m.rect()
                if (mrect.contains(imageX, imageY)) {
                    return m
                }
            }
            return null
        }

        /**
         * True when any non-empty material's top-left corner is closer than 10 units to (x, y).
         * Example: a rect at left 103, top 104 with the point (100, 100) gives a distance of 5, so
         * the result is true. Only the corner is checked, not the rect's area.
         */
        fun hasMaterialIn(x:Int, y:Int, lists:List<Material>):Boolean {
            val delta = 10
            var x0 = x.toFloat()
            var y0 = y.toFloat()
            var x1 = 0f
            var y1 = 0f
            var dis = 1000f
            var rect:Rect?
            for (m in lists) {
                rect = m.rect()
                if (!rect.isEmpty) {
                    x1 = rect.left - x0
                    y1 = rect.top - y0
                    dis = Math.sqrt((x1 * x1 + y1 * y1).toDouble()).toFloat()
                    if (dis < delta) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
