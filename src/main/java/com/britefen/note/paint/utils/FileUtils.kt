/*
 * Copies, moves, deletes, searches and zips files and directories, and splits '/'-separated path
 * strings into parent, name and suffix. Directory copy walks one level, picks a copy method per
 * file by lowercase extension and recurses into subdirectories; PDFs and PNGs go through Utils,
 * audio copies get a new UUID, and .p page files are reloaded so their date and reserve fields are
 * rewritten. Move and delete refuse to touch the PanelManager note roots. Most helpers report
 * failure as false or null; copyFile and zipFolder let stream errors propagate to the caller.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.core.MultiMediaManager
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.AudioRecorder
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.storage.NoteOutPutStream

import java.util.ArrayList

/**
 * Every helper lives in the companion object, so callers use FileUtils.name without creating an
 * instance.
 */
class FileUtils {
    companion object {
        /**
         * Asked by copyDirectory before each file at the level it is walking; answering false
         * stops the copy there and makes copyDirectory return false, while files already copied
         * stay in place.
         */
        interface CopyingFileListener {
            fun inProcessFile(path: String?): Boolean
        }

        /**
         * Byte-for-byte copy that returns the destination's absolute path; when source and
         * destination are the same path it returns at once without reading anything.
         */
        fun copyFile(
            src: File,
            dst: File,
        ): String {
            checkAndCreateParent(dst)
            if (src.absolutePath == dst.absolutePath) {
                return dst.absolutePath
            }
            if (!dst.exists()) {
                dst.parentFile?.mkdirs()
                dst.createNewFile()
            }
            val byteReader = NoteByteInputStream(src.absolutePath)
            // If the writer cannot be opened, the already opened reader is closed before the error
            // is rethrown, so no stream is left open.
            val byteWriter = try {
                NoteOutPutStream(dst.absolutePath)
            } catch (e: Exception) {
                byteReader.close()
                throw e
            }
            val buffer: ByteArray = ByteArray(8 * 1024)
            try {
                src.length()
                var ret = 0
                // Reads in 8 KiB chunks and writes only the count actually read, so a short last
                // chunk is not padded; a read result of zero or less ends the loop.
                do {
                    ret = byteReader.read(buffer)

                    if (ret > 0)
                        byteWriter.write(buffer, 0, ret)
                } while (ret > 0)
            } finally {
                byteReader.close()
                byteWriter.close()

            }
            return dst.absolutePath
        }


        /**
         * Overloads fill in a null listener and a null exclusion list, then hand off to the
         * five-argument form.
         */
        fun copyDirectory(manager: PanelManager?, srcFile: File, dstFile: File): Boolean {
            return copyDirectory(manager, srcFile, dstFile, null)
        }

        fun copyDirectory(
            manager: PanelManager?,
            srcFile: File,
            dstFile: File,
            listener: CopyingFileListener?
        ): Boolean {
            return copyDirectory(manager, srcFile, dstFile, listener, null)
        }

        fun copyDirectory(
            manager: PanelManager?,
            srcFile: File,
            dstFile: File,
            listener: CopyingFileListener?,
            except: MutableList<String>?
        ): Boolean {
            // Copying a directory onto itself, or from a missing source, is reported as false
            // rather than attempted.
            if (srcFile.absolutePath == dstFile.absolutePath)
                return false;
            if (!srcFile.exists()) {
                return false
            }

            if (!dstFile.exists()) {
                dstFile.mkdirs()
            }
            try {
                val files = srcFile.listFiles()
                for (f in files) {
                    if (f.isFile()) {
                        val fileName = f.name.lowercase()
                        // The listener sees the source path before that file is copied.
                        if (listener != null && !listener.inProcessFile(f.absolutePath))
                            return false
                        if (fileName.endsWith(".pdf")) {
                            Utils.copyPdfFile(f, File(dstFile.absolutePath + "/" + f.name))
                        } else if (AudioRecorder.isAudioFile(fileName)) {
                            val toFile = File(dstFile.absolutePath + "/" + f.name)
                            copyFile(f, toFile)
                            MultiMediaManager.Audio.updateAudioUUID(toFile.absolutePath)
                        } else if (fileName.endsWith(".p") && manager != null) {
                            val toFile = File(dstFile.absolutePath + "/" + f.name)
                            copyFile(f, toFile)
                            // The copied page is loaded into a fresh empty Page bound to the
                            // manager, stamped with the current time and a new reserve string from
                            // Utils.getRandomString(1024), then written back to the copy.
                            val p = Page.createEmptyPage(manager)
                            p.pagePath = toFile.absolutePath
                            p.loadInfo()
                            p.getPageInfo().date = Utils.currentTime()
                            p.getPageInfo().reserve = Utils.getRandomString(1024)
                            p.updateInfoToFile()
                        } else if (fileName.endsWith(".png")) {
                            Utils.copyFile(f, File(dstFile.absolutePath + "/" + f.name))
                        } else
                            copyFile(f, File(dstFile.absolutePath + "/" + f.name))
                    } else if (f.isDirectory()) {
                        // Exclusions match a directory's bare name and apply only at this level,
                        // because subdirectories go through the two-argument overload with no
                        // listener and no exclusions; the nested result is not checked.
                        if (except == null || !except.contains(f.name)) {
                            copyDirectory(manager, f, File(dstFile.absolutePath + "/" + f.name))
                        }
                    }
                }
            } catch (e: Exception) {
                return false
            }
            return true;
        }


        /**
         * Moves a directory either by one rename when the destination is missing, or by merging
         * each child into an existing destination.
         */
        fun moveDirectory(src: File, dest: File): Boolean {
            if (!src.exists()) {
                return false
            }
            // The two note root directories are never moved.
            if (src.absolutePath == File(PanelManager.NOTE_DIR).absolutePath) {
                return false
            }
            if (src.absolutePath == File(PanelManager.NOTE_FILE_DIR).absolutePath) {
                return false
            }
            if (!dest.exists()) {
                try {
                    return src.renameTo(dest)
                } catch (e: Exception) {
                    XLog.error("moveDirectory", e)
                }
                return false
            }

            // In a merge one failed child clears moved but the loop carries on, so the rest are
            // still tried.
            var moved = true
            for (file in src.listFiles()) {
                val destFile = File(dest.absolutePath + "/" + file.name)
                if (file.isDirectory()) {
                    if (!moveDirectory(file, destFile)) moved = false
                } else {
                    if (!file.renameTo(destFile)) moved = false
                }
            }
            // The source directory is deleted after its children have been moved out.
            src.delete()
            return moved
        }

        /**
         * Returns the path the source ends up at, or null when it is the NOTE_FILE_DIR root, is
         * missing, or the move fails.
         */
        fun moveFile(src: File, dest: File): String? {

            if (src.absolutePath == File(PanelManager.NOTE_FILE_DIR).absolutePath) {
                return null;
            }
            if (!src.exists()) {
                return null;
            }
            if (src.isDirectory()) {
                // An existing destination is treated as a folder to move into, e.g. /n/a moved to
                // existing /n/b ends at /n/b/a; otherwise dest itself becomes the new name once
                // its parents exist.
                val destFile = if (dest.exists()) {
                    File(dest.absolutePath + "/" + src.name)
                } else {
                    dest.parentFile!!.mkdirs()
                    dest
                }
                return if (moveDirectory(
                        src,
                        destFile
                    )
                ) destFile.absolutePath else null
            }
            // A plain file moved onto an existing directory keeps its own name inside that
            // directory.
            if (dest.exists() && dest.isDirectory()) {
                val destPath = dest.absolutePath + "/" + src.name
                return if (src.renameTo(File(destPath))) destPath else null
            }
            dest.parentFile!!.mkdirs()         //创建父目录
            return if (src.renameTo(dest)) dest.absolutePath else null
        }

        /**
         * Sums lengths recursively; for a non-directory it is just that file's length, and a null
         * listing counts as zero.
         */
        fun getTotalSizeOfFilesInDir(file: File): Long {
            if (!file.isDirectory()) return file.length()
            val children = file.listFiles()
            var total: Long = 0
            if (children != null) for (child in children) total += getTotalSizeOfFilesInDir(child)
            return total
        }

        /**
         * Example: "/a/b/" loses its trailing slash, the last slash is at index 2, giving "/a";
         * "/a" and "a" both give "" because the slash must come after index 0.
         */
        fun getParentPath(path: String): String {
            if (path.isEmpty()) {
                return path
            }
            val str = FileUtils.removeLastSeparator(path)
            val i = str.lastIndexOf("/")
            return if (i > 0 && i < str.length) str.substring(
                0,
                i
            ) else ""
        }

        //去除双/
        fun removeDoubleSeparator(path: String): String {
            // Replaces non-overlapping pairs in one pass, so "a//b" becomes "a/b" but a run of
            // three slashes becomes two.
            var str1 = path
            str1 = str1.replace(regex = Regex("//"), "/")
            return str1

        }

        /**
         * Removes at most one trailing slash.
         */
        fun removeLastSeparator(path: String): String {
            return if (path.endsWith("/"))
                path.substring(0, path.length - 1)
            else
                path
        }

        /**
         * Example: "/a/b.txt/" gives "b.txt"; when the only slash is the leading one, as in "/a",
         * the whole string comes back.
         */
        fun getFileName(path: String): String {
            if (path.isEmpty()) {
                return path
            }
            var str = FileUtils.removeLastSeparator(path)
            val i = str.lastIndexOf("/")
            return if (i > 0 && i < str.length) str.substring(
                i + 1
            ) else str
        }

        /**
         * Only the last dot of the last segment counts: "/a/b.tar.gz" gives "b.tar", and a leading
         * dot such as ".rc" is kept; unlike getFileName a trailing slash is not removed.
         */
        fun getFileNameWithoutSuffix(path: String): String {
            if (path.isEmpty()) {
                return path
            }
            val i = path.lastIndexOf("/")
            if (i > 0 && i < path.length) {
                val str = path.substring(i + 1)
                val suffix = str.lastIndexOf(".")
                return if (suffix > 0 && suffix < str.length) str.substring(0, suffix) else str
            }
            // With no slash the dot rule applies to the whole string; a path whose only slash is
            // at index 0 falls through and comes back unchanged.
            if (i < 0) {
                val suffix = path.lastIndexOf(".")
                return if (suffix > 0 && suffix < path.length) path.substring(0, suffix) else path
            }
            return path
        }

        /**
         * Example: "a.b.c" gives "a.b"; ".rc" stays whole because the dot must follow at least one
         * character.
         */
        fun removeFileSuffix(name: String): String {
            if (name.isEmpty()) {
                return name
            }
            val i = name.lastIndexOf(".")

            return if (i > 0 && i < name.length) name.substring(
                0,
                i
            ) else name
        }

        /**
         * Depth-first search that returns the first regular file whose name matches exactly,
         * descending into each directory before testing later entries; directory names themselves
         * are never matched.
         */
        fun findFile(dir: String, file: String): String? {
            var retPath: String? = null
            val fd = File(dir)
            if (fd.exists()) {
                for (l in fd.listFiles()) {
                    if (l.isDirectory()) {
                        retPath = findFile(l.absolutePath, file)
                        if (retPath != null)
                            break
                    } else if (l.name == file) {
                        retPath = l.absolutePath
                        break;
                    }
                }
            }
            return retPath;
        }

        /**
         * True only when the parent was missing and mkdirs succeeded; an existing parent or no
         * parent gives false.
         */
        fun checkAndCreateParent(file: File): Boolean {
            val parent: File? = file.parentFile
            if (parent != null && !parent.exists()) {
                return parent.mkdirs()
            }
            return false
        }

        fun appendToFile(recordsPath: String, recordsInfo: String): Boolean {
            try {
                // Close runs even if the write throws, and any error, including one opening the
                // stream, is logged and reported as false.
                val out = NoteOutPutStream(recordsPath, true)
                try {
                    out.write(recordsInfo.bytes())
                } finally {
                    out.close()
                }
                return true
            } catch (e: Exception) {
                XLog.error("appendToFile: $recordsPath", e)
                return false
            }
        }

        fun renameOrMoveFile(file: File, newFile: File): Boolean {
            return file.renameTo(newFile)
        }

        /**
         * Deletes the tree bottom-up, logging the path and a stack dump; the note roots are
         * skipped entirely.
         */
        fun deleteDirectory(dir: File): Unit {
            val dirPath = dir.absolutePath
            XLog.dbg("delete dir: $dirPath")
            Utils.dumpStack("", 7)
            if (dirPath == File(PanelManager.NOTE_FILE_DIR).absolutePath ||
                dirPath == File(PanelManager.NOTE_DIR).absolutePath)
                return
            // Directories with these names still get deleted; they only trigger an extra stack
            // dump first.
            if ("note" == dir.name ||
                PanelManager.APP_NOTE_NAME == dir.name
            ) {
                Utils.dumpStack("delete", 5)
            }
            if (dir.exists()) {
                // A null listing returns early, leaving the directory itself undeleted.
                val fs = dir.listFiles() ?: return
                for (l in fs) {
                    if (l.isDirectory()) {
                        deleteDirectory(l)
                        l.delete()
                    } else {
                        l.delete()
                    }
                }
                dir.delete()
            }
        }

        fun deleteFile(file: File) {
            file.delete()
        }

        /**
         * Writes the files into one zip at packagePath, a directory's files under its name. Entries
         * are named from the folder that holds all the listed files, so unpacking the zip there gives
         * them back; a file listed twice, or also inside a listed directory, is written once.
         */
        fun zipFolder(nothing: Nothing?, packagePath: String, files: ArrayList<File>, nothing1: Nothing?) {
            // An empty list throws here, since first() needs an element.
            var base = files.first().parent
            // Climbs until every file lies under base: /n/a/x.p and /n/b/y.p start with /n/a,
            // which fails for the second, so base becomes /n and entries are a/x.p and b/y.p.
            for (f in files) while (base.isNotEmpty() && !f.absolutePath.startsWith("$base/")) base = getParentPath(base)
            val names = HashSet<String>()
            java.util.zip.ZipOutputStream(java.io.FileOutputStream(packagePath)).use { zip ->
                fun add(f: File) {
                    val name = f.absolutePath.removePrefix("$base/")
                    if (f.isDirectory()) {
                        // Directories are recorded with a trailing slash only to avoid walking
                        // them twice; they produce no zip entry of their own.
                        if (names.add("$name/")) f.listFiles().forEach { add(it) }
                    } else if (f.isFile() && names.add(name)) {
                        zip.putNextEntry(java.util.zip.ZipEntry(name))
                        // Contents are read through java.io.File on the same absolute path.
                        java.io.File(f.absolutePath).inputStream().use { it.copyTo(zip) }
                    }
                }
                files.forEach { add(it) }
            }
        }

        fun createNewFile(pagePath: String) {
            File(pagePath).createNewFile()
        }

        fun listFiles(dir: File): List<File> {
            return dir.listFiles()
        }

        /**
         * Example: "/a//b/" and "/a/b" both normalise to "/a/b" and compare equal.
         */
        fun equalsPath(path1: String, path2: String): Boolean {
            val p1 = removeLastSeparator(removeDoubleSeparator(path1))
            val p2 = removeLastSeparator(removeDoubleSeparator(path2))
            return p1 == p2
        }

    }



}
