/*
 * Reads, rewrites and saves the app's binary note files (.ncc) together with their resource
 * directories, sibling PDF/OCR files and small JSON side lists. A note file begins with a head
 * flag and a version number. It ends with a trailer whose last int is a format flag and whose
 * earlier ints give the absolute offsets of a storage-info JSON and a note-info JSON.
 * getNoteVersion, getNoteInfo and getNoteStorageInfo seek to those spots. Saving writes the whole
 * note to a temp file via PanelManager.writeNote under noteInfoLock, checks that the temp file can
 * be read back, then renames it over the original; updateNoteInfo swaps only the info JSON in the
 * same temp-then-rename way. Loading runs loadNote → restoreNote → readNote → readNoteHead, and
 * hands split-format notes, whose pages are separate files in the resource directory, to
 * readNoteV2. The remaining helpers move, copy and list notes, and keep one page-usn list cached
 * in a static field.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.core.NoteActionRecorder
import com.britefen.note.paint.core.NoteDocument
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PanelObjects
import com.britefen.note.paint.core.Version
import com.britefen.note.paint.core.pdf.IOException
import com.britefen.note.paint.drawable.AudioRecorder
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.MaterialStorageInfo
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteFileNode
import com.britefen.note.paint.gson.NoteHeadInfo
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NotePageInfos
import com.britefen.note.paint.gson.NoteStorageInfo
import com.britefen.note.paint.gson.NoteWareFileInfo
import com.britefen.note.paint.gson.NoteWareInfo
import com.britefen.note.paint.gson.PageFileInfo
import com.britefen.note.paint.gson.PageFileInfoList
import com.britefen.note.paint.gson.PasterMaterialsInfo
import com.britefen.note.paint.misc.PasswordAuthenticationException
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutPutStream
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.storage.inputStream
import com.obtenor.paint.core.PanelPluginManager
import java.util.Locale
import unnamed.getCurrentPanelManager

/**
 * Encodes the string as UTF-8 bytes; UpdateNoteInfoAction writes the info JSON this way and takes
 * its 4-byte length prefix from the byte count, so a multi-byte character adds more than one to
 * the length.
 */
fun String.bytes(): ByteArray = this.encodeToByteArray()

/**
 * Holds no instance state: every member lives in the companion object, so the page-usn cache,
 * savingPaths and the timing fields are shared by every caller in the process.
 */
class NoteFileUtils {
    companion object {
        private val BY_PASS_PASSWORD = false

        /**
         * Used here only as a lock object, passed to synchronized_ in updateNoteInfo and to
         * synchronized2 in saveNote(manager, note, out, password), so rewriting a note's info and
         * writing a whole note go through the same monitor.
         */
        private val noteInfoLock = NoteInfo()

        /**
         * Paths that saveNote(manager, note, path, password) is writing; a path is added before
         * the temp file is written and removed in the finally block, and every access in this file
         * goes through synchronized_(savingPaths).
         */
        internal val savingPaths = ArrayList<String>()

        /**
         * Start time of the last save, compared with the current time to decide whether a path
         * still marked as saving is recent (60 000 ms or less) or stale.
         */
        private var lastSavingNoteTime = 0L

        /**
         * File name of the per-resource-directory JSON list that pairs page ids with usn values;
         * getPageFileInfoListPath joins it to a directory.
         */
        const val PAGE_USN_LIST_FILE = "page_usn.json"

        internal var saveLogTime = 0L

        /**
         * When true, readNoteHead logs the head flag it has just read; nothing in this file sets
         * it.
         */
        private var DEBUG_OBJECT_SAVE = false

        /**
         * Raised and lowered around the page file reads in readNoteV2.
         */
        private var loadingNoteCount = 0

        private fun logEmptyLine() {
            XLog.dbg("")
        }

        /**
         * Returns true only for a file with the NOTE_NCC_HEAD_FLAG head whose password flag int
         * equals 1. It reads, in order: head int, version int, an extra int from addMoveBackground
         * on, the NOTE_NCC_HEAD bytes, then the flag. An empty file, the 538320920 head, an
         * unknown head, a mismatched NOTE_NCC_HEAD or any read error all return false.
         */
        @Throws(Exception::class)
        fun noteFileHasPassword(path: String):Boolean {
            val file = File(path)
            if (!file.exists()) {
                if (file.isFile())
                throw IllegalStateException("note file not exists: " + path)
            }
            // An empty file has no head to read, so it counts as unprotected.
            if (file.length() == 0L) {
                return false
            }

            var fi: NoteByteInputStream? = null
            try {
                fi = NoteByteInputStream(file.absolutePath)
                val bufIndex = ByteArray(4)

                val index = Utils.readInputStreamInt(fi, bufIndex);

                // 538510377: note file flag, 538320920: store file flag
                if (index != PanelManager.NOTE_NCC_HEAD_FLAG && index != 538320920)
                    return false

                // A file with the 538320920 head passes the check above but has no password flag
                // here, so it is reported as unprotected.
                if(index == 538320920)
                    return false

                val noteVersion = Utils.readInputStreamInt(fi, bufIndex)

                // From addMoveBackground on, one more int sits between the version and the
                // NOTE_NCC_HEAD bytes; it is read and dropped so those bytes line up.
                if (noteVersion >= Version.addMoveBackground.ordinal) {
                    Utils.readInputStreamInt(fi, bufIndex)
                }

                val flag = ByteArray(PanelManager.NOTE_NCC_HEAD.size)

                fi.read(flag)

                // Only when the fixed head bytes match is the next int read as the password flag;
                // otherwise the method falls through to false.
                if (PanelUtils.compareBytes(PanelManager.NOTE_NCC_HEAD, flag)) {
                    val flagPwd = Utils.readInputStreamInt(fi, bufIndex)

                    XLog.dbg("has pwd = $flagPwd")

                    return flagPwd == 1
                }
            } catch (e: Exception) {
            } finally {
                fi?.close()
            }
            return false
        }

        /**
         * Reads the note-info JSON through the trailer. The file version must be at least
         * jsonVersion, and the last int must be OLD_FILE_FLAG or NCC_GSON_FILE_FLAG. The int 8
         * bytes before the end is the absolute offset of the JSON string. The stream is left just
         * past that string and is not restored. Any exception is logged and gives null.
         */
        fun getNoteInfo(fp: NoteByteInputStream): NoteInfo? {
            try {
                val noteVersion = getNoteVersion(fp);
                if (!noteVersion.be(Version.jsonVersion)) {
                    XLog.error("not jsonVersion")
                    return null
                }
                val fl = fp.length();
                // For example, in a 5000-byte file the flag is read at 4996 and the JSON offset at
                // 4992.
                fp.seek(fl - 4);
                val bufIndex = ByteArray(4)
                val flag = Utils.readInputStreamInt(fp, bufIndex)
                when (flag) {
                    PanelManager.OLD_FILE_FLAG, Flag.NCC_GSON_FILE_FLAG -> {
                    }

                    else -> {
                        XLog.error("not ncc file flag: " + flag)
                        return null
                    }
                }
                fp.seek(fl - 8);
                val jsonCount = Utils.readInputStreamInt(fp, bufIndex)
                // jsonCount is an offset from the start of the file, not a length.
                fp.seek(jsonCount.toLong());
                val data = Utils.readInputStreamString(fp);

                val info = Utils.stringToGson(data, NoteInfo())
                if (info != null) {
                    // Info written without an "id" key is tagged "old"; saveNote replaces that tag
                    // with a generated id and skips its id-match check for such files.
                    if (!data.contains("\"id\":"))
                        info.id = "old"
                    val path = fp.filePath
                    // notePath is filled in only when the stream came from a path that
                    // PanelManager accepts as a note path.
                    if(path != null && PanelManager.isNotePath(path))
                        info.notePath = path
                    return info
                }
                return null
            } catch (e: Exception) {
                XLog.error("getNoteInfo", e)
                return null
            }
        }

        /**
         * Replaces the info JSON inside the note at path and returns whether the rewritten file
         * was moved back over it. The file must exist and getNoteInfo(path) must already succeed.
         * A new file is built at a random .ncc path under TEMP_DIR while noteInfoLock is held. It
         * is renamed over the original only when result is true; otherwise it is deleted. The head
         * int and version choose one of three layouts below: split NCC notes, older NCC notes, and
         * files with any other head.
         */
        fun updateNoteInfo(info: NoteInfo, path: String, manager: PanelManager?): Boolean {
            val file = File(path)
            if (!file.exists())
                return false
            getNoteInfo(path) ?: return false

            var result = false
            // The 8-character UUID keeps concurrent updates from sharing a temp file.
            val tmpPath = PanelManager.TEMP_DIR + "/" + Utils.getUUID(8) + ".ncc"
            val tmpFile = File(tmpPath)
            FileUtils.checkAndCreateParent(tmpFile)
            var fp: NoteOutput? = null
            var radFile: NoteByteInputStream? = null

            synchronized_(noteInfoLock) {
                // Runs fn on the manager's IO thread and returns that call's result, or runs it
                // inline and returns true when there is no manager; only the error-state report
                // goes through it.
                val updateInfo = fun(fn: () -> Unit): Boolean? {
                    if (manager != null) {
                        return manager.runInIOThread {
                            fn()
                        }
                    } else {
                        fn()
                    }
                    return true
                }

                radFile = NoteByteInputStream(file.absolutePath)
                fp = NoteOutPutStream(tmpFile.absolutePath)
                val fi = radFile as NoteByteInputStream
                try {
                    val fout = fp as NoteOutPutStream
                    fi.seek(0)
                    // 12-byte scratch buffer passed to readInputStreamInt; the reads below use it
                    // for one int at a time.
                    val flag = ByteArray(12)
                    val headFlag = Utils.readInputStreamInt(fi, flag);

                    // An unknown head reports an error state; the update stops unless that report
                    // returns true, in which case the file is treated by the final branch like a
                    // 538320920 file.
                    if (headFlag != PanelManager.NOTE_NCC_HEAD_FLAG && headFlag != 538320920) {
                        if (updateInfo.invoke(
                                {
                                    manager?.setErrorState("R.string.error_bad_update")

                                }) != true
                        ) {
                            tmpFile.delete()
                            return@synchronized_
                        }
                    }

                    if (headFlag == PanelManager.NOTE_NCC_HEAD_FLAG && getNoteVersion(fi).be(Version.onlyMaterials)) {
                        // Split notes (as saveNote writes them) keep the info JSON last: the bytes
                        // before it are copied, then the new info and the same trailer follow.
                        val fl = fi.length()
                        // Trailer layout read here: contentCount at length−12, infoCount at
                        // length−8, endFlag at length−4. With infoCount 4200, bytes 0..4199 are
                        // copied unchanged, the new JSON starts at offset 4200, and the three ints
                        // are written again. infoCount therefore still points at the JSON.
                        fi.seek(fl - 12)
                        val contentCount = fi.readInt()
                        val infoCount = fi.readInt()
                        val endFlag = fi.readInt()
                        fi.seek(0)
                        // streamCopyRadFile copies exactly infoCount bytes from offset 0; a short
                        // copy aborts via the exception, so the temp file is deleted.
                        if (!StreamUtils.streamCopyRadFile(fout, infoCount.toLong(), fi))
                            throw IllegalStateException("streamCopy failure")
                        Utils.writeOutputStreamString(fout, Utils.gsonToString(info))
                        Utils.writeToStream(contentCount, fout)
                        Utils.writeToStream(infoCount, fout)
                        Utils.writeToStream(endFlag, fout)
                        result = true
                    } else if (headFlag == PanelManager.NOTE_NCC_HEAD_FLAG) {
                        // Older NCC layout: version, an extra int from addMoveBackground on, the
                        // password int, a string, the note count, then, from addActionManager on,
                        // a second count.
                        val noteVersion = Utils.readInputStreamInt(fi, flag)

                        if (noteVersion >= Version.addMoveBackground.ordinal)
                            Utils.readInputStreamInt(fi, flag)

                        //read password
                        Utils.readInputStreamInt(fi, flag);

                        Utils.readInputStreamString(fi)

                        var noteCount = Utils.readInputStreamInt(fi, flag);

                        val count: Int

                        // Only versions from addActionManager on store the second count; first has
                        // none, unknown zeroes both counts, and any other version aborts the
                        // update.
                        if (noteVersion >= Version.addActionManager.ordinal) {

                            count = Utils.readInputStreamInt(fi, flag);
                        } else if (noteVersion == Version.first.ordinal) {
                            count = 0;
                        } else if (noteVersion == Version.unknown.ordinal) {
                            noteCount = 0;
                            count = 0;
                        } else {
                            XLog.error("error version: $noteVersion")
                            tmpFile.delete()
                            return@synchronized_
                        }

                        // From newNoteInfoStruct on, the head and counts are rewritten around the
                        // new info JSON. The page count at NOTE_PAGE_COUNT_OFFSET is then patched
                        // to info.pageCount, the remaining body is copied, and a gson trailer is
                        // appended.
                        if (noteVersion >= Version.newNoteInfoStruct.ordinal) {
                            fp!!.writeInt(PanelManager.NOTE_NCC_HEAD_FLAG);
                            fp!!.writeInt(noteVersion);
                            if (noteVersion >= Version.addMoveBackground.ordinal) {
                                fp!!.writeInt(0);
                            }
                            fp!!.writeInt(headFlag);

                            //write info
                            Utils.writeOutputStreamString(fout, Utils.gsonToString(info));
                            Utils.writeToStream(noteCount, fout);

                            if (noteVersion >= Version.addActionManager.ordinal) {
                                Utils.writeToStream(count, fout);
                            }
                            // updateStreamNumber edits tmpFile on disk while fout is still open on
                            // it; a false return aborts through the exception.
                            val bupdate = PanelUtils.updateStreamNumber(tmpFile,
                                    PanelManager.NOTE_PAGE_COUNT_OFFSET,
                                    fun(dt): Int {
                                        return info.pageCount
                                    });
                            if (!bupdate)
                                throw IllegalStateException("updateStreamNumber failure")

                            // Four bytes of the source are skipped before the rest of its body is
                            // copied.
                            fi.skipBytes(4)

                            // getlen(fi) gives the count of bytes still to copy from the source.
                            if (!StreamUtils.streamCopyRadFile(fout, PanelUtils.getlen(fi), fi)) {
                                throw IllegalStateException("streamCopy failure")
                            }

                            fp!!.writeInt(Flag.NCC_GSON_FILE_FLAG);
                            // offset is the temp file's length before the trailer block; it is
                            // written again near the end so the trailer can point back to this
                            // block.
                            val offset = PanelUtils.getlen(fout)
                            fp!!.writeInt(MaterialStorageInfo.getVerison());

                            //write version
                            Utils.writeToStream(Version.latest.value, fp!!);
                            //write info json
                            Utils.writeOutputStreamString(fp!!, Utils.gsonToString(info));

                            fp!!.writeInt(offset.toInt());
                            fp!!.writeInt(Flag.NCC_GSON_FILE_FLAG);

                            if (bupdate) {
                                result = true
                            } else {
                                throw IllegalStateException("updateStreamNumber failure")
                            }

                        } else {
                            // Before newNoteInfoStruct the info JSON sits in the head after the
                            // counts and a zero int, and the whole rest of the source follows it
                            // unchanged.
                            fp!!.writeInt(PanelManager.NOTE_NCC_HEAD_FLAG);
                            fp!!.writeInt(noteVersion);
                            if (noteVersion >= Version.addMoveBackground.ordinal) {
                                fp!!.writeInt(0);
                            }
                            fp!!.writeInt(headFlag);
                            fp!!.writeInt(noteCount);
                            fp!!.writeInt(0);
                            if (noteVersion >= Version.addActionManager.ordinal) {
                                fp!!.writeInt(count);
                            }
                            //write info
                            Utils.writeOutputStreamString(fp!!, Utils.gsonToString(info));

                            if (StreamUtils.streamCopyRadFile(fp!!, PanelUtils.getlen(fi), fi)) {
                                result = true
                            }
                        }
                    } else {
                        // Any other head is written as a 538320920 file: head, version, the copied
                        // body, the info JSON, its offset, NOTE_INFO_FLAG, then the offset of the
                        // body and the head value again as the last int.
                        fp!!.writeInt(538320920);
                        val offset = PanelUtils.getlen(fout)
                        // Version −1 and versions of 1 or less end the update with result false
                        // and the temp file deleted.
                        val version = fi.readInt()
                        if (version == -1) {
                            XLog.error("error version: $version")
                            tmpFile.delete()
                            return@synchronized_
                        }
                        val bupdate = updateInfo.invoke(
                                {
                                    manager?.setErrorState("R.string.error_bad_update")

                                })
                        if (version <= 1) {
                            if (bupdate == true) {
                                XLog.dbg("R.string.error_bad_update")
                            }
                            result = false
                            tmpFile.delete()
                            return@synchronized_
                        }
                        fp!!.writeInt(version)

                        if (!StreamUtils.streamCopyRadFile(fout, PanelUtils.getlen(fi), fi))
                            throw IllegalStateException("streamCopy failure")

                        // infoOffset is the temp file's length once the body is copied, that is,
                        // where the JSON begins.
                        val infoOffset = PanelUtils.getlen(fout)
                        //write info json
                        Utils.writeOutputStreamString(fp!!, Utils.gsonToString(info));
                        fp!!.writeInt(infoOffset.toInt());
                        fp!!.writeInt(Flag.NOTE_INFO_FLAG);

                        fp!!.writeInt(offset.toInt());
                        fp!!.writeInt(538320920);

                        result = true
                    }
                } catch (ex: Exception) {
                    XLog.error("updateNoteInfo", ex)
                } finally {
                    fi.close();
                    fp?.close()
                }
                // The temp file replaces the original only on success, so a failed update leaves
                // the original bytes in place.
                if (!result)
                    tmpFile.delete()
                else
                    result = FileUtils.renameOrMoveFile(tmpFile, file)
            }
            return result
        }

        /**
         * Opens the file, delegates to the stream overload and closes the stream; an exception
         * during open or read gives null.
         */
        fun getNoteStorageInfo(file: File): NoteStorageInfo? {
            var fi: NoteByteInputStream? = null
            try {
                fi = NoteByteInputStream(file.absolutePath)
                val result = getNoteStorageInfo(fi)
                fi.close()
                fi = null
                return result
            } catch (e: Exception) {
                try {
                    fi?.close()
                } catch (e1: Exception) {
                }
            }
            return null
        }

        /**
         * Reads the storage-info JSON. The version must be at least onlyMaterials, and the last
         * int must be 55, OLD_FILE_FLAG or NCC_GSON_FILE_FLAG. The int 12 bytes from the end is
         * the JSON's absolute offset. Any other flag, an out-of-range offset or unparsable JSON
         * gives null.
         */
        fun getNoteStorageInfo(fin: NoteByteInputStream): NoteStorageInfo? {
            val noteVersion = getNoteVersion(fin);
            if (!noteVersion.be(Version.onlyMaterials)) {
                return null
            }

            var curPosition = -1L

            var result:NoteStorageInfo? = null
            try {
                curPosition = fin.filePointer

                val fl = fin.length();
                fin.seek(fl - 4);
                val bufIndex = ByteArray(4)

                when (Utils.readInputStreamInt(fin, bufIndex)) {
                    55, PanelManager.OLD_FILE_FLAG, Flag.NCC_GSON_FILE_FLAG -> {
                        fin.seek(fl - 12);
                        val jsonCount = Utils.readInputStreamInt(fin, bufIndex)
                        // The offset must lie within 0..length; for example, 6000 in a 5000-byte
                        // file is logged and gives null.
                        if (jsonCount < 0 || jsonCount > fl) {
                            XLog.dbg("note storage contentCount: " + jsonCount)
                        } else {
                            fin.seek(jsonCount.toLong());
                            val data = Utils.readInputStreamString(fin);
                            val storageInfo = Utils.stringToGson(data, NoteStorageInfo())
                            if (storageInfo != null) {
                                result = storageInfo
                            } else {
                                XLog.dbg("not NoteStorageInfo:")
                            }
                        }
                    }
                }
            } catch (e:Exception) {
                XLog.error("getNoteStorageInfo", e)
            } finally {
                // The saved position is restored only when it was above zero, so a stream that
                // started at 0 is left wherever the read stopped.
                if (curPosition > 0L)
                    try {
                        fin.seek(curPosition)
                    } catch (e:Exception) { }


            }

            return result
        }

        /**
         * Reads the version int that follows a NOTE_NCC_HEAD_FLAG head and maps it with
         * Version.get. Any other head or a read error gives Version.unknown. As in
         * getNoteStorageInfo, the caller's position is restored only when it was above zero.
         */
        private fun getNoteVersion(fi: NoteByteInputStream): Version {
            var curPosition = -1L

            try {
                curPosition = fi.position
                fi.seek(0)
                val flag = ByteArray(4)
                val data = Utils.readInputStreamInt(fi, flag);
                if (data == PanelManager.NOTE_NCC_HEAD_FLAG) {
                    val noteVersion = Utils.readInputStreamInt(fi, flag)
                    return Version.get(noteVersion)
                }
            } catch (e: Exception) {
                XLog.error("getNoteVersion",e)
            } finally {

                if (curPosition > 0L)
                    try {
                        fi.seek(curPosition)
                    } catch (e:Exception) { }
            }
            return Version.unknown
        }

        /**
         * Rejects a missing, directory or zero-length path before opening it; the stream is closed
         * after a successful read but not when getNoteInfo throws.
         */
        fun getNoteInfo(path: String): NoteInfo? {
            val file = File(path)
            if (!file.exists() || file.isDirectory() || file.length() == 0L) {
                XLog.error("getNoteInfo: file not exist or is directory: " + path)
                return null
            }
            val fi = File(path).inputStream() ?: return null
            val info = getNoteInfo(fi)
            fi.close()

            return info
        }

        fun checkNoteName(noteInfo: NoteInfo, path: String) {
        }

        /**
         * For example, "/n/a__res__" gives "/n/a__res__/page_usn.json".
         */
        fun getPageFileInfoListPath(dir: String):String {
            return dir + "/" + PAGE_USN_LIST_FILE
        }

        /**
         * Linear search that returns the first entry whose id matches; a null id gives null
         * without scanning.
         */
        fun findPageFileInfo(list: PageFileInfoList, id: String?): PageFileInfo? {
            if (id == null)
                return null

            for (info in list.infos) {
                if (id == info.id)
                    return info
            }
            return null
        }

        /**
         * Sets usn on the first entry whose id matches and reports whether one was found. The
         * change is only in memory; writePageFileInfoList must be called to persist it.
         */
        fun updatePageFileInfo(list: PageFileInfoList?, id: String?, usn: Long): Boolean {
            list ?: return false
            id ?: return false
            for (info in list.infos) {
                if (id == info.id) {
                    info.usn = usn
                    return true
                }
            }
            return false
        }

        /**
         * Single-entry cache for readPageFileInfoListFromFile, keyed by sPaegFileInfoPath; callers
         * get this same instance, so changes they make to it show up in later cache hits.
         */
        private var sPageFileInfoList: PageFileInfoList? = null

        private var sPaegFileInfoPath:String? = ""

        /**
         * Returns the cached list when path equals the cached key, without touching the disk.
         * Otherwise it parses the file and caches the result only when parsing gives a list. A
         * missing file or a parse error gives null and leaves the cache as it was.
         */
        fun readPageFileInfoListFromFile(path: String?): PageFileInfoList? {
            path ?: return null
            if (sPaegFileInfoPath != null && sPaegFileInfoPath == path && sPageFileInfoList != null)
                return sPageFileInfoList

            val file = File(path)
            if (!file.exists())
                return null

            try {
                val json = Utils.readFromFile(file.absolutePath)

                val list = Utils.stringToGson(json, PageFileInfoList())
                if (list != null) {
                    sPaegFileInfoPath = path
                    sPageFileInfoList = list
                    return sPageFileInfoList
                }
            } catch (e: Exception) {
                XLog.error("read page file info", e)
            }
            return null
        }

        fun readPageFileInfoList(dir: String): PageFileInfoList? {
            val file = getPageFileInfoListPath(dir)
            return readPageFileInfoListFromFile(file)
        }

        /**
         * Creates the resource directory if needed and writes infoList as JSON. When the absolute
         * path equals the cached key, the cache is pointed at infoList first so later reads return
         * it. An exception is logged and gives false.
         */
        fun writePageFileInfoList(dir: String, infoList: PageFileInfoList?): Boolean {
            val file = getPageFileInfoListPath(dir)
            val fl = File(file)
            val parent = fl.parentFile
            parent!!.mkdirs()

            try {
                if (fl.absolutePath == sPaegFileInfoPath && sPageFileInfoList != null) {
                    sPageFileInfoList = null
                    sPageFileInfoList = infoList
                }

                Utils.writeToFile(fl.absolutePath, Utils.gsonToString(infoList));
                return true
            } catch (e: Exception) {
                XLog.error("write page file info", e)
            }
            return false
        }

        @Throws(Exception::class)
        fun saveNote(manager: PanelManager, note: Note, path: String, password: String): Boolean {
            if (path.isEmpty())
                return false

            if (manager.isSidePanelManager()) {
                val otherPanel = manager.otherPanelManager
                if (otherPanel != null && PanelManager.openedPanels.contains(otherPanel)) {
                    val result = true
                    XLog.dbg("current is side, other panel is opened")
                    return result
                }
            }

            if (manager.isLockWrite()) {
                return false
            }

            if (isBackupNote(path)) {
                return true
            }

            if (!PanelManager.isNotePath(path))
                throw IllegalStateException("not note path")

            var result = false

            val curTime = Utils.currentTime()

            // A path still marked as saving that began within the last 60 * 1000 = 60 000 ms is
            // reported as saved; an older mark is dropped and a new save goes ahead.
            if (isSavingNote(path)) {
                XLog.dbg("is saving")
                if (curTime - lastSavingNoteTime <= 60 * 1000) {
                    result = true
                    return result
                }
                XLog.dbg("saving too long time")
                synchronized_(savingPaths) {
                    savingPaths.remove(path)
                }
            }

            var tempPath: String
            var tmpFile: File
            val outTmpFile: File
            val radFile: File
            var fp: NoteOutput? = null

            var e:Exception? = null
            lastSavingNoteTime = curTime
            radFile = File(path)
            outTmpFile = File(manager.generateTempNotePath())
            XLog.dbg("tempPath: " + outTmpFile.absolutePath)
            val parent = outTmpFile.parentFile
            if (parent != null) {
                if (!parent.exists() && !parent.mkdirs()) {
                    throw IllegalStateException("mkdir error failed: " + parent.absolutePath);
                }
            }
            // A note without noteInfo returns false here, after the temp directory may already
            // have been created.
            val noteInfo = note.noteInfo ?: return false

            // For notes from base on, an existing non-empty file whose real id differs from the
            // note's id is left untouched and false is returned; an empty id or the "old" tag
            // skips this check.
            if (note.version >= NoteInfo.NoteVersion.base.ordinal) {
                if (radFile.exists() && radFile.length() > 0L) {
                    val oldNoteInfo = getNoteInfo(path);
                    if (oldNoteInfo != null && oldNoteInfo.id.isNotEmpty() && oldNoteInfo.id != "old") {
                        if (oldNoteInfo.id != noteInfo.id) {
                            XLog.dbg("old: ${oldNoteInfo.id}, ${oldNoteInfo.name}")
                            XLog.dbg("cur: ${noteInfo.id}, ${noteInfo.name}")
                            return false
                        }
                    }
                }
            }

            // The "old" tag is not a real id, so a fresh one is generated before writing.
            if (noteInfo.id == "old") {
                noteInfo.id = NoteInfo.generalId()
            }

            PanelUtils.startTime("save note")

            var nsiNull = false
            val oldVersion = note.version
            // The version is raised to latest before writing and restored in finally if the write
            // failed, so a failed save does not leave the note claiming the newer format.
            note.version = Version.latest.value

            Utils.currentTime()
            try {
                synchronized_(savingPaths) {
                    savingPaths.add(path)
                }
                fp = NoteOutPutStream(outTmpFile.absolutePath)

                // Writes through saveNote(manager, note, out, password) under noteInfoLock; the
                // stream is flushed and closed before the temp file is read back.
                result = saveNote(manager, note, fp, password)
                fp.flush()
                Utils.sleep(10)
                fp.close()

                // A temp file whose storage info cannot be read is treated as a failed save: the
                // method returns false below and the original is not replaced.
                val noteStorageInfo = getNoteStorageInfo(outTmpFile)
                if (noteStorageInfo == null) {
                    XLog.dbg("nsi null")
                    nsiNull = true
                }
            } catch (ex: Exception) {
                XLog.error("save note Exception", ex)
                if (ex.message != null && ex.message!!.contains("Read-only")) {
                    ToastUtils.showToast("", "R.string.save_error_read_only")
                }
                // After an exception the temp file is reopened and the whole note written once
                // more; only if that retry also returns false is the first exception kept for
                // rethrowing.
                fp?.close()
                fp = NoteOutPutStream(outTmpFile.absolutePath)
                result = saveNote(manager, note, fp, password)
                fp.close()

                if (!result)
                    e = ex
            } finally {
                if (fp != null)
                    fp.close()

                if(!result)
                    note.version = oldVersion

                // The saving mark is cleared on every path through try, including when the retry
                // throws.
                synchronized_(savingPaths) {
                    savingPaths.remove(path)
                }
            }

            if(nsiNull)
                return false

            if (result) {
                //check save
                 note.dirty = false
                 // The temp file must give both storage info and note info before it may replace
                 // the original.
                 val noteStorageInfo:NoteStorageInfo? = getNoteStorageInfo(outTmpFile)
                 val ni = getNoteInfo(outTmpFile.absolutePath)
                 if (noteStorageInfo != null && ni != null) {
                     try {
                         run {
                             tempPath = manager.generateTempNotePath()
                             tmpFile = File(tempPath)
                             // When the target does not exist yet, its parent directory and an
                             // empty file are created before renameOrMoveFile.
                             if (!radFile.exists()) {
                                 File(radFile.parent).mkdirs()

                                 try {
                                     radFile.createNewFile()
                                 } catch (ex: Exception) {

                                 }
                             }
                             if (!FileUtils.renameOrMoveFile(outTmpFile, radFile)) throw IllegalStateException("replace note failed")
                             // If the renamed file's info still cannot be read, the note is
                             // written again directly onto path.
                             val ni2 = getNoteInfo(radFile.absolutePath)
                             if (ni2 == null) {
                                 XLog.dbg("ni2 null");
                                 fp = NoteOutPutStream(radFile.absolutePath)
                                 result = saveNote(manager, note, fp!!, password)
                                 fp?.flush()
                                 fp?.close()
                             }
                         }
                     } catch (ex: Exception) {
                         e = ex
                     }
                 }
             } else {
                 outTmpFile.delete()
             }

            PanelUtils.flagTime("end save")

            if (e != null)
                throw e!!

            return result
        }

        /**
         * For "/n/a.ncc" the default is "/n/a__res__". It is returned when that directory exists.
         * Otherwise the note's recorded res directory is used when res is non-empty. If neither
         * applies, or reading the info throws, the default is returned even though it does not
         * exist.
         */
        fun getResDir(notePath: String): String {
            val path = FileUtils.getParentPath(notePath) + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + "__res__"
            if (File(path).exists())
                return path

            try {
                val info = getNoteInfo(notePath)
                if (info != null && info.res.isNotEmpty())
                    return info.resWithDir
            } catch (e: Exception) {
            }
            return path
        }

        @Throws(Exception::class)
        fun saveNote(manager: PanelManager, note: Note, out: NoteOutput, password: String): Boolean {
            return synchronized2(noteInfoLock) {
                manager.writeNote(note, out)
            }
        }

        /**
         * A null path throws inside the try and, like a read or parse error, gives null.
         */
        fun getNoteWareInfoFromFile(path: String?): NoteWareInfo? {
            try {
                val json = Utils.readFromFile(path!!)

                val info = Utils.stringToGson(json, NoteWareInfo())
                if (info != null)
                    return info;
            } catch (e: Exception) {
                XLog.error("getNoteWareInfoFromFile", e)
            }
            return null
        }

        /**
         * Reads the local ware info from PanelManager.noteWareInfoFilePath; a missing or
         * unparsable file gives null.
         */
        fun getLocalNoteWareInfo(): NoteWareInfo? {
            try {
                val json = Utils.readFromFile(PanelManager.noteWareInfoFilePath)

                val info = Utils.stringToGson(json, NoteWareInfo())
                if (info != null)
                    return info;
            } catch (e: Exception) {
                XLog.error("getLocalNoteWareInfo", e)
            }
            return null
        }

        /**
         * Only the IOException type imported from core.pdf is caught and turned into false; other
         * exceptions reach the caller.
         */
        fun writeNoteWareInfo(info: NoteWareInfo): Boolean {
            try {
                return Utils.writeToFile(PanelManager.noteWareInfoFilePath, Utils.gsonToString(info))
            } catch (e: IOException) {
                XLog.error("write NoteWareInfo", e)
            }
            return false
        }

        /**
         * A directory (or a path ending in "/") gets a synthetic entry: the current time, the path
         * with the note root removed, and the id and name of a freshly created NoteInfo. A note
         * file gets date, id and name from its stored info. Anything else, or unreadable info,
         * gives null.
         */
        fun getNoteWareFileInfo(path: String): NoteWareFileInfo? {
            if (File(path).isDirectory() || path.endsWith("/")) {
                val info = NoteWareFileInfo()
                info.date = Utils.currentTime()
                info.path = PanelManager.removeNoteDir(path)
                val noteInfo = NoteInfo()
                info.id = noteInfo.id
                info.name = noteInfo.name
                info.isDirectory = true
                return info
            }
            if (!PanelManager.isNotePath(path)) {
                return null
            }
            val noteInfo = getNoteInfo(path)
            if (noteInfo != null) {
                val fileInfo = NoteWareFileInfo()
                fileInfo.date = noteInfo.date
                fileInfo.isDirectory = false
                fileInfo.path = PanelManager.removeNoteDir(path)
                fileInfo.id = noteInfo.id
                fileInfo.name = noteInfo.name
                return fileInfo
            }
            return null
        }

        private fun isSavingNote(path:String):Boolean {
            return false
        }

        fun isBackupNote(path: String):Boolean {
            return false
        }

        /**
         * Rebuilds each material listed in info by seeking to its start offset and letting a new
         * instance of its class read itself. Names without a registered class are skipped. A
         * failed readContentV2 throws, which ends the loop, so the materials read so far are
         * returned. For example, with three entries and a failing second one, the list holds one
         * material.
         */
        fun restoreMaterials(manager: PanelManager, fin: NoteInput, info: PasterMaterialsInfo): List<Material> {
            val list = ArrayList<Material>()

            var mname = ""
            try {
                val flag = ByteArray(4)
                var m: Material? = null
                var index = 0;
                for (msi in info.materials) {
                    index++;
                    fin.seek(msi.start);

                    mname = msi.name
                    val mclass = PanelObjects.findMaterialClass(msi.name);

                    if (mclass == null) {
                        XLog.error("restoreMaterials can not find: ${msi.name}");
                        continue;
                    }
                    // Each material gets the manager and the shared resource path before reading,
                    // since readContentV2 may resolve files against them.
                    m = mclass.newInstance(manager)
                    m.setManager(manager)
                    m.setImmediate(true)
                    m.setResPath(info.resPath)
                    if (!m.readContentV2(fin, msi.toShort())) {
                        throw IllegalStateException("Material: ${msi.name} restore failed");
                    }
                    m.setImmediate(true)
                    list.add(m);
                }
            } catch (e: Exception) {
                XLog.error("restore materials failed", e)
            }
            return list;
        }

        @Throws(Exception::class)
        fun saveMaterials(out: NoteOutput, materials: List<Material>): PasterMaterialsInfo? {
            val psi = PasterMaterialsInfo();
            val start = out.size().toLong();
            var mname: String? = null;
            var mstart = 0L;
            var msi:MaterialStorageInfo? = null
            val infos : MutableList<MaterialStorageInfo> = ArrayList();
            for (m in materials) {
                mname = m.getName();
                mstart = out.size().toLong();
                // Full paths are written only during writeContent and switched off right after, so
                // the flag does not stay set on the material.
                m.setWriteFullPath(true);
                val json = m.writeContent(out);
                m.setWriteFullPath(false);
                if (json == null) {
                    return null
                }
                msi = MaterialStorageInfo()
                msi.name =(mname)
                msi.start = (mstart)
                msi.count = (out.size() - mstart)
                msi.info = json
                infos.add(msi)
                // Images and audio recordings also have their source file copied into the note
                // resource directory through Utils.runInIOThread. save2 is called with overwrite
                // true and move false, and getCurrentPanelManager() must be non-null when that
                // task runs.
                if (m is Image) {
                    Utils.runInIOThread(1, {
                        m.save2(
                                getCurrentPanelManager()!!,
                                m.getNoteResourceFile(), true, false);
                    });
                }

                if (m is AudioRecorder) {
                    Utils.runInIOThread(1, {
                        m.save2(
                                getCurrentPanelManager()!!, m.getNoteResourceFile(), true, false
                        )
                    })
                }
            }
            out.flush();
            psi.materials = infos
            psi.start = start
            psi.count = out.size() - start
            return psi;
        }

        /**
         * The folder order list is "<dir>/nodes.json"; listNoteFiles reads and rewrites it.
         */
        fun getNoteFile(dir:String):String {
            return dir + "/nodes.json"
        }

        /**
         * Returns nodes.json in the note's parent directory; a null note throws.
         */
        fun getNoteFileForNote(note: String?):String {
            val dir = FileUtils.getParentPath(note!!)
            return dir + "/nodes.json"
        }

        /**
         * A missing file, an unreadable file or a parse error all give a fresh empty recorder, so
         * callers always get an instance.
         */
        fun getNoteActionRecorder(): NoteActionRecorder {
            val path = PanelManager.noteActionRecorderFilePath
            val file = File(path)
            if (!file.exists()) {
                return NoteActionRecorder()
            }

            try {
                val json = Utils.readFromFile(path)
                val recorder = Utils.stringToGson(json, NoteActionRecorder())
                if (recorder != null)
                    return recorder;
            } catch (e: Exception) {
            }
            return NoteActionRecorder()
        }

        /**
         * Lists the .ncc files under dir, ordered by nodes.json when that file exists. Listed
         * entries that exist keep their order. Missing entries are dropped. Files found on disk
         * but not listed are put in front. If anything changed, nodes.json is rewritten. Without
         * nodes.json, or when reading it fails, the paths are returned with names trimmed of edge
         * spaces.
         */
        fun listNoteFiles(dir: String): List<String> {
            val files: MutableList<String> = Utils.listFiles(dir, ".ncc", true)?.toMutableList()
                    ?: ArrayList()
            val nodeJsonPath = getNoteFile(dir)
            val mergeFiles: MutableList<String> = ArrayList()
            val nodeJsonFile = File(nodeJsonPath)

            if (nodeJsonFile.exists()) {
                try {
                    val json = Utils.readFromFile(nodeJsonPath)
                    val fileNodeCfg = Utils.stringToGson(json, NoteFileNode())

                    if (fileNodeCfg != null) {
                        var modify = false;
                        // Relative entries are resolved against dir, and each matched path is
                        // removed from files so that only unlisted files remain there.
                        for (file in fileNodeCfg.files) {
                            val node = file
                            if(NoteInfo.isResDir(node))
                                continue;

                            var filePath = node;
                            if (!node.startsWith("/")) {
                                filePath = File(dir + "/" + node).absolutePath
                            }

                            val nodeFile = File(filePath)
                            if (nodeFile.exists()) {
                                mergeFiles.add(filePath)
                                files.remove(filePath);
                            } else {
                                modify = true;
                            }
                        }
                        // Each leftover file is inserted at index 0. For example, with listed [b,
                        // c] and unlisted x then y, the result is [y, x, b, c].
                        files.forEach { item ->
                            if (!NoteInfo.isResDir(item)) {
                                mergeFiles.add(0, item);
                                modify = true;
                            }
                        }

                        // The rewrite stores only file names, so absolute entries in nodes.json
                        // become bare names.
                        if (modify) {
                            val fileList = fileNodeCfg.files;
                            (fileList.clear())
                            for (it in mergeFiles) {
                                val fn = File(it).name
                                (fileList).add(fn)
                            }

                            Utils.writeToFile(nodeJsonPath, Utils.gsonToString(fileNodeCfg))
                        }

                        // Up to 149 entries are returned as they are; from 150 on, zero-length
                        // note files are deleted together with their "__res__" directories before
                        // returning.
                        if (mergeFiles.size < 150)
                            return mergeFiles

                        val fileList: MutableList<String> = ArrayList()
                        for (p in mergeFiles) {
                            try {
                                val file = File(p)
                                if (file.isDirectory()) {
                                    fileList.add(p)
                                    continue
                                }
                                if (PanelManager.isNoteFile(file) && file.length() == 0L) {
                                    FileUtils.deleteFile(file)
                                    FileUtils.deleteDirectory(File("${file.parent}/${file.name}__res__"))
                                } else {
                                    fileList.add(p)
                                }
                            } catch (e: Exception) {

                            }
                        }

                        return fileList
                    }
                } catch (e: Exception) {
                    XLog.error("read node json file", e)
                }
            }

            // Fallback path: resource directories are dropped, and a name with leading or trailing
            // spaces is trimmed in the returned path only. For example, "/n/ a.ncc" becomes
            // "/n/a.ncc"; the file on disk is not renamed.
            val noDir: MutableList<String> = ArrayList()
            for (f in files) {
                if(NoteInfo.isResDir(f))
                    continue;

                val file = File(f);
                var res = f;
                if (file.name.startsWith(" ") || file.name.endsWith(" ")) {
                    val newFileName = file.name.trim { it <= ' ' };
                    val parentPath = FileUtils.getParentPath(f);
                    res = "$parentPath/${newFileName}";

                }
                noDir.add(res);
            }

            return noDir
        }

        /**
         * Depth-first search for a file named fileName. It descends into every directory that is
         * not a resource directory and returns the first match in listing order. A directory with
         * the wanted name is searched but never returned itself. It returns null when nothing
         * matches or the listing is null.
         */
        fun findNoteDeep(rootFile: File, fileName: String): File? {
            val lists = rootFile.listFiles() ?: return null
            for  (file in lists) {
                val p = file.absolutePath
                if (file.isDirectory() && !NoteInfo.isResDir(p)) {
                    // A subtree without a match gives null, and the elvis continue moves on to the
                    // next sibling.
                    return findNoteDeep(file, fileName) ?: continue
                } else {
                    if (fileName == file.name)
                        return file
                }
            }
            return null
        }

        /**
         * Collects every file PanelManager accepts as a note file, recursing into all non-resource
         * directories; an unlistable root gives an empty list.
         */
        fun listNotesDeep(rootFile: File): List<File> {
            val files = ArrayList<File>()

            val lists = rootFile.listFiles() ?: return files
            for  (file in lists) {
                val p = file.absolutePath
                if (file.isDirectory() && !NoteInfo.isResDir(p)) {
                    files.addAll(listNotesDeep(file))
                } else {
                    if (PanelManager.isNoteFile(file))
                        files.add(file)
                }
            }

            return files
        }

        // Split-format notes, and notes whose info cannot be read, count as the new format
        fun isNewNoteFormat(notePath: String): Boolean {
            val file = File(notePath)
            if (!file.exists())
                return false

            try {
                // For "/n/a.ncc" this looks for "/n/a" beside the note; its presence alone marks
                // the new format.
                val resFile = File(file.parent + "/" + FileUtils.getFileNameWithoutSuffix(notePath));
                if (resFile.exists())
                    return true;

                val noteInfo = getNoteInfo(notePath) ?: return true

                // Otherwise the stored note version decides: split or later is new; a null version
                // or an earlier one is old.
                if (noteInfo.version != null)
                    if (noteInfo.version!!.ordinal >= NoteInfo.NoteVersion.split.ordinal)
                        return true;

            } catch (ex: Exception) {
                XLog.error("isNewNoteFormat", ex);
            }

            return false;
        }

        /**
         * Moves a note (or any file) into destDirPath and returns the new path, or null. A
         * non-note file is moved under its own name. An old-format, non-empty note with unreadable
         * info is moved under "<name>_<16-char uuid>.ncc". Otherwise the note goes in under its
         * own name when that is free, else under up to ten generated names. Its resource directory
         * follows it, and its info is updated with the new res name and synced = false.
         */
        fun moveNoteFile(
                manager: PanelManager?,
                sourcePath: String,
                destDirPath: String
        ): String? {
            XLog.dbg("moveNoteFile: " + sourcePath + " -> " + destDirPath)
            val sourceFile = File(sourcePath)
            val destDir = File(destDirPath)

            if (!destDir.exists()) {
                destDir.mkdirs()
            }

            // If the destination still does not exist after mkdirs, nothing is moved.
            if (!destDir.exists()) {
                return null
            }

            if (PanelManager.isNotePath(sourcePath) && !isNewNoteFormat(sourcePath)) {
                if (File(sourcePath).length() != 0L) {
                    val info = getNoteInfo(sourcePath)
                    if (info == null) {
                        return FileUtils.moveFile(sourceFile, File(destDir.absolutePath + "/" + FileUtils.getFileNameWithoutSuffix(sourcePath) + "_" + Utils.getUUID(16) + ".ncc"))
                    }
                }
            } else if (!PanelManager.isNotePath(sourcePath)) {
                return FileUtils.moveFile(sourceFile, File("${destDir.absolutePath}/${FileUtils.getFileName(sourcePath)}"))
            }

            var destFile = File(destDirPath + "/" + sourceFile.name)
            val noteInfo = getNoteInfo(sourcePath)
            if (!destFile.exists()) {
                // The note moves into destDir under its own name; a null result throws rather than
                // returning null.
                val destPath = FileUtils.moveFile(sourceFile, destDir) ?: throw IllegalStateException("moveNoteFile failure")
                if (noteInfo != null) {
                    if (PanelManager.isNotePath(sourcePath)) {
                        val resPath = noteInfo.resWithDir
                        val resFile = File(resPath)
                        XLog.dbg("resPath: $resPath")
                        XLog.dbg("resParent: ${resFile.parent}")
                        XLog.dbg("sourceParent: ${sourceFile.absolutePath}")
                        XLog.dbg("destDir: $destDirPath")
                        val newResPath: String?
                        if (resFile.exists()) {
                            // When the resource directory cannot be moved, the note is moved back
                            // and null is returned, so the note and its resources stay together.
                            newResPath = FileUtils.moveFile(resFile, File(destDirPath))
                            XLog.dbg("newRes: $newResPath")
                            if (newResPath == null) {
                                FileUtils.moveFile(File(destPath), sourceFile)
                                return null
                            }
                            noteInfo.res = FileUtils.getFileName(newResPath)
                        }
                        // After a move the note counts as not synced, and the new res name is
                        // written into the moved file through updateNoteInfo.
                        noteInfo.synced = false;
                        updateNoteInfo(noteInfo, destPath, manager);
                    }
                } else {
                    FileUtils.moveFile(sourceFile, destFile)
                }

                removeFileFromNode(sourcePath)

                return destPath
            }
            // When the name is taken, a note whose info cannot be read is not moved.
            noteInfo ?: return null

            // Tries ten generated names (0..9); null is returned if all ten already exist.
            for (i in 0..9) {
                val newName = generalNoteName()
                destFile = File("${destDirPath}/${newName}")
                XLog.dbg("try: ${destFile.absolutePath}")

                if (!destFile.exists()) {
                    val destPath = FileUtils.moveFile(sourceFile, destFile)
                    XLog.dbg("moveFile: $destPath")
                    if (destPath == null) throw IllegalStateException("moveNoteFile failure")
                    if (PanelManager.isNotePath(sourcePath)) {
                        val resPath = noteInfo.resWithDir
                        val resFile = File(resPath)
                        val newDestResPath:String
                        if (resFile.exists()) {
                            val dir = FileUtils.getParentPath(destPath);
                            // The resource directory is renamed to match the new note name, e.g.
                            // "note_X.ncc" gets "note_X__res__".
                            newDestResPath = "${dir}/${FileUtils.getFileNameWithoutSuffix(newName)}__res__"
                            XLog.dbg("moveRes: $resPath -> $newDestResPath")
                            val destResPath = FileUtils.moveFile(resFile, File(newDestResPath))
                            if (destResPath == null) {
                                FileUtils.moveFile(destFile, sourceFile)
                                return null
                            }
                            noteInfo.res = FileUtils.getFileName(destResPath);
                        }
                        noteInfo.synced = false
                        if (manager != null) {
                            updateNoteInfo(noteInfo, destPath, manager)
                        } else {
                            updateNoteInfo(noteInfo, destPath, manager)
                        }
                    }
                    removeFileFromNode(sourcePath)

                    return destPath;
                }
            }
            return null
        }

        /**
         * Builds "note_<current time><last 6 chars of a 32-char UUID>.ncc"; for time T and a UUID
         * ending "a1b2c3" the name is "note_Ta1b2c3.ncc".
         */
        fun generalNoteName(): String {
            var uuidStr = Utils.getUUID32()

            uuidStr = uuidStr.substring(uuidStr.length - 6)

            return "note_${Utils.currentTime()}${uuidStr}.ncc"
        }

        /**
         * Same scheme as generalNoteName with a "flash_" prefix.
         */
        fun generalFlashName(): String {
            var uuidStr = Utils.getUUID32()

            uuidStr = uuidStr.substring(uuidStr.length - 6)

            return "flash_${Utils.currentTime()}${uuidStr}.ncc"
        }

        fun removeFileFromNode(path: String?):Boolean {
            return true;
        }

        /**
         * Checks password against the hash stored in the head and returns whether access is
         * allowed. A missing file throws. A head other than NOTE_NCC_HEAD_FLAG and 538320920 has
         * no password and returns true. Mismatched NOTE_NCC_HEAD bytes give false. A password flag
         * of 1 requires a non-null password whose getPasswordMd5 equals the stored string; any
         * other flag value returns true. The stream is closed in finally.
         */
        fun checkNoteFilePassword(path: String, password: String?):Boolean {
            val file = File(path)
            if (!file.exists())
                throw IllegalStateException("note file not exists: " + path)

            val fi = NoteByteInputStream(path)
            try {
                val bufIndex = ByteArray(4)

                val index = Utils.readInputStreamInt(fi, bufIndex);

                if (index != PanelManager.NOTE_NCC_HEAD_FLAG && index != 538320920)
                    return true

                val noteVersion = Utils.readInputStreamInt(fi, bufIndex)

                // The extra int from addMoveBackground on is skipped so the fixed head bytes are
                // read from the right place.
                if (noteVersion >= Version.addMoveBackground.ordinal) {
                    fi.read(bufIndex);
                }

                val flag = ByteArray(PanelManager.NOTE_NCC_HEAD.size)

                fi.read(flag)

                if (PanelUtils.compareBytes(PanelManager.NOTE_NCC_HEAD, flag)) {
                    val flagPwd = Utils.readInputStreamInt(fi, bufIndex)
                    if (flagPwd == 1) {
                        val pwd = Utils.readInputStreamString(fi)
                        if (password == null)
                            return false

                        // Only hashes are compared; the plain password is never stored in the
                        // file.
                        if (getPasswordMd5(password) == pwd)
                            return true
                        else
                            return false
                    } else {
                        return true
                    }
                } else {
                    return false
                }
            } finally {
                fi.close()
            }
        }

        /**
         * MD5 of the password with a fixed suffix appended. checkNoteFilePassword and readNoteHead
         * compare stored hashes with it, and restoreNote keeps its value on note.password.
         */
        fun getPasswordMd5(pwd: String):String {
            return Utils.getMD5(pwd + "293")
        }

        /**
         * Loads the note with its full content; see the four-argument overload.
         */
        @Throws(Exception::class)
        fun loadNote(manager: PanelManager, path: String, password: String? = null):Note? {
            return loadNote(manager, path, password, true);
        }

        /**
         * Loads the note at path, or returns null when it is missing or cannot be restored.
         * Exceptions are rethrown after the stream is closed. Document notes older than split get
         * their PDF and OCR files copied from pdfOldPath to pdfPath when only the old ones exist.
         * Notes older than split are then saved again through noteFileManager, while
         * split-or-newer notes are returned without saving.
         */
        @Throws(Exception::class)
        fun loadNote(manager: PanelManager, path: String, password: String?, withContent: Boolean): Note? {
            Utils.currentTime()
            val file = File(path)
            if (!file.exists()) {
                XLog.error("note file not exists: " + path)
                return null;
            }
            var fi: NoteByteInputStream? = null
            var result = false;
            var e: Exception? = null;
            var note: Note? = null;

            try {
                val noteFile = File(path)
                if (noteFile.exists()) {
                    // The second constructor argument is true only for files under 104857600
                    // bytes.
                    fi = NoteByteInputStream(path, noteFile.length() < 104857600L, false);
                    manager.mErrorNote = false
                    note = restoreNote(manager, fi, password, withContent);
                    result = (note != null)
                    if (note != null)
                        manager.mErrorNote = false
                }
            } catch (ex: Exception) {
                result = false
                e = ex
            } finally {
                fi?.close()
            }

            if (e != null)
                throw e!!

            if (result) {
                checkNoteName(note!!.noteInfo!!, path)
                val info = note.noteInfo!!
                info.notePath = path

                if(info.type == NoteInfo.NoteType.document) {
                    if (info.version == null || info.version!!.ordinal < NoteInfo.NoteVersion.split.ordinal) {
                        val newPdfPath = info.pdfPath;
                        val oldPdfPath = info.pdfOldPath!!
                        val newPdfFile = File(newPdfPath)
                        val oldPdfFile = File(oldPdfPath)

                        if (!newPdfFile.exists() && oldPdfFile.exists()) {
                            FileUtils.copyFile(oldPdfFile, newPdfFile)
                        }

                        val newOcrPath = newPdfPath + PanelManager.OCR_FILE_SUFFIX
                        val newOcrFile = File(newOcrPath)

                        val oldOcrPath = oldPdfPath + PanelManager.OCR_FILE_SUFFIX
                        val oldOcrFile = File(oldOcrPath)
                        XLog.dbg("old ocr: $oldOcrPath, ${oldOcrFile.exists()}")
                        XLog.dbg("new ocr: ${newOcrFile.exists()}")
                        // The OCR file sits beside the PDF as the PDF path plus OCR_FILE_SUFFIX
                        // and is copied only when the new one does not exist yet.
                        if (oldOcrFile.exists() && !newOcrFile.exists()){
                            FileUtils.copyFile(oldOcrFile, newOcrFile)
                        }
                    }
                }

                note.notePath = path
                note.noteInfo!!.notePath = path

                if(info.version != null) {
                    if (info.version!!.ordinal >= NoteInfo.NoteVersion.split.ordinal)
                        return note;
                }

                // Older notes are written back straight after loading, so their file is rewritten
                // on disk.
                manager.noteFileManager.saveNote(note, path)
            }

            return note;
        }

        /**
         * Reads the head and returns page count, page index, info, version and the given password.
         * The layout is: head int, version (only after NOTE_NCC_HEAD_FLAG; other heads count as
         * 1), an extra int from addMoveBackground on, the NOTE_NCC_HEAD bytes, then from
         * addActionManager on a password flag and hash string. A short first read gives null. With
         * skipError false, a protected note needs the matching password or
         * PasswordAuthenticationException is thrown; with skipError true the check is skipped.
         */
        @Throws(Exception::class)
        fun readNoteHead(`in`: NoteByteInputStream, password: String?, skipError: Boolean):NoteHeadInfo? {
            var result = false;
            val flag = ByteArray(4);
            var index = 0;
            var noteInfo = NoteInfo()
            PanelUtils.flagTime("byte array")
            var ret = 0;
            val noteVersion: Int;

            ret = `in`.read(flag);
            if (ret != flag.size) {
                XLog.error("read index failed " + ret + ", " + `in`.length());
                return null;
            }

            index = Utils.byteArrayToInt(flag);

            if (DEBUG_OBJECT_SAVE)
                XLog.dbg("Note HEAD FLAG: " + index)

            if (index == PanelManager.NOTE_NCC_HEAD_FLAG)
                noteVersion = Utils.readInputStreamInt(`in`, flag);
            else
                noteVersion = 1
            if (noteVersion >= Version.addMoveBackground.ordinal)
                Utils.readInputStreamInt(`in`, flag)

            var notePassword = ""
            // Only the two known heads carry the fixed head bytes; for any other head the password
            // block is not read at all.
            when (index) {
                538320920, PanelManager.NOTE_NCC_HEAD_FLAG -> {
                    var flag = ByteArray(PanelManager.NOTE_NCC_HEAD.size)
                    ret = `in`.read(flag);

                    if (PanelUtils.compareBytes(PanelManager.NOTE_NCC_HEAD, flag)) {
                        if (noteVersion >= Version.addActionManager.ordinal) {
                            flag = ByteArray(4)
                            ret = `in`.read(flag)
                            if (ret != flag.size) {
                                XLog.info("read ncc error:" + ret);
                                return null
                            } else {
                                if (Utils.byteArrayToInt(flag) == 1) {
                                    if (!skipError) {
                                        flag = ByteArray(PanelManager.NOTE_PASSWORD_LENGTH);
                                        val pwdMd5 = Utils.readInputStreamString(`in`);
                                        // A protected note opened without any password fails at
                                        // once, before any hashing.
                                        if (password == null) {
                                            XLog.dbg("no try password")
                                            throw PasswordAuthenticationException()
                                        } else {
                                            var matched = false;
                                            if (getPasswordMd5(password) == pwdMd5) {
                                                matched = true;
                                                notePassword = password
                                            }

                                            XLog.info("password: " + matched);

                                            if (!matched)
                                                throw PasswordAuthenticationException();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // From newNoteInfoStruct on, getNoteInfo seeks to the trailer's JSON and leaves the
            // stream just past it, so the ints read below come from that position.
            if (noteVersion >= Version.newNoteInfoStruct.ordinal) {
                val info = getNoteInfo(`in`)
                if (info != null)
                    noteInfo = info;
            }

            index = Utils.readInputStreamInt(`in`, flag);
            Utils.readInputStreamInt(`in`, flag);

            if (noteVersion < Version.addActionManager.ordinal) {
                `in`.read(flag);
            }

            // Page count and index come from the info; when no info was read they keep a fresh
            // NoteInfo's defaults.
            val headInfo = NoteHeadInfo()
            headInfo.pageCount = noteInfo.pageCount
            headInfo.index = noteInfo.pageIndex
            headInfo.info = noteInfo
            headInfo.version = noteVersion
            // The given password is stored as is, also when skipError skipped verifying it.
            headInfo.password = password ?: ""
            return headInfo
        }

        /**
         * Restores with full content; see the four-argument overload.
         */
        @Throws(Exception::class)
        fun restoreNote(manager: PanelManager, fin: NoteByteInputStream, password: String?): Note? {
            return restoreNote(manager, fin, password, true);
        }

        /**
         * Builds a Note from fin. With content, manager.readNote does the reading. Without
         * content, readNote runs in READ_NOTE_INDEX_STORE mode with skipError true, which leaves
         * pages unloaded and skips the password check. For document notes a PDF is then located
         * and, only with content, opened. A non-empty password is kept as its hash. Null info
         * gives null.
         */
        @Throws(Exception::class)
        fun restoreNote(manager: PanelManager, fin: NoteByteInputStream, password: String?, withContent: Boolean): Note? {
            manager.mErrorNote = false

            PanelUtils.startTime("restore note")

            val note = Note();

            var noteInfo: NoteInfo? = null

            if (withContent)
                noteInfo = manager.readNote(fin, password, note.pages);
            else
                noteInfo =  readNote(manager, fin, password, note.pages, PanelManager.READ_NOTE_INDEX_STORE, true);
            if (noteInfo == null) {
                XLog.dbg("readNote error")
                return null
            }

            note.noteInfo = noteInfo

            if(noteInfo.type == NoteInfo.NoteType.document) {
                var pdf:String = noteInfo.pdfPath!!

                var file = File(pdf)

                // PDF lookup order: pdfPath, then pdfOldPath, then "<res>/.<note name>.pdf", then
                // the first file in the resource directory whose lowercased name ends in ".pdf".
                // Each hit after the first rewrites noteInfo.pdf.
                if(!file.exists()) {
                    val resWithDir = noteInfo.resWithDir

                    pdf = noteInfo.pdfOldPath!!
                    file = File(pdf)

                    if(file.exists()) {
                        noteInfo.pdf = file.name
                    } else {

                        file = File(resWithDir + "/." + FileUtils.getFileNameWithoutSuffix(noteInfo.notePath) + ".pdf")
                        if (file.exists()) {
                            noteInfo.pdf = file.name
                        } else {
                            val files = File(resWithDir).listFiles()
                            if (files != null) {
                                for (f in files) {
                                    val filePath = f.name.lowercase(Locale.getDefault())
                                    if (filePath.endsWith(".pdf")) {
                                        file = f
                                        noteInfo.pdf = filePath
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if(file.exists()) {
                    // A PDF that fails to open is logged and skipped, so the note still loads
                    // without its document.
                    if (withContent) {
                        try {
                            val doc = PdfHelp.openDocument(file, noteInfo.pdfPassword)
                            note.noteDocuments.add(doc!!)
                        } catch (e: Exception) {
                            XLog.error("load pdf document @ " + pdf, e)
                        }
                    }
                }
            }

            if (noteInfo.pageIndex < 0 || noteInfo.pageIndex > note.pages.size)
                noteInfo.pageIndex = 0;

            // Only the hash is kept on the note; null or empty passwords leave note.password as it
            // was.
            if (!(password == null || password.isEmpty())) {
                note.password = getPasswordMd5(password)
            }

            return note;
        }

        /**
         * Reads the head, lets every storage delegate see the info, then hands split-or-newer
         * notes to readNoteV2. Before onlyMaterials, pages are stored inline one after another;
         * any failed page throws. From onlyMaterials on, storage info lists each page's offset.
         * ALL and STORE read every page; any other readIndex reads a single page. On success
         * outPages is replaced and `in` is closed.
         */
        @Throws(Exception::class)
        fun readNote(manager: PanelManager, `in`: NoteByteInputStream, password: String?, outPages: MutableList<Page>, readIndex: Int, skipError: Boolean):NoteInfo? {
            var result = false;
            val noteHeadInfo = readNoteHead(`in`, password, skipError) ?: throw IllegalStateException("NoteHeadInfo null");

            val size = noteHeadInfo.pageCount

            val info = noteHeadInfo.info ?: return null;

            var noteInfo = info

            // Delegates run before the split check, so they see the info for both reading paths.
            for (delegate in PanelPluginManager.getPanelStorageDelegates()) {
                delegate.beforeReadNote(manager, noteInfo);
            }

            if (noteInfo.version != null)
                if (noteInfo.version!!.ordinal >= NoteInfo.NoteVersion.split.ordinal) {
                    return readNoteV2(manager, `in`, noteHeadInfo, outPages, readIndex, skipError);
                }

            var p: Page? = null

            val pages : MutableList<Page> = ArrayList();
            if (noteHeadInfo.version < Version.onlyMaterials.ordinal) {
                var index = 0;
                while (index++ < size) {
                    p = Page(manager);
                    p.version = noteHeadInfo.version;
                    p.setImmediate(false);
                    result = p.readObject(`in`)
                    if (result) {
                        pages.add(p);
                        p.setImmediate(true);
                    } else {
                        throw IllegalStateException("read object failed")
                    }
                }
            } else {
                // Without readable storage info the method returns null instead of reading pages.
                val nsInfo = getNoteStorageInfo(`in`);
                if (nsInfo == null) {
                    XLog.dbg("no NoteStorageInfo");
                    return null;
                }

                // The trailer info read here replaces the head's info when present.
                val newNoteInfo = getNoteInfo(`in`);
                if (newNoteInfo != null) {
                    noteInfo = newNoteInfo;
                }

                if (readIndex == PanelManager.READ_NOTE_INDEX_ALL
                        || readIndex == PanelManager.READ_NOTE_INDEX_STORE) {
                    var index = 0;
                    XLog.dbg("noteInfo: " + Utils.gsonToString(noteInfo.shapeMatrix));
                    for (psi in nsInfo.pages) {
                        val page = Page(manager);
                        page.version = noteHeadInfo.version;
                        page.setImmediate(false);
                        // Each page is read at its recorded start and the position is then put
                        // back, so page reads do not depend on one another.
                        val fp = `in`.filePointer;
                        `in`.seek(psi.start);
                        index++;
                        page.setNoteInfo(noteInfo)
                        result = page.readContent(`in`, psi);
                        // With skipError a page that fails to read is still added; without it the
                        // whole read returns null.
                        if (!result) {
                            Utils.dumpLine("read page content failed, p.readContent");
                            if (!skipError) {
                                return null;
                            }
                        }
                        `in`.seek(fp);
                        page.setImmediate(true);
                        pages.add(page);
                    }

                    if (noteInfo.pageIndex >= pages.size) {
                        noteInfo.pageIndex = 0;
                    }

                    noteInfo.pageCount = pages.size

                } else {
                    val psInfos = nsInfo.pages
                    // In single-page mode READ_NOTE_INDEX_DOCUMENT resets a document note to page
                    // 0, and a readIndex of 0 or more selects that page.
                    if ((readIndex != PanelManager.READ_NOTE_INDEX_STORE)) {
                        if (readIndex == PanelManager.READ_NOTE_INDEX_DOCUMENT) {
                            if (noteInfo.type == NoteInfo.NoteType.document)
                                noteInfo.pageIndex = 0
                        } else if (readIndex >= 0)
                            noteInfo.pageIndex = readIndex;
                    }
                    // Out-of-range indices fall back to the first page; for example, with 5 pages,
                    // readIndex 7 gives 0.
                    if (noteInfo.pageIndex >= psInfos.size || noteInfo.pageIndex < 0)
                        noteInfo.pageIndex = 0;

                    val page = Page(manager);
                    page.version = noteHeadInfo.version;
                    page.setImmediate(false);
                    val fp = `in`.filePointer;
                    val psi = psInfos.get(noteInfo.pageIndex);
                    `in`.seek(psi.start);
                    page.setNoteInfo(noteInfo)
                    result = page.readContent(`in`, psi);
                    if (!result) {
                        Utils.dumpLine("read page content failed, p.readContent");
                        if (!skipError) {
                            `in`.close();
                            return null;
                        } else {
                            manager.mErrorNote = true
                        }
                    }
                    `in`.seek(fp);
                    page.setImmediate(true);
                    pages.add(page);

                    // Only one page is in the list, so the index is reset to 0 to point at it.
                    noteInfo.pageIndex = 0;
                }

                // Document pages without a docIndex take their list position, e.g. the third page
                // gets 2.
                for(i in 0..pages.size-1) {
                    val page =  pages[i]

                    val pageInfo = page.getInfo();

                    if(pageInfo.type == NoteInfo.PageType.document && pageInfo.docIndex == null) {
                        pageInfo.docIndex = i
                    }
                }
            }

            // outPages is replaced as a whole, and the input stream is closed here, so callers
            // must not read from `in` afterwards.
            outPages.clear();
            outPages.addAll(pages);
            `in`.close();

            return noteInfo;
        }

        /**
         * Reads a split-format note whose pages are separate files named by
         * Page.getPagePath(resPath, id) inside the resource directory, in the order of the storage
         * info's page ids. ALL and STORE build one Page per id, loading some and leaving others as
         * unloaded placeholders. Other readIndex values load just one page. outPages is filled
         * when given and `in` is closed.
         */
        @Throws(Exception::class)
        fun readNoteV2(manager: PanelManager, `in`: NoteByteInputStream, noteHeadInfo: NoteHeadInfo, outPages: MutableList<Page>?, readIndex: Int, skipError: Boolean):NoteInfo? {
            var result = false;

            Utils.currentTime()
            val size = noteHeadInfo.pageCount

            val info = noteHeadInfo.info ?: return null;

            var noteInfo = info

            val pages: MutableList<Page> = ArrayList()
            if (noteHeadInfo.version < Version.onlyMaterials.ordinal) {
                var index = 0;
                while (index++ < size) {
                    val p = Page(manager);
                    p.version = noteHeadInfo.version;
                    p.setImmediate(false);
                    result = p.readObject(`in`)
                    if (result) {
                        pages.add(p);
                        p.setImmediate(true);
                    } else {
                        throw IllegalStateException("read object failed")
                    }
                }
            } else {
                var nsInfo = getNoteStorageInfo(`in`);
                if (nsInfo == null) {
                    // rebuild the page list from the page usn file
                    val noteInfoResPath = noteHeadInfo.info?.resWithDir

                    // The rebuilt list only holds the ids in page_usn.json order; page offsets are
                    // not needed because each page has its own file.
                    val pageFileInfoList = readPageFileInfoList(noteInfoResPath ?: "")

                    if (pageFileInfoList == null || pageFileInfoList.infos.isEmpty()) {
                        XLog.dbg("no NoteStorageInfo");
                        return null;
                    } else {
                        nsInfo = NoteStorageInfo()
                        XLog.dbg("bad NoteStorageInfo: " + pageFileInfoList.infos.size)
                        val ids = ArrayList<String>()
                        for (pfi in pageFileInfoList.infos) {
                            ids.add(pfi.id)
                        }
                        nsInfo.pageList = ids
                    }
                }

                // Info from the trailer replaces the head's info, and a real note path from the
                // stream is recorded on it.
                val ninfo = getNoteInfo(`in`);
                if (ninfo != null) {
                    noteInfo = ninfo;
                }

                `in`.filePath?.let {
                    if(PanelManager.isNotePath(it)) {
                        noteInfo.notePath = it;
                    }
                }

                val isDocument = manager.isDocumentNote
                // A document note without a PDF name gets ".<id>.pdf", which pdfPath then resolves
                // inside the resource directory.
                if (noteInfo.pdf.isEmpty()) {
                    if (isDocument)
                        noteInfo.pdf = "." + noteInfo.id + ".pdf"
                }

                val resPath = noteInfo.resWithDir;
                val rfile = File(resPath)
                var pageListInfo: PageFileInfoList? = null
                // When the resource directory exists, pages other than the current one and the
                // first are left as placeholders to be loaded later.
                val hasResFile = rfile.exists()


                XLog.dbg("start read pages")

                var emptyPage = 0
                var loadPages = 0
                var exF = 0
                var addA = 0

                if (readIndex == PanelManager.READ_NOTE_INDEX_ALL
                        || readIndex == PanelManager.READ_NOTE_INDEX_STORE) {
                    var index = 0;
                    val pageIds = nsInfo.pageList
                    var pageInfos: NotePageInfos? = null;

                    // Saved per-page infos are loaded only for document notes that have the file;
                    // they supply page info for pages whose file is missing.
                    val pageInfoPath = NotePageInfos.getPageInfosPath(resPath);
                    if(isDocument && File(pageInfoPath).exists()){

                        pageInfos = NotePageInfos.loadPageInfos(resPath);
                    }

                    XLog.dbg("after load pages: " + noteInfo.pageIndex + ", " + noteInfo.pageCount + ", " + pageIds.size);

                    // pdfDoc is opened at most once for the loop; needCloseDoc marks that this
                    // method opened it, so a document borrowed from manager.currentDocument stays
                    // open.
                    var pdfDoc: NoteDocument? = null
                    var needCloseDoc = false
                    for (id in pageIds) {
                        val p = Page(manager);
                        p.setNoteInfo(noteInfo)
                        p.pages = pages
                        val pagePath = Page.getPagePath(resPath, id);
                        var fptr = File(pagePath);
                        val fileExists = fptr.exists()

                        // onlyAdd covers a current page other than the first whose file does not
                        // exist. For example, with pageIndex 3 and no file for id 3, the page
                        // becomes a placeholder whose info comes from the PDF.
                        val onlyAdd = !fileExists && noteInfo.pageIndex == index && index != 0
                        p.pagePath = pagePath;
                        // pages other than the current and the first one are only loaded lazily
                        if ((readIndex == PanelManager.READ_NOTE_INDEX_STORE)
                                || (hasResFile && noteInfo.pageIndex != index && index != 0) || onlyAdd) {
                            p.tmpDocIndex = index
                            p.getPageInfo().id = id
                            p.setDirty(false)
                            p.setLoaded(false)
                            p.setLoadedInfo(false)
                            // Only the current page gets its info from the PDF here; other
                            // placeholders keep just their id and tmpDocIndex.
                            if (!fileExists && noteInfo.pageIndex == index) {
                                try {
                                    pdfDoc = NoteDocument.openDocument(File(noteInfo.pdfPath), noteInfo.pdfPassword)
                                    needCloseDoc = true
                                    p.tmpDoc = pdfDoc
                                    p.loadInfo()
                                    p.tmpDoc = null
                                } catch (e: Exception) {
                                    XLog.errorCurrent(e)
                                }
                            }
                            pages.add(p)
                            index++
                            continue;
                        } else {
                            // From here on the page counts as loaded, whether it is read from its
                            // file or rebuilt from the document.
                            p.setLoaded(true)
                        }

                        p.version = noteHeadInfo.version;
                        p.setImmediate(false);

                        // restore a page that only exists as its ".2" copy
                        val tmpFile = File(pagePath + ".2")
                        if (!fptr.exists() && tmpFile.exists() && tmpFile.length() > 0L) {
                            FileUtils.copyFile(tmpFile, fptr)
                            tmpFile.delete()
                            fptr = File(pagePath)
                        }
                        // A missing file in a document note is rebuilt as a document page. In any
                        // other note the id is skipped, so the page list can end up shorter than
                        // the id list.
                        if (!fptr.exists()) {
                            exF++
                            if (isDocument) {
                                // The document page number defaults to the list position and is
                                // replaced by the page_usn.json entry's di when one exists.
                                var pIndex = index
                                if (pageListInfo == null) {
                                    pageListInfo = readPageFileInfoList(resPath)
                                }
                                if (pageListInfo != null) {
                                    try {
                                        val pfi = findPageFileInfo(pageListInfo, id)
                                        // An id with no entry throws inside the try and leaves
                                        // pIndex at the list position.
                                        pIndex = pfi!!.di
                                    } catch (e: Exception) {
                                    }
                                }

                                val pi = p.getPageInfo()
                                var readed = false;
                                if (pageInfos != null) {
                                    val pInfo = pageInfos.findPageInfo(id);
                                    if(pInfo != null) {
                                        readed = true;
                                        p.setPageInfo(pInfo);
                                    }
                                }

                                // Without a saved page info the page is built as an
                                // empty-background document page, sized against the note's PDF
                                // when it can be opened and −1 × −1 otherwise.
                                if (!readed) {
                                    // A negative di also falls back to the list position.
                                    if(pIndex < 0)
                                        pIndex = index
                                    pi.type = NoteInfo.PageType.document;
                                    pi.docIndex = pIndex;
                                    pi.document = noteInfo.pdfPath
                                    pi.backgroundMode = BackgroundType.empty.ordinal

                                    val currentDocument = manager.currentDocument
                                    var same = false;
                                    if(currentDocument != null && currentDocument.getPath() == pi.document)
                                        same = true

                                    // The manager's open document is reused when it is the same
                                    // PDF; otherwise the PDF is opened once and closed after the
                                    // loop.
                                    if(pdfDoc == null) {
                                        if(same)
                                            pdfDoc = currentDocument
                                        else {
                                            pdfDoc = NoteDocument.openDocument(File(noteInfo.pdfPath), noteInfo.pdfPassword)
                                            needCloseDoc = true
                                        }
                                    }
                                    if (pdfDoc != null) {
                                        pi.width = -1f;
                                        pi.height = -1f;
                                        pi.width = manager.pdfHelp.getSuitPdfPageWidth(pdfDoc, 0, p);
                                        pi.height = manager.pdfHelp.getSuitPdfPageHeight(pdfDoc, 0, p);
                                    } else {
                                        pi.width = -1f;
                                        pi.height = -1f;
                                    }
                                    pi.backgroundGridMovable = true
                                }
                                p.setLoadedInfo(true);
                                p.setDirty(false);
                                pages.add(p);
                                addA ++
                                index++;
                                continue;
                            } else {
                                // For non-document notes, a page with no file is dropped.
                                index++;
                                continue;
                            }
                        }
                        index++;
                        var fin: NoteByteInputStream? = null
                        try {
                            // Pages are read from their own files; a read that returns false still
                            // keeps the page, while an exception drops it and logs the index and
                            // id.
                            loadingNoteCount++
                            fin = NoteByteInputStream(pagePath, fptr.length() < 104857600L, false);
                            loadPages++
                            p.pagePath = pagePath;
                            p.setNoteInfo(noteInfo)
                            if (!p.readContent(fin, null)) {
                                Utils.dumpLine("read page content failed, p.readContent");
                            }
                            fin.close();
                            p.setImmediate(true);
                            p.setDirty(false)
                            pages.add(p);
                        } catch (ex: Exception) {
                            try { fin?.close() } catch (e: Exception) { }
                            XLog.error("read $index, $id, error", ex)
                        } finally {
                            loadingNoteCount--
                        }
                    }

                    // Only a document this method opened is closed.
                    if (needCloseDoc && pdfDoc != null) {
                        pdfDoc.close()
                    }

                    // For example, a stored index of 9 with 6 loaded pages becomes 0.
                    if (noteInfo.pageIndex >= pages.size || noteInfo.pageIndex < 0) {
                        noteInfo.pageIndex = 0;
                    }
                    // In fixed page mode the current page's main shape matrix is restored from the
                    // note info.
                    if(PanelManager.isFixedPageMode(noteInfo)) {
                        if (noteInfo.pageIndex >= 0 && noteInfo.pageIndex < pages.size) {
                            val pageN = pages.get(noteInfo.pageIndex);
                            pageN.getMainShapeMatrix().set(noteInfo.shapeMatrix);
                        }
                    }

                    noteInfo.pageCount = pages.size
                } else {
                    // Single-page mode: readIndex picks the page as in readNote, and an
                    // out-of-range index falls back to 0.
                    val psInfos = nsInfo.pages
                    if (readIndex != PanelManager.READ_NOTE_INDEX_STORE) {
                        if (readIndex == PanelManager.READ_NOTE_INDEX_DOCUMENT) {
                            if (noteInfo.type == NoteInfo.NoteType.document)
                                noteInfo.pageIndex = 0
                        } else if (readIndex >= 0)
                            noteInfo.pageIndex = readIndex
                    }
                    if (noteInfo.pageIndex < 0 || noteInfo.pageIndex >= psInfos.size)
                        noteInfo.pageIndex = 0

                    val p = Page(manager)
                    p.version = noteHeadInfo.version
                    val pageIds = nsInfo.pageList
                    // The id list must not be empty here, since the chosen page is looked up in it
                    // by index.
                    if (pageIds.isEmpty())
                        throw IllegalStateException("readNoteV2 ids is empty")
                    val id = pageIds[noteInfo.pageIndex]
                    p.setImmediate(false)
                    val pagePath = Page.getPagePath(resPath, id)
                    val file = File(pagePath)
                    var loadEmptyFile = false
                    // A missing page file is accepted only if its info can be loaded from the PDF;
                    // otherwise the read throws naming the page path.
                    if (!file.exists()) {
                        p.tmpDocIndex = noteInfo.pageIndex
                        p.getPageInfo().id = id
                        p.setDirty(false)
                        p.setLoaded(false)
                        p.setLoadedInfo(false)
                        try {
                            val doc = NoteDocument.openDocument(File(noteInfo.pdfPath), noteInfo.pdfPassword)
                            p.setNoteInfo(noteInfo)
                            p.tmpDoc = doc
                            p.loadInfo()
                            p.tmpDoc = null
                            doc.close()
                            loadEmptyFile = p.isLoadedInfo()
                        } catch (e: Exception) {
                            XLog.error("readNoteV2 error", e)
                        }
                        if (!loadEmptyFile)
                            throw IllegalStateException("readNoteV2 file: $pagePath is not exist")
                        loadingNoteCount++
                        pages.add(p)
                        noteInfo.pageIndex = 0
                    }
                    // An existing page file is read and the page added even when readContent
                    // returns false; exceptions are logged.
                    if (!loadEmptyFile) {
                        try {
                            loadingNoteCount++
                            val pin = NoteByteInputStream(pagePath, file.length() < 104857600L, false)
                            try {
                                p.pagePath = pagePath
                                p.setNoteInfo(noteInfo)
                                if (!p.readContent(pin, null)) {
                                    Utils.dumpLine("read page content failed, p.readContent")
                                }
                            } finally {
                                pin.close()
                            }
                            p.setImmediate(true)
                            p.setDirty(false)
                        } catch (e: Exception) {
                            XLog.error("read ${noteInfo.pageIndex}, $id, error", e)
                        } finally {
                            loadingNoteCount--
                        }
                        p.setImmediate(false)
                        pages.add(p)
                        // The list holds only the chosen page, so the index is reset to 0.
                        noteInfo.pageIndex = 0
                    }
                }

                // Document pages without a docIndex take their list position, as in readNote.
                for(i in 0..pages.size-1) {
                    val p =  pages[i]
                    val pageInfo = p.getPageInfo();

                    if(pageInfo.type == NoteInfo.PageType.document && pageInfo.docIndex == null) {
                        pageInfo.docIndex = i
                    }
                }
            }

            // Callers may pass null outPages to get only the info.
            if (outPages != null) {
                outPages.clear();
                outPages.addAll(pages);
            }
            `in`.close();

            return noteInfo;
        }

        fun convertToNewNoteFormat(panelManager: PanelManager, path: String, b: Boolean): Boolean {
            TODO("Not yet implemented")
        }

        /**
         * Copies the note at srcPath to dstPath and returns the final path, which can differ from
         * dstPath when changeId picks a fresh name. It returns null if dstPath exists or on any
         * error. Notes older than split are copied with their sibling PDF/OCR files. Split notes
         * are copied, and when a resource directory exists it is copied too, with the copy's info
         * pointing at it. Without a resource directory the copy keeps the source's id.
         */
        fun copyNoteFile2(manager: PanelManager, srcPath: String?, dstPath: String?, changeId: Boolean): String? {
            var result : Boolean
            var outFile : File
            var tmpRadFile : File
            var radFile : File
            var dstPath1 = dstPath
            try {
                outFile = File(dstPath1!!)
                if (outFile.exists())
                    return null;
                val tmpFile = File(dstPath1)
                val fi = File(srcPath!!)
                val version:NoteInfo.NoteVersion

                // Source info and its version must be readable; a null throws and is reported as
                // null.
                val oldNoteInfo = getNoteInfo(srcPath)!!

                version = oldNoteInfo.version!!;

                if (version.ordinal < NoteInfo.NoteVersion.split.ordinal) {
                    Utils.copyFile(fi, outFile);
                    copyNoteResource(fi.absolutePath, dstPath1);
                    return dstPath1
                }
                FileUtils.copyFile(fi, outFile);
                tmpRadFile = File(oldNoteInfo.resWithDir)

                if (tmpRadFile.exists()) {
                    var toName = FileUtils.getFileNameWithoutSuffix(dstPath1)
                    val fromName = FileUtils.getFileNameWithoutSuffix(srcPath)

                    // The default copy resource directory is "<dest dir>/<dest name>__res__".
                    var resPath = "${outFile.parent}/${toName}__res__";
                    val newInfo = getNoteInfo(dstPath1)!!
                    newInfo.originalPath = dstPath1
                    newInfo.notePath = dstPath1
                    // A different file name always gives the copy a new id, a matching res suffix
                    // and synced = false.
                    if(toName != fromName) {
                        newInfo.setResWithSuffix(toName)
                        newInfo.id = NoteInfo.generalId()
                        newInfo.synced = false
                        updateNoteInfo(newInfo, dstPath1, manager)
                        resPath = newInfo.resWithDir
                    }
                    else {
                        newInfo.setResWithSuffix(toName)

                        // With the same name and changeId, a fresh generated name is chosen until
                        // no file has it, and the copied file is renamed to it.
                        if(changeId) {
                            newInfo.id = NoteInfo.generalId()

                            var newName = generalNoteName()

                            dstPath1 = FileUtils.getParentPath(dstPath1) + "/" + newName
                            outFile = File(dstPath1)

                            while (outFile.exists()) {
                                newName = generalNoteName()

                                dstPath1 = FileUtils.getParentPath(dstPath1!!) + "/" + newName
                                outFile = File(dstPath1)
                            }

                            toName = FileUtils.getFileNameWithoutSuffix(dstPath1)
                            resPath = "${outFile.parent}/${toName}__res__";
                            tmpFile.renameTo(outFile)
                            newInfo.res = FileUtils.getFileName(resPath)
                        }

                        newInfo.synced = false
                        resPath = newInfo.resWithDir

                        XLog.dbg("dstResPath: " + resPath)

                        updateNoteInfo(newInfo, dstPath1, manager)
                    }
                    // The source resource directory is copied into the new one; a failed copy
                    // deletes the copied note file and returns null.
                    radFile = File(resPath);
                    XLog.dbg("copyNoteFile: " + changeId);
                    result = FileUtils.copyDirectory(manager, tmpRadFile, radFile);
                    if (!result) {
                        outFile.delete();
                        return null;
                    } else {
                        // With changeId the PDF inside the copied resource directory is renamed
                        // and the info updated. For example, copying "a.ncc" to "b.ncc" renames it
                        // to ".b.pdf"; an existing target name leaves the PDF as it is.
                        if(changeId) {
                            val oldPdfPath = newInfo.pdfPath

                            val pdfFile = File(oldPdfPath)
                            if(pdfFile.exists() && pdfFile.isFile()) {
                                val tmpPdf:File
                                var tmp = "${pdfFile.parent}/.${newInfo.id}.pdf";
                                val pdfToName = FileUtils.getFileNameWithoutSuffix(dstPath1)
                                if (pdfToName != FileUtils.getFileNameWithoutSuffix(srcPath)) {
                                    tmp = pdfFile.parent + "/." + pdfToName + ".pdf"
                                }
                                tmpPdf = File(tmp);
                                if (!tmpPdf.exists()) {
                                    pdfFile.renameTo(tmpPdf);
                                    newInfo.pdf = (tmpPdf.name);
                                    manager.updateNoteInfo(newInfo, dstPath1)
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                XLog.error("copyNoteFile", ex)
                return null
            }
            return dstPath1
        }

        /**
         * Copies the note's sibling PDF and OCR files to names matching destPath.
         */
        fun copyNoteResource(sourcePath: String?, destPath: String?): Boolean {
            return moveOrCopyNoteResource(sourcePath, destPath, true)
        }

        /**
         * Renames the note's sibling PDF and OCR files to names matching destPath.
         */
        fun moveNoteResource(sourcePath: String?, destPath: String?):Boolean {
            return moveOrCopyNoteResource(sourcePath, destPath, false)
        }

        /**
         * For "/a/x.ncc" → "/b/y.ncc" this handles "/a/x.pdf" → "/b/y.pdf" and "/a/x.pdf" plus
         * OCR_FILE_SUFFIX → "/b/y.pdf" plus the suffix. An existing destination is deleted first.
         * Copy errors and rename results are ignored, and the method always returns true. Null
         * paths throw.
         */
        fun moveOrCopyNoteResource(sourcePath: String?, destPath: String?, copy: Boolean):Boolean {
            val sourceN = FileUtils.getFileName(sourcePath!!)
            val destN = FileUtils.getFileName(destPath!!)
            val destParentPath = FileUtils.getParentPath(destPath);
            val sourceParentPath = FileUtils.getParentPath(sourcePath);
            val sourceName = FileUtils.removeFileSuffix(sourceN!!)
            val destName = FileUtils.removeFileSuffix(destN!!)
            val sourcePdfPath = sourceParentPath + "/" + sourceName + ".pdf"
            val destPdfPath = destParentPath + "/" + destName + ".pdf"
            val sourcePdf = File(sourcePdfPath);
            if (sourcePdf.exists()) {
                val destPdf = File(destPdfPath)
                if (destPdf.exists()) destPdf.delete()
                if (copy) try {
                    FileUtils.copyFile(sourcePdf, destPdf)
                } catch (ex: Exception) {
                } else sourcePdf.renameTo(destPdf)
            }
            val sourceOcrPath = sourceParentPath + "/" + sourceName + ".pdf" + PanelManager.OCR_FILE_SUFFIX
            val destOcrPath = destParentPath + "/" + destName + ".pdf" + PanelManager.OCR_FILE_SUFFIX
            val sourceOcr = File(sourceOcrPath);
            if (sourceOcr.exists()) {
                val destOcr = File(destOcrPath)
                if (destOcr.exists()) destOcr.delete()
                if (copy) try {
                    FileUtils.copyFile(sourceOcr, destOcr)
                } catch (ex: Exception) {
                } else sourceOcr.renameTo(destOcr)
            }
            return true
        }

        /**
         * Same steps as copyNoteFile2 but reports only success. It returns false if dstPath
         * exists, if the resource copy fails or on any error, and true otherwise, including when
         * there is no resource directory.
         */
        fun copyNoteFile(manager: PanelManager, srcPath: String?, dstPath: String?, changeId: Boolean): Boolean {
            var result : Boolean
            var outFile : File
            var tmpRadFile : File
            var radFile : File
            var dstPath1 = dstPath
            try {
                outFile = File(dstPath1!!)
                if (outFile.exists())
                    return false;
                val tmpFile = File(dstPath1)
                val fi = File(srcPath!!)
                val version:NoteInfo.NoteVersion

                val oldNoteInfo = getNoteInfo(srcPath)!!

                version = oldNoteInfo.version!!;

                if(version.ordinal < NoteInfo.NoteVersion.split.ordinal) {
                    Utils.copyFile(fi, outFile);
                    copyNoteResource(fi.absolutePath, dstPath1);
                    return true;
                }
                FileUtils.copyFile(fi, outFile);
                tmpRadFile = File(oldNoteInfo.resWithDir)

                if(tmpRadFile.exists()) {
                    var toName = FileUtils.getFileNameWithoutSuffix(dstPath1)
                    val fromName = FileUtils.getFileNameWithoutSuffix(srcPath)

                    var resPath = "${outFile.parent}/${toName}__res__";
                    val newInfo = getNoteInfo(dstPath1)!!
                    newInfo.originalPath = dstPath1
                    newInfo.notePath = dstPath1

                    if(toName != fromName) {
                        newInfo.setResWithSuffix(toName)
                        newInfo.id = NoteInfo.generalId()
                        newInfo.synced = false
                        updateNoteInfo(newInfo, dstPath1, manager)
                        resPath = newInfo.resWithDir
                    }
                    else {
                        newInfo.setResWithSuffix(toName)

                        if(changeId) {
                            newInfo.id = NoteInfo.generalId()

                            var newName = generalNoteName()

                            dstPath1 = FileUtils.getParentPath(dstPath1) + "/" + newName
                            outFile = File(dstPath1)

                            while (outFile.exists()) {
                                newName = generalNoteName()

                                dstPath1 = FileUtils.getParentPath(dstPath1!!) + "/" + newName
                                outFile = File(dstPath1)
                            }

                            toName = FileUtils.getFileNameWithoutSuffix(dstPath1)
                            resPath = "${outFile.parent}/${toName}__res__";
                            tmpFile.renameTo(outFile)
                            newInfo.res = FileUtils.getFileName(resPath)
                        }

                        newInfo.synced = false
                        resPath = newInfo.resWithDir

                        XLog.dbg("dstResPath: " + resPath)

                        updateNoteInfo(newInfo, dstPath1, manager)
                    }
                    radFile = File(resPath);
                    result = FileUtils.copyDirectory(manager, tmpRadFile, radFile);
                    XLog.dbg("copyNoteFile: " + changeId + ", " + result);
                    if(!result) {
                        outFile.delete();
                        return false;
                    } else {
                        if(changeId) {
                            val oldPdfPath = newInfo.pdfPath

                            val pdfFile = File(oldPdfPath)
                            if(pdfFile.exists() && pdfFile.isFile()) {
                                val tmpPdf:File
                                var tmp = "${pdfFile.parent}/.${newInfo.id}.pdf";
                                val pdfToName = FileUtils.getFileNameWithoutSuffix(dstPath1)
                                if (pdfToName != FileUtils.getFileNameWithoutSuffix(srcPath)) {
                                    tmp = pdfFile.parent + "/." + pdfToName + ".pdf"
                                }
                                tmpPdf = File(tmp);
                                if (!tmpPdf.exists()) {
                                    pdfFile.renameTo(tmpPdf);
                                    newInfo.pdf = (tmpPdf.name);
                                    manager.updateNoteInfo(newInfo, dstPath1)
                                }
                            }
                        }
                    }
                }
                return true;
            } catch (ex: Exception) {
                XLog.error("copyNoteFile", ex)
                return false
            }
            return true;
        }

        /**
         * Walks directories under dir, skipping resource directories and directories open in a
         * panel. A directory whose name has leading or trailing spaces is renamed to the trimmed
         * name; other directories are searched in turn. A missing dir does nothing.
         */
        fun listFilesAndCheckSpace(dir: String) {
            val file =  File(dir)

            if(!file.exists())
                return;

            val fs = File(dir).listFiles()

            for (fl in fs) {
                val f = fl.absolutePath;
                if (NoteInfo.isResDir(f))
                    continue

                if (fl.isDirectory() && !PanelManager.inOpenedPanelDir(f)) {
                    val newFile: File
                    if (!fl.name.startsWith(" ") && !fl.name.endsWith(" ")) {
                        listFilesAndCheckSpace(f)
                    } else {
                        val newFileName = fl.name.trim { it <= ' ' };
                        val parentPath = FileUtils.getParentPath(f);
                        val newFilePath = "$parentPath/${newFileName}";

                        newFile = File(newFilePath);

                        // After one rename the walk stops at this level, so later entries wait for
                        // the next call.
                        fl.renameTo(newFile);

                        return;
                    }
                }
            }
        }
    }
}

/**
 * The file this image or recording keeps in the note's resource directory: the material's res path
 * and the name of its source file.
 */
internal fun Material.getNoteResourceFile(): String {
    val source = if (this is Image) filePath else if (this is AudioRecorder) audioPath else ""
    return get_resPath() + "/" + FileUtils.getFileName(source)
}

/**
 * Copies the material's source file to path (the note resource file). An existing file is replaced
 * only when overwrite; move deletes the source after copying.
 */
internal fun Material.save2(manager: PanelManager, path: String, overwrite: Boolean, move: Boolean): Boolean {
    val source = File(if (this is Image) filePath else if (this is AudioRecorder) audioPath else "")
    val dst = File(path)
    // A missing source, or an existing target without overwrite, returns false without copying.
    if (!source.exists() || (dst.exists() && !overwrite)) {
        return false
    }
    FileUtils.copyFile(source, dst)
    if (move) {
        source.delete()
    }
    return true
}
