/*
 * Keeps an in-memory index of note files and folders (an InfoList of PathInfo entries) and
 * persists it as JSON under the note directory, copying the result to a .tmp2 file after each
 * background write. initPathInfo loads the index. It tries the main file, then .tmp, then .tmp2,
 * and rebuilds the index by scanning the note and recycled folders when none of them is usable;
 * _checkInfoList then reconciles the index with the files on disk. Lookups, moves, renames,
 * deletes and restores all edit the shared companion-level infoList and then call saveInFoToFile,
 * which merges bursts of saves into one queued write. Registered listeners are told of changes,
 * and one internal listener mirrors recycle state into infoList.recycleDirs.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.NoteCover
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.misc.AtomicInteger
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized2
import com.britefen.note.paint.utils.synchronized_
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * All state and behaviour sit in the companion object, so every instance and every caller share
 * one index and one listener list; an instance carries only panelManager.
 */
class FilePathInfoManager2(
    val panelManager : PanelManager
) {

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * needs; the companion's methods of the same names pass each event to all registered
     * listeners.
     */
    interface InfoListListener {
        fun onAdded(info: PathInfo) {}
        fun onDeleted(info: PathInfo) {}
        fun onUpdated(info: PathInfo) {}
        fun onRecycledUpdated(info: PathInfo) {}
        fun onDeletedUpdated(info: PathInfo) {}
    }

    /**
     * Picks which notes listFilePaths returns; the active value is held in the companion's
     * cloudFilter field.
     */
    enum class CloudFilter {
        ALL,
        CLOUD_COMPLETE,
        CLOUD_NEW,
        CLOUD_UPLOAD_FAILED,
        CLOUD_OTHER
    }

    companion object {
        const val ROOT_ID = "folder_root"
        const val RECYCLED_DIR_ID = "folder_recycled"
        const val BACKUP_DIR_ID = "folder_backup"

        const val NOTE_DIR= "pathinfo"
        private const val NODE_FILE = "node.json"
        const val PATH_INFO_FILE = "pathinfo.json"

        /**
         * Built on every access from PanelManager.NOTE_DIR, so these paths follow that value: if
         * it were "N", PATH_INFO_FILE_PATH would be "N/pathinfo/pathinfo.json" and the fallbacks
         * would be that path plus ".tmp" and ".tmp2".
         */
        val NOTE_DIR_PATH get() = PanelManager.NOTE_DIR+ "/" + NOTE_DIR
        private val NODE_FILE_PATH get() = "$NOTE_DIR_PATH/$NODE_FILE"
        val fileName get() = PATH_INFO_FILE
        val PATH_INFO_FILE_PATH get() = "$NOTE_DIR_PATH/$PATH_INFO_FILE"
        val pathInfoFile: File get() = File(PATH_INFO_FILE_PATH)

        /**
         * Shared by all callers; every add, remove and dispatch locks on the list itself.
         */
        val listeners = ArrayList<InfoListListener>()

        fun addListener(listener: InfoListListener) {
            synchronized_(listeners) { listeners.add(listener) }
        }

        fun removeListener(listener: InfoListListener) {
            synchronized_(listeners) { listeners.remove(listener) }
        }

        /**
         * Callbacks run inside the iteration while the lock is held, so a callback must not add or
         * remove listeners, and a slow listener delays every other thread that dispatches or
         * registers.
         */
        fun onAdded(info: PathInfo) {
            synchronized_(listeners) { listeners.forEach { it.onAdded(info) } }
        }

        fun onDeleted(info: PathInfo) {
            synchronized_(listeners) { listeners.forEach { it.onDeleted(info) } }
        }

        fun onUpdated(info: PathInfo) {
            synchronized_(listeners) { listeners.forEach { it.onUpdated(info) } }
        }

        fun onRecycledUpdated(info: PathInfo) {
            synchronized_(listeners) { listeners.forEach { it.onRecycledUpdated(info) } }
        }

        fun onDeletedUpdated(info: PathInfo) {
            synchronized_(listeners) { listeners.forEach { it.onDeletedUpdated(info) } }
        }

        private const val USED_COVER_DIR = "usedcover"
        val USED_COVER_DIR_PATH
            get() = "${PanelManager.NOTE_DIR}/${NOTE_DIR}/$USED_COVER_DIR"

        private const val COVER_INFO_FILE = "cover.json"
        private val COVER_INFO_FILE_PATH : String
            get() = "${PanelManager.NOTE_DIR}/${NOTE_DIR}/$COVER_INFO_FILE"

        /**
         * Relative to PanelManager.NOTE_DIR, giving "pathinfo/pathinfo.json".
         */
        fun getPathInfoFileRelativePath():String {
            return "$NOTE_DIR/$PATH_INFO_FILE"
        }

        /**
         * Decodes leniently and ignores keys that InfoList does not declare, so files with extra
         * fields still load; malformed JSON makes decodeFromString throw, and this method does not
         * catch it.
         */
        fun readInfoList(path: String) : InfoList? {
            val str = Utils.readFromFile(path)
            val format = Json {
                isLenient = true
                ignoreUnknownKeys = true
            }
            // The run block returns its receiver unchanged, so the result is simply the decoded
            // list or null.
            return format.decodeFromString<InfoList?>(str)?.run {
                this
            }
        }

        fun readInfoList(file: File) : InfoList? {
            return readInfoList(file.absolutePath)
        }

        /**
         * Holds ids rather than objects, so an entry hidden by id stays hidden after infoList is
         * reloaded; listAllNoteFiles skips every entry whose id is here.
         */
        val hideList = ArrayList<String>()

        fun addHideItem(pathInfo: PathInfo?) {
            if (pathInfo == null) {
                return
            }
            synchronized_(hideList) { hideList.add(pathInfo.id) }
        }

        fun removeHideItem(pathInfo: PathInfo) {
            synchronized_(hideList) { hideList.remove(pathInfo.id) }
        }

        /**
         * A null entry counts as hidden, so callers can pass an unresolved lookup and treat the
         * result as not shown.
         */
        fun isHideItem(pathInfo: PathInfo?) : Boolean {
            pathInfo?.let {
                return synchronized2(hideList) { hideList.contains(it.id) }
            }
            return true
        }

        fun isHideItem(id: String) : Boolean {
            return synchronized2(hideList) { hideList.contains(id) }
        }

        fun clearHideList() {
            synchronized_(hideList) { hideList.clear() }
        }

        /**
         * While this is null, getErrorList and the CLOUD_UPLOAD_FAILED filter both see an empty
         * list.
         */
        var uploadErrorList : UploadErrorList? = null
        fun getErrorList():ArrayList<String> {
            return uploadErrorList?.errorList?: ArrayList()
        }

        val cloudUpdateList  = ArrayList<String>()

        /**
         * The contains check keeps each id at most once, so repeated notices for the same note do
         * not pile up.
         */
        fun addCloudUpdateItem(id: String) {
            synchronized_(cloudUpdateList) {
                if (!cloudUpdateList.contains(id)){
                    cloudUpdateList.add(id)
                }
            }
        }

        fun removeCloudUpdateItem(id: String) {
            synchronized_(cloudUpdateList) {
                if (cloudUpdateList.contains(id)) {
                    cloudUpdateList.remove(id)
                }
            }
        }

        var cloudFilter = CloudFilter.ALL

        /**
         * The live index. initPathInfo may replace the whole object, and saves serialize whatever
         * infoList holds at write time, so edits made through a reference kept from before a
         * reload are not saved.
         */
        var infoList = InfoList()

        /**
         * Delegates to InfoList.merge and does not save; a caller that wants the result on disk
         * calls saveInFoToFile afterwards.
         */
        fun mergeInfoList(list: InfoList) {
            infoList.merge(list)
        }

        /**
         * Reads infoList on each access instead of caching it, so it follows the latest reload.
         */
        private val currentInfoList: InfoList
            get() {
                return infoList
            }


        /**
         * While true, deleteNote and deleteNoteByPathInfo drop an entry that is already recycled
         * without saving the index.
         */
        var inBackup = false

        /**
         * Guards initPathInfo against overlapping runs; it is set and tested under its own lock
         * and cleared in initPathInfo's finally block.
         */
        var doingInitPathInfo = AtomicBoolean(false)
        /**
         * Counts the paths that parseDirInfo examines; initPathInfo resets it before a full rescan
         * so that the debug numbers start from one.
         */
        var parseCount = 0

        /**
         * Lets initPathInfo start the consistency check only on the first load that finds a stored
         * index file; later loads skip it.
         */
        private var checkNotes = true

        /**
         * Keeps infoList.recycleDirs in step with recycle notices: an entry reporting isRecycled
         * is added once, and any other entry is removed if present. Only onRecycledUpdated is
         * overridden, so the other events leave recycleDirs alone.
         */
        private val infoChangeListener = object : InfoListListener {
            override fun onRecycledUpdated(info: PathInfo) {
                if (info.isRecycled) {
                    if (!infoList.recycleDirs.contains(info))
                        infoList.recycleDirs.add(info)
                } else {
                    if (infoList.recycleDirs.contains(info)) {
                        infoList.recycleDirs.remove(info)
                    }
                }
            }
        }

        /**
         * Loads the index into infoList, accepting the first of the main file, .tmp and .tmp2 that
         * decodes to a list with a nonzero version; each failed read in that search is swallowed.
         */
        fun initPathInfo() {
            // A call made while another init is running returns here, before the try block, so
            // the finally block does not run on this return.
            synchronized_(doingInitPathInfo) {
                if (doingInitPathInfo.get()) {
                    return
                }
                // The flag is set inside the lock, so a second caller that arrives now sees true
                // and returns.
                doingInitPathInfo.set(true)
            }
            try {
                val LOG_TAG = "initPathInfo: "
                var file = File(PATH_INFO_FILE_PATH)
                val tmpPath = "$PATH_INFO_FILE_PATH.tmp"
                val tmpPath2 = "$PATH_INFO_FILE_PATH.tmp2"
                val tmpFile = File(tmpPath)
                val tmpFile2 = File(tmpPath2)
                var tmpInfo: InfoList? = null
                XLog.dbg("$LOG_TAG${file.absolutePath}, ${file.exists()}, ${tmpFile.exists()}, ${tmpFile2.exists()}")
                file.length()
                tmpFile2.length()

                // A main file that fails to parse or holds version 0 leaves tmpInfo null and
                // passes the choice on to .tmp.
                if (file.exists()) {
                    try {
                        val str = Utils.readFromFile(file.absolutePath)
                        val format = Json {
                            isLenient = true
                            ignoreUnknownKeys = true
                        }
                        format.decodeFromString<InfoList?>(str)?.let {
                            if (it.version!=0) {
                                tmpInfo = it
                            }
                        }
                    } catch (e :Exception) {

                    }
                }

                // 当主文件为空，而tmp文件不为空，则采用tmp的info
                if (tmpInfo == null) {
                    file = tmpFile
                    if (file.exists()) {
                        try {
                            val str = Utils.readFromFile(file.absolutePath)
                            val format = Json {
                                isLenient = true
                                ignoreUnknownKeys = true
                            }
                            format.decodeFromString<InfoList?>(str)?.let {
                                if (it.version!=0) {
                                    tmpInfo = it
                                }
                            }
                        } catch (e :Exception) {

                        }
                    }
                }

                // 当上面都没找到的时候，使用 bak
                if (tmpInfo == null) {
                    file = tmpFile2
                    if (file.exists()) {
                        try {
                            val str = Utils.readFromFile(file.absolutePath)
                            val format = Json {
                                isLenient = true
                                ignoreUnknownKeys = true
                            }
                            format.decodeFromString<InfoList?>(str)?.let {
                                if (it.version != 0) {
                                    tmpInfo = it
                                }
                            }
                        } catch (e: Exception) {

                        }
                    }
                }


                // At this point file is the candidate that was accepted, or .tmp2 when neither the
                // main file nor .tmp gave a usable list. This branch therefore runs only when
                // .tmp2 was reached and does not exist. It creates an empty main file, makes the
                // note and recycled folders, scans both into fresh entries, builds the nodes,
                // stamps currentVersion and saves, and that save also writes .tmp2.
                if (!file.exists()) {
                    file = File(PATH_INFO_FILE_PATH)
                    FileUtils.checkAndCreateParent(file)
                    XLog.dbg("${LOG_TAG}create new file")
                    try { file.createNewFile() } catch (e :Exception) { }
                    parseCount = 0
                    val noteDir = File(PanelManager.noteFileDir)
                    if (!noteDir.exists()) {
                        noteDir.mkdirs()
                    }
                    val recycledDir = File(PanelManager.RECYCLED_NOTE_DIR)
                    if (!recycledDir.exists()) {
                        recycledDir.mkdirs()
                    }
                    // parseDirInfo gives the scanned note root ROOT_ID and the recycle folder
                    // RECYCLED_DIR_ID, because it picks those ids from the path; each child's pid
                    // names the folder it was found in.
                    val ns = parseDirInfo(PanelManager.noteFileDir)
                    val rs = parseDirInfo(PanelManager.RECYCLED_NOTE_DIR)
                    synchronized_(infoList.infos) {
                        infoList.infos.addAll(ns)
                        infoList.infos.addAll(rs)
                    }
                    XLog.dbg("after $LOG_TAG${infoList.infos.size}")
                    infoList.parseNode()
                    infoList.version = currentVersion
                    saveInFoToFile()
                } else {
                    // The chosen file is read again and decoded without a catch, so a decode
                    // failure here leaves initPathInfo through the finally block. A null or
                    // version-0 result falls back to .tmp2, whose list is then taken whatever its
                    // version.
                    val str = Utils.readFromFile(file.absolutePath)
                    val format = Json {
                        isLenient = true
                        ignoreUnknownKeys = true
                    }
                    val obj = format.decodeFromString<InfoList?>(str)
                    if (obj != null && obj.version != 0) {
                        infoList = obj
                    } else if (tmpFile2.exists()) {
                        val str2 = Utils.readFromFile(tmpFile2.absolutePath)
                        format.decodeFromString<InfoList?>(str2)?.let {
                            infoList = it
                        }
                    }
                    XLog.dbg("${LOG_TAG}${infoList.version}, ${infoList.infos.size}, ${infoList.device}")

                    try {
                        // Entries that decoded as null are removed by index. The indexes are
                        // collected first and removed from the highest down so that earlier
                        // removals do not shift later ones: nulls at 1 and 3 are removed as 3,
                        // then 1. Errors in this step are ignored.
                        var ii = 0
                        val nullIndexs = ArrayList<Int>()
                        for (i in infoList.infos) {
                            if (i == null) {
                                nullIndexs.add(ii)
                            }
                            ii++
                        }

                        for (it in nullIndexs.reversed()) {
                            infoList.infos.removeAt(it)
                        }
                    } catch (e:Exception){}
                    // A loaded list without a ROOT_ID entry gets a new root folder whose n, path
                    // and vPath are all "note", and it is saved at once.
                    val root = getPathInfoFromId(ROOT_ID)
                    if (root==null) {
                        XLog.dbg("no root id")
                        val dir = PathInfo().apply {
                            id = ROOT_ID
                            n = "note"
                            path = "note"
                            vPath = "note"
                        }
                        infoList.infos.add(dir)
                        saveInFoToFile()
                    }

                    // Stamped after loading, so the next save stores currentVersion even if the
                    // file held some other nonzero version.
                    infoList.version = currentVersion

                    infoList.sortList()

                    // checkInfoList runs through Utils.runInNewThread by default, so initPathInfo
                    // can return before the reconciliation ends.
                    if (checkNotes) {
                        checkNotes = false
                        checkInfoList()
                    }
                }
            } finally {
                // Clearing the flag in finally lets a later call run even after an exception. The
                // internal recycle listener is registered here only once, so recycle events raised
                // before the first init are not mirrored into recycleDirs.
                doingInitPathInfo.set(false)
                synchronized_(listeners) {
                    if (!listeners.contains(infoChangeListener)) {
                        listeners.add(infoChangeListener)
                    }
                }
            }
        }

        private fun version0ToVertion1() {
            for (i in infoList.infos) {
                updateOldInfoToVersion1(i)
            }
            infoList.lastUpdateTime = Utils.currentTime()
            infoList.version = 1
            saveInFoToFile()
        }

        private fun updateOldInfoToVersion1(info: PathInfo) {
        }

        /**
         * initPathInfo treats a list with version 0 as unusable, so a saved index must carry a
         * nonzero version; this value is stamped into infoList on each load or rebuild.
         */
        val currentVersion = 1

        fun removeDumpIds() : Boolean {
            var result = false
            val list = ArrayList(infoList.infos)
            val ids = HashMap<String, ArrayList<PathInfo>>()
            val paths = HashMap<String, ArrayList<PathInfo>>()
            val dumpIds = ArrayList<String>()
            val removeIds = ArrayList<String>()
            val removeInfos = ArrayList<PathInfo>()

            val dumpPaths = ArrayList<String>()
            val removePaths = ArrayList<String>()

            XLog.dbg("check dump ids")
            // Each pass files the entry under its id, and also under its path when it is neither a
            // folder nor deleted. An id or path seen again goes into removeIds or removePaths once
            // for each extra copy, so three copies add it twice.
            for (i in list) {
                (ids[i.id] ?: ArrayList()).also { array ->
                    ids[i.id] = array
                }.add(i)

                if (dumpIds.contains(i.id)) {
                    removeIds.add(i.id)
                } else {
                    dumpIds.add(i.id)
                }

                if (!i.isDir && !i.isDeleted) {
                    val plist = paths[i.path] ?: ArrayList()
                    paths[i.path] = plist
                    plist.add(i)
                    if (dumpPaths.contains(i.path)) {
                        removePaths.add(i.path)
                    } else {
                        dumpPaths.add(i.path)
                    }
                }
            }

            XLog.dbg("remove ids: ${removeIds.size}")
            XLog.dbg("remove paths: ${removePaths.size}")
            // For each repeated path, the copies that are kept and were recycled or deleted are
            // brought back. Their rcl and del are cleared, lmf is stamped, and they take the pid
            // and vPath of the last dropped copy, joining that parent's children, or the root's
            // when that parent is missing. For example, copies with id "x" and the expected id
            // keep the second, and if it was recycled it moves to where "x" lived.
            if (removePaths.isNotEmpty()) {
                for (i in removePaths) {
                    val relaPath = PanelManager.removeAppDir(i)
                    // For a repeated path, the entry kept is the one whose id is "note_" plus the
                    // MD5 of its app-relative path, or the first one when none has that id. Every
                    // other entry with that path is queued for removal.
                    val id = "note_${Utils.getMD5(relaPath)}"

                    XLog.dbg(" @ $i > $id")

                    var delInfo: PathInfo? = null
                    paths[i]?.let {
                        val list = ArrayList(it)
                        val hasId = it.any { e -> e.id == id }
                        for (p in it) {
                            XLog.dbg("   # ${p.path}, ${p.id}")
                            if (p.id!=id && (hasId || p !== it.first())) {
                                removeInfos.add(p)
                                delInfo = p
                                list.remove(p)
                            }
                        }
                        XLog.dbg("del: ${list.size}, ${it.size}")
                        val currentTime = Utils.currentTime()
                        // del stays null when no copy was dropped, for example when every copy
                        // carries the expected id; kept copies are then revived where they are
                        // without moving.
                        val del = delInfo
                        // 防止找不到了
                        for (p in list) {
                            if (p.isRecycled || p.isDeleted) {
                                p.lmf = currentTime
                                p.rcl = false
                                p.del = false
                                del?.let {
                                    p.pid = it.pid
                                    p.vPath = it.vPath
                                    getPathInfoFromId(it.pid)?.let {
                                        it.children.add(p.id)
                                    }?:let {
                                        p.pid = ROOT_ID
                                        getPathInfoFromId(ROOT_ID)?.let {
                                            it.children.add(p.id)
                                        }
                                    }
                                }

                            }
                        }

                    }

                }
            }

            // ids is non-empty whenever infoList held any entry, so this block runs, and the
            // method returns true, even when nothing was removed.
            if (ids.isNotEmpty()) {
                for (i in removeIds) {
                    if (ids[i]?.run{ size>1 } == true) {
                        var hasRcl = false
                        var hasDeleted = false
                        var keepInfo :PathInfo? = null
                        // The copy kept is the first in list order that is neither deleted nor
                        // recycled. When every copy is deleted or recycled, keepInfo stays null
                        // and all copies of that id remain.
                        for (ii in ids[i]!!) {
                            if (!ii.isDeleted && !ii.isRecycled) {
                                keepInfo = ii
                            }
                            if (keepInfo!=null) {
                                break
                            }
                        }
                        keepInfo?.let {
                            ids[i]!!.remove(it)
                            removeInfos.addAll(ids[i]!!)
                        }
                    }
                }

                // Removal runs under the infos lock. Listeners then get onDeletedUpdated with a
                // blank PathInfo, which tells them that entries went away but not which ones.
                synchronized_(infoList.infos) {
                    infoList.infos.removeAll(removeInfos.toSet())
                    onDeletedUpdated(PathInfo())
                }
                result = true
            }

            return result
        }

        /**
         * Reconciles infoList with the note files on disk. With no dir it runs the full check over
         * the note and recycled folders; with a dir it only indexes the files in that folder that
         * have no entry.
         */
        fun _checkInfoList(d: String? = null) {
            val LOG_TAG = "_checkInfoList: "
            XLog.dbg("$LOG_TAG$d")
            var dir = d
            // A dir named note_备份 or note_backup is swapped for the note root, which still takes
            // the partial-scan branch below rather than the full check.
            dir?.let {
                val fname = File(it).name
                if (fname == "note_备份" || fname == "note_backup") {
                    dir = PanelManager.noteFileDir
                }
            }

            val noteFileList = ArrayList<File>()
            var hasConflict = false
            if (dir == null) {
                noteFileList.addAll(NoteFileUtils.listNotesDeep(File(PanelManager.noteFileDir)))
                noteFileList.addAll(NoteFileUtils.listNotesDeep(File(PanelManager.RECYCLED_NOTE_DIR)))

                XLog.dbg("check pid: ${infoList.infos.size}")
                // Iterates over a copy because createNewPathInfo may add entries during the loop.
                // A live entry missing from its parent's children is appended; an entry whose pid
                // matches nothing is reattached to the folder at the parent of its vPath, which is
                // created when absent.
                for (i in ArrayList(infoList.infos)) {
                    if (i.id == ROOT_ID && i.vPath.isEmpty()) {
                        i.vPath = "note"
                    }
                    infoList.getPathInfoFromId(i.pid)?.let {
                        if (!i.isRecycled && !i.isDeleted) {
                            if (!it.children.contains(i.id)) {
                                it.children.add(i.id)
                                it.lmf = Utils.currentTime()
                                hasConflict = true
                            }
                        }
                    }?: run {
                        //missing parent
                        hasConflict = true
                        var parentPath = PanelManager.addAppDir(FileUtils.getParentPath(i.vPath))
                        var parent = infoList.getPathInfoFromVirtualPath(parentPath)
                        if (parent == null) {
                            parent = createNewPathInfo(parentPath)
                        }

                        if (parent != null) {
                            i.pid = parent.id
                            if (!parent.children.contains(i.id)) {
                                parent.children.add(i.id)
                                parent.lmf = Utils.currentTime()
                            }
                        }
                    }
                }

                // Every entry whose pid is the recycle folder is forced to rcl, whatever its
                // stored flag.
                for (i in infoList.infos) {
                    if (i.pid== RECYCLED_DIR_ID) {
                        if (!i.rcl) {
                            i.rcl = true
                        }
                    }
                }

                // After the file scan below, this copy holds only entries with no matching
                // non-empty file, plus entries created for new files and entries revived from del;
                // the later passes work on that remainder.
                val list = ArrayList(infoList.infos)

                XLog.dbg("checkInfoList: ${noteFileList.size}, ${list.size}")

                // An empty index whose main file can be deleted is rebuilt from disk by
                // initPathInfo and the check ends; if the delete fails, the check goes on with the
                // empty list.
                if (infoList.infos.size==0) {
                    if (File(PATH_INFO_FILE_PATH).delete()) {
                        XLog.dbg("checkInfoList: infoList.infos.size == 0")
                        initPathInfo()
                        return
                    }
                }

                for (f in noteFileList) {
                    val path = f.absolutePath
                    val size = f.length()
                    // Zero-length files are skipped entirely: they are not indexed, and they do
                    // not keep an entry out of the remainder.
                    if (size == 0L) {
                        continue
                    }
                    // Matches by the real file path that infoList computes, searching only the
                    // remainder, and matched entries are taken out below, so each entry matches at
                    // most one file.
                    val info = list.find { infoList.getRealFilePath(it) == path }

                    // A file with no entry gets one from createNewPathInfo, filled from the note's
                    // own metadata when that can be read, with path and vPath set to its
                    // app-relative path.
                    if (info == null && size > 0) {
                        hasConflict = true
                        val newInfo = createNewPathInfo(path)
                        if (newInfo != null) {
                            val noteInfo = NoteFileUtils.getNoteInfo(path)
                            noteInfo?.let {
                                newInfo.cc = it.coverColor
                                newInfo.cv = it.cover
                                newInfo.usn = it.usn
                                newInfo.nn = it.name
                                newInfo.lUsn = it.lastSyncUSN
                                newInfo.favor = it.favor

                                newInfo.path = PanelManager.removeAppDir(path)
                                newInfo.vPath = newInfo.path
                            }

                            list.add(newInfo)
                        }
                    } else if(info != null && info.del) {
                        // An entry marked del whose file still exists is revived by clearing rcl
                        // and del. The continue skips the list.remove below, so the revived entry
                        // stays in the remainder.
                        val dir = infoList.getPathInfoFromId(info.id)
                        dir?.let {
                            it.rcl = false
                            it.del = false
                            hasConflict = true
                        }
                        continue
                    }
                    // For a matched entry, the parent found by pid gains the id in its children
                    // when it is missing. When the pid resolves to nothing, the folder at the
                    // file's parent path is used; failing that, createNewPathInfo is called on the
                    // file's own path and its result becomes the pid.
                    if (info != null) {
                        val pathInfo = infoList.getPathInfoFromId(info.pid)
                        if (pathInfo != null) {
                            if (!pathInfo.children.contains(info.id)) {
                                synchronized_(infoList) {
                                    pathInfo.children.add(info.id)
                                    pathInfo.lmf = Utils.currentTime()
                                    hasConflict = true
                                }
                            }
                        } else {
                            XLog.dbg("can not find parent")
                            val parent = infoList.getPathInfoFromVirtualPath(
                                FileUtils.getParentPath(f.absolutePath),
                                true,
                                true
                            )
                            if (parent != null) {
                                synchronized_(infoList) {
                                    if (!parent.children.contains(info.id)) {
                                        info.pid = parent.id
                                        parent.children.add(info.id)
                                        parent.lmf = Utils.currentTime()

                                        XLog.dbg("error parent: ${parent.vPath}, ${info.id}")
                                        hasConflict = true
                                    }
                                }
                            } else {
                                createNewPathInfo(f.absolutePath, false)?.let {
                                    info.pid = it.id
                                    info.lmf = Utils.currentTime()
                                    hasConflict = true
                                }
                            }
                        }
                    }
                    info?.let {
                        list.remove(it)
                    }

                }

                // removeDumpIds returns true whenever infoList is not empty, so reaching this
                // point with any entries always marks a conflict and leads to a save.
                if (removeDumpIds()) {
                    hasConflict = true
                }

                // vPaths deeper than 20 segments are rebuilt. The walk stops at the first prefix
                // with no folder, and the entry moves to ROOT_ID, or at a folder already seen, and
                // the entry moves under it; in both cases the last segment is appended. Rebuilt
                // paths start with "/" because temp begins empty.
                for (i in list) {
                    val parts = i.vPath.split("/")
                    if (parts.size>20) {
                        var temp = ""
                        var last = ""
                        var removeFolder = false
                        var modified = false
                        val folderList = ArrayList<PathInfo>()
                        // Consecutive repeated segments are collapsed. For parts note, a, a, b,
                        // with folders found for /note and /note/a, temp becomes /note/a/b, and
                        // modified is set because of the repeated a.
                        for (j in parts) {
                            if (last == j) {
                                modified = true
                                continue
                            }
                            last = j
                            temp+="/$j"
                            val folder = infoList.getPathInfoFromVirtualPath(temp, true, true)
                            if (folder == null) {
                                modified = true
                                temp += "/" + parts.lastOrNull()
                                i.pid = ROOT_ID
                                break
                            }
                            if (folderList.contains(folder)) {
                                modified = true
                                temp+="/"+parts.lastOrNull()
                                i.pid = folder.id
                                break
                            }
                            folderList.add(folder)
                        }
                        if (modified) {
                            i.vPath = temp
                            i.lmf = Utils.currentTime()
                            // A rebuilt entry that points at itself is moved to the folder at its
                            // new parent path, or to ROOT_ID when there is none.
                            if (i.pid == i.id) {
                                val parentPath = FileUtils.getParentPath(temp)
                                infoList.getPathInfoFromVirtualPath(parentPath, true, true)
                                    ?.let {
                                        i.pid = it.id
                                    }?: let {
                                        i.pid = ROOT_ID
                                    }
                            }
                            hasConflict = true

                            XLog.dbg("### ${i.rcl}, ${i.del} , ${i.id}")

                            XLog.dbg(" part: ${parts.size}, ${i.vPath} #")
                        }
                    }
                }

                val dupleNames = ArrayList<String>()
                val dupleRelaNames = ArrayList<String>()

                var d = false

                val now = Utils.currentTime()
                // 7*24*60*60*1000 = 604,800,000 ms, which is seven days and still fits in an Int.
                val purgeAfterMs = 7*24*60*60*1000

                // 不存在的文件进行整理
                for (i in list) {

                    val relaPath = infoList.getVirtualPath(i)
                    val rPath = i.path
                    // Deleted entries whose lmf is more than seven days old have vPath, path,
                    // children, n and nn emptied, but the entry itself stays in infoList. An empty
                    // vPath marks an entry as already purged, so it is not cleared again.
                    if (i.del) {
                        if (i.vPath.length>0) {
                            if (now - i.lmf > purgeAfterMs) {
                                i.vPath = ""
                                i.path = ""
                                i.children.clear()
                                i.n = ""
                                i.nn = ""
                            }
                        }
                        continue
                    }

                    // Among remainder notes, a second entry with the same virtual path only gets
                    // lmf stamped and a conflict flag; neither copy is removed here.
                    if (!i.isDir) {
                        if (dupleRelaNames.contains(relaPath)) {
                            i.lmf = now
                            hasConflict = true
                        } else {
                            dupleRelaNames.add(relaPath)
                        }
                        continue
                    }

                    // A folder that is not rcl and shares its virtual path with an earlier one is
                    // marked del with an empty vPath, but only when no remainder entry names it as
                    // pid; folders with children in the remainder are kept.
                    if (!i.rcl) {
                        if (dupleNames.contains(relaPath)) {
                            d = false
                            for (t in list) {
                                if (t.pid==i.id) {
                                    d = true
                                    break
                                }
                            }
                            if (!d) {
                                hasConflict = true
                                i.vPath = ""
                                i.del = true
                                i.lmf = now
                            }
                        } else {
                            dupleNames.add(relaPath)
                        }
                    }
                }

                // updateDirs runs on every full check, while the file is written only if some step
                // above set hasConflict.
                infoList.updateDirs()
                XLog.dbg("checkInfoList: has conflict = $hasConflict")
                if (hasConflict) {
                    saveInFoToFile()
                }
            } else {

                // dir is non-null here. Files are looked up by virtual path with both flags false,
                // and unindexed ones are added with their note metadata and an app-relative path.
                noteFileList.addAll(NoteFileUtils.listNotesDeep(File(dir!!)))

                for (f in noteFileList) {
                    val info = infoList.getPathInfoFromVirtualPath(
                        f.absolutePath,
                        false,
                        false
                    )
                    if (info == null) {
                        val newInfo = createNewPathInfo(f.absolutePath, true)
                        newInfo?.let {
                            it.path = PanelManager.removeAppDir(f.absolutePath)
                        }
                    }
                }

                // Saves whenever the folder held any note files, even if all of them were already
                // indexed.
                if (noteFileList.isNotEmpty()) {
                    saveInFoToFile()
                }
            }
        }

        /**
         * With inBg true the check runs through Utils.runInNewThread and this returns at once;
         * pass false to wait for it, as listFilePaths does.
         */
        fun checkInfoList(inBg: Boolean = true, dir: String? = null) {

            if (inBg) {
                Utils.runInNewThread {
                    _checkInfoList(dir)
                }
            } else {
                _checkInfoList(dir)
            }
        }

        /**
         * Sets the entry's lUsn to -123 and saves; a null entry is ignored.
         */
        fun setCloudFile(pathInfo: PathInfo?) {
            pathInfo?: return
            pathInfo.lUsn = -123
            saveInFoToFile()
        }

        /**
         * Saves are merged. saveInfoLock goes to 1 when a write is queued, and later calls return
         * early until the queued task starts and resets it to 0. The task serializes infoList as
         * it is when the task runs, so edits made before then are included. It then copies the
         * main file to .tmp2, which is the last fallback initPathInfo reads.
         */
        fun saveInFoToFile() {
            val version = infoList.version
            // Runs on every call, before the merging gate, while holding the saveInfoList lock.
            synchronized_(saveInfoList) {
                FilePathInfoManager2SaveInfoToFile()
            }
            synchronized_(saveInfoLock) {
                if (saveInfoLock.get()>=1) {
                    return
                }
                saveInfoLock.set(1)
            }
            Utils.runInNewThread(500) {
                // Clearing the flag before writing means a save requested during serialization
                // queues one more write instead of being lost.
                saveInfoLock.set(0)
                val path = NOTE_DIR_PATH
                File(path).let {
                    if (!it.exists()) {
                        it.mkdirs()
                    }
                }

                val file2 = File("$PATH_INFO_FILE_PATH.tmp2")
                val file = File(PATH_INFO_FILE_PATH)

                val format = Json {
                    isLenient = true
                    ignoreUnknownKeys = true
                }
                val str = format.encodeToString(infoList)

                // The main file is written first and .tmp2 is then copied from it, so .tmp2 ends
                // up as a copy of what was just written.
                Utils.writeToFile(file.absolutePath,str)
                XLog.dbg("save path file: ${infoList.infos.size}, version: $version")

                FileUtils.copyFile(file, file2)
            }
        }

        /**
         * 0 means no write is queued and 1 means one is; in the code here only saveInFoToFile
         * reads or changes it.
         */
        var saveInfoLock = AtomicInteger(0)
        /**
         * Used here only as the lock object for the first block in saveInFoToFile.
         */
        var saveInfoList = InfoList()

        /**
         * Scans path recursively into new PathInfo entries without touching infoList. Paths
         * outside the app root or missing on disk give an empty list, and level limits depth: with
         * the default 30, each nested call gets one less until 0 stops the descent.
         */
        fun parseDirInfo(
            path: String,
            pid: String = "",
            includeThis: Boolean = true,
            level: Int = 30
        ) : ArrayList<PathInfo> {
            if (!path.startsWith(PanelManager.appRootDir)) {
                XLog.dbg("parseDirInfo not start with app root dir")
                return ArrayList<PathInfo>()
            }
            val file = File(path)
            if (!file.exists()) {
                XLog.dbg("parseDirInfo not exists")
                return ArrayList<PathInfo>()
            }
            val list = ArrayList<PathInfo>()
            // Folders whose names start with ".pdf" are skipped along with everything under them.
            if (file.isDirectory()) {
                if (file.name.startsWith(".pdf")) {
                    XLog.dbg("parseDirInfo is .pdf")
                    return list
                }
            }
            // The new entry takes pid as its parent, and also as oPid when pid is set; any entry
            // found directly under the recycle folder starts with rcl set.
            val pathInfo = PathInfo().apply {
                this.pid = pid
                n = file.name
                if (pid!="") {
                    oPid = pid
                }
                if (pid==RECYCLED_DIR_ID)
                    rcl = true
            }

            val relaPath = PanelManager.removeAppDir(file.absolutePath)

            parseCount++

            if (file.isDirectory() && !file.name.endsWith("__res__") && !file.name.startsWith(".")) {

                // Folders, other than "__res__" and dot-named ones, get the fixed ids for the note
                // root, recycle and backup folders, and otherwise an id from createId on the
                // app-relative path, with lmf taken from the folder's lastModified.
                if (path==PanelManager.noteFileDir) {
                    pathInfo.id = ROOT_ID
                } else if (path == PanelManager.RECYCLED_NOTE_DIR) {
                    pathInfo.id = RECYCLED_DIR_ID
                } else if (path==PanelManager.BACKUP_NOTE_DIR) {
                    pathInfo.id = BACKUP_DIR_ID
                } else {
                    pathInfo.apply {
                        lmf = file.lastModified()
                        createId(
                            false, relaPath,
                            !file.exists()
                        )
                    }
                }
                pathInfo.apply {
                    this.path = relaPath
                    vPath = relaPath
                    XLog.dbg("parse dir: $parseCount, $relaPath")
                }

                // The cover defaults to ic_folder_cover0, which is stored as an empty cv below. An
                // unreadable cover.json is ignored through runCatching.
                var cover = ""
                var color = 0
                val coverInfoFile = File("$path/cover.json")
                if (!coverInfoFile.exists()) {
                    cover = "ic_folder_cover0"
                } else {
                    val str = Utils.readFromFile(coverInfoFile.absolutePath)
                    val format = Json {
                        isLenient = true
                        ignoreUnknownKeys = true
                    }
                    runCatching { format.decodeFromString(NoteCover.serializer(), str) }.getOrNull()?.let {
                        cover = it.cover
                        color = it.color
                        // When decodeCover yields a String that names a file inside the folder,
                        // that file is copied into USED_COVER_DIR_PATH under a name from
                        // Utils.getUUID(12) plus ".png", and the cover becomes that name; if the
                        // target already exists, the copy and the renaming are both skipped.
                        NoteCover.decodeCover(cover).let { obj ->
                            XLog.dbg("parseDirInfo: decodeCover = $obj")
                            if (obj !is Int) {
                                if (obj is String) {
                                    if (File("$path/$obj").exists()) {
                                        val name = "${Utils.getUUID(12)}.png"
                                        val file2 = File("$USED_COVER_DIR_PATH/$name")
                                        if (!file2.exists()) {
                                            FileUtils.checkAndCreateParent(file2)
                                            FileUtils.copyFile(File("$path/$obj"), file2)

                                            cover = name
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

                pathInfo.cv = if (cover.equals("ic_folder_cover0")) { "" } else cover
                pathInfo.cc = color
                pathInfo.chp = 1
                // includeThis is passed to every recursive call, so with false no folder entries
                // are returned at any depth, only notes.
                if (includeThis) {
                    list.add(pathInfo)
                }
                // The scan leaves children empty; folders and notes are linked only through the
                // pid each child receives.
                pathInfo.children.clear()

                if (level>0) {
                    NoteFileUtils.listNoteFiles(file.absolutePath)?.let {
                        for (i in it) {
                            // The folder's own path is filtered out of its listing so it does not
                            // recurse into itself; each child gets this folder's id as pid and one
                            // less level.
                            if (File(i).absolutePath!=path) {
                                val items =
                                    parseDirInfo(i, pathInfo.id, includeThis, level - 1)
                                list.addAll(items)
                            }
                        }
                    }
                }

            } else if (PanelManager.isNotePath(path)) {
                // Note files are indexed only when their metadata can be read; other notes are
                // left out of the result.
                val noteInfo = NoteFileUtils.getNoteInfo(path)
                noteInfo?.let {
                    val relaPath = PanelManager.removeAppDir(file.absolutePath)
                    pathInfo.apply {
                        createId(true, relaPath)
                        usn = it.usn
                        nn = it.name
                        lUsn = it.lastSyncUSN
                        chp = 1
                        this.path = relaPath
                        vPath = relaPath
                        favor = it.favor
                    }
                    list.add(pathInfo)
                }
            }
            return list
        }

        fun getRealFilePath(pathInfo: PathInfo) : String {
            return infoList.getRealFilePath(pathInfo)
        }

        fun getPathInfoFromId(id: String) :PathInfo? {
            return infoList.getPathInfoFromId(id)
        }

        /**
         * A null path gives null rather than failing, and the lookup goes through currentInfoList,
         * so it follows any reload.
         */
        fun getFileInfoFromPath(path: String?)  : PathInfo? {
            var temp : PathInfo? = null
            path?.let {
                temp = currentInfoList.getPathInfoFromPath(it)
            }
            return temp
        }

        /**
         * inRecycled chooses PathLocation.recycle and otherwise PathLocation.note, so a note in
         * the other area is not found.
         */
        fun getFileInfoFromPath(path: String?, inRecycled: Boolean) : PathInfo?  {
            var temp : PathInfo? = null
            path?.let {
                temp = currentInfoList.getPathInfoFromPath(it, if (inRecycled) {
                    PathLocation.recycle
                } else {
                    PathLocation.note
                })
            }
            return temp
        }

        fun getNoteInfo(pathInfo: PathInfo?) : NoteInfo? {

            pathInfo?.let {
                return currentInfoList.getNoteInfo(it)
            }

            return null
        }

        /**
         * With allNote, an indexed path gives the parent of its virtual path and an unindexed one
         * gives the filesystem parent. Otherwise the parent folder itself is looked up across all
         * locations and its virtual path returned, falling back to the filesystem parent.
         */
        fun getParent(path: String, allNote: Boolean = true) : String? {
            var parent: String? = null
            if (allNote) {
                parent = getFileInfoFromPath(path)?.let {
                    FileUtils.getParentPath(infoList.getVirtualPath(it))
                }?: let {
                    File(path).parent
                }
            } else {
                parent = currentInfoList.getPathInfoFromPath(
                    FileUtils.getParentPath(
                        path
                    ),
                    PathLocation.all,
                    true
                ).let {
                    if (it==null) {
                        File(path).parent
                    } else {
                        infoList.getVirtualPath(it)
                    }
                }
            }

            return parent
        }

        fun listFiles(dir: String) : ArrayList<PathInfo> {
            return infoList.listFiles(dir)
        }

        fun getRootPathInfo() : PathInfo? {
            return getPathInfoFromId(ROOT_ID)
        }

        fun getChildrenNotDel(pathInfo: PathInfo?) : ArrayList<PathInfo> {
            return infoList.listFilesByPathInfo(pathInfo)
        }

        /**
         * With checkInfo true, the folder is first reconciled on the calling thread, so new files
         * show up in the result. The listing is then filtered by cloudFilter and mapped to real
         * file paths.
         */
        fun listFilePaths(dir: String, checkInfo: Boolean = false) : ArrayList<String> {
            if (checkInfo) {
                checkInfoList(false, dir)
            }
            val list = ArrayList<String>()
            infoList.listFiles(dir).getSubList {
                when(cloudFilter) {
                    CloudFilter.CLOUD_COMPLETE -> it.isNoteCloudCompleted()
                    CloudFilter.CLOUD_NEW -> it.isNoteCloudUpdate()
                    // Upload-failed matches ids in uploadErrorList, which counts as empty while it
                    // is null; CLOUD_OTHER takes notes that are neither cached or selected, nor
                    // cloud-updated, nor cloud-completed.
                    CloudFilter.CLOUD_UPLOAD_FAILED -> {
                        it.id in uploadErrorList?.errorList?: ArrayList()
                    }
                    CloudFilter.CLOUD_OTHER -> {
                        !it.isNoteCacheOrSelected() && !it.isNoteCloudUpdate() && !it.isNoteCloudCompleted()
                    }
                    else -> true
                }
            }.forEach {
                list.add(infoList.getRealFilePath(it))
            }

            return list
        }

        /**
         * For each note with readable metadata, adds the size of its resource folder and of its
         * file, and recurses into subfolders by real path; notes without metadata add nothing.
         */
        fun getTotalSizeOfNoteDir(dir: String) : Long {
            var size : Long = 0
            listFiles(dir).forEach {
                if (it.isDir) {
                    size += getTotalSizeOfNoteDir(infoList.getRealFilePath(it))
                } else {
                    val noteInfo = getNoteInfo(it)
                    if (noteInfo!=null) {
                        size += FileUtils.getTotalSizeOfFilesInDir(File(noteInfo.resWithDir))
                        size += File(infoList.getRealFilePath(it)).length()
                    }
                }
            }
            return size
        }

        /**
         * Gives the same kind of total as getTotalSizeOfNoteDir, but walks children from the index
         * through getChildrenNotDel instead of listing by path.
         */
        fun getTotalSizeOfNoteDirByPathInfo(pathInfo: PathInfo) : Long {
            var size : Long = 0
            getChildrenNotDel(pathInfo).forEach {
                if (it.isDir) {
                    size += getTotalSizeOfNoteDirByPathInfo(it)
                } else {
                    val noteInfo = getNoteInfo(it)
                    if (noteInfo!=null) {
                        size += FileUtils.getTotalSizeOfFilesInDir(File(noteInfo.resWithDir))
                        size += File(infoList.getRealFilePath(it)).length()
                    }
                }
            }
            return size
        }

        fun listFavor() : ArrayList<PathInfo> {
            return infoList.listFavor()
        }

        fun listRecycled() : ArrayList<PathInfo> {
            return infoList.listRecycled()
        }

        fun listBackup() : ArrayList<PathInfo> {
            return ArrayList<PathInfo>()
        }

        /**
         * Any non-null result from isExist counts as existing.
         */
        fun isExists(path: String) : Boolean {
            return currentInfoList.isExist(path)?.run {
                true
            }?:false
        }

        fun isChildOf(child: PathInfo, parent: PathInfo) : Boolean {
            return currentInfoList.isChildOf(child, parent)
        }

        /**
         * The trailing "/" keeps siblings with a shared prefix out: for a dir vPath of "note/a",
         * "note/a/x" matches and "note/ab/x" does not. Recycled and deleted descendants are left
         * out.
         */
        fun listChildrenDeep(dir: PathInfo) : ArrayList<PathInfo> {
            return currentInfoList.infos.getSubList {
                !it.isRecycled && !it.isDeleted && it.vPath.startsWith("${PanelManager.removeAppDir(dir.vPath)}/")
            }
        }

        /**
         * Indexes vPath as a new entry after first indexing any missing ancestor folders. Returns
         * null for paths outside PanelManager.NOTE_DIR, when no parent can be found, or when
         * addInfo rejects the entry. Each created entry triggers a save, so building a chain
         * queues saves that the gate in saveInFoToFile merges.
         */
        fun createNewPathInfo(vPath: String, withName: Boolean = false) : PathInfo? {

            infoList.dbg("createNewPathInfo: $vPath")
            val path = FileUtils.removeLastSeparator(FileUtils.removeDoubleSeparator(vPath))
            if (!path.startsWith(PanelManager.NOTE_DIR)) {
                return null
            }
            val file = File(path)

            val isNote = PanelManager.isNotePath(path)
            val item = PathInfo()
            val relaPath = PanelManager.removeAppDir(path)
            item.createId(isNote, relaPath)

            var pathInfo: PathInfo? = null

            file.parent?.let {
                var parent: String = it
                // Walks up from the direct parent, creating an entry for each unindexed ancestor
                // until an indexed one or an empty parent path is reached; each recursive call
                // also handles its own ancestors.
                while (getFileInfoFromPath(parent,false)==null) {
                    createNewPathInfo(parent)?.let { created ->
                        if (File(parent).exists()) {
                            created.createId(false, PanelManager.removeAppDir(parent), false)
                        }
                    }

                    parent = File(parent).parent.ifEmpty { null } ?: break
                }
                pathInfo= getFileInfoFromPath(it,false)
            }

            // When the parent still has no entry, the path prefix decides. Recycle and backup
            // paths use their fixed folders, built as detached PathInfo objects when infoList
            // lacks them, and note paths use the root; any other path returns null.
            if (pathInfo == null) {
                if (path.startsWith(PanelManager.RECYCLED_NOTE_DIR)) {
                    pathInfo = infoList.getPathInfoFromId(RECYCLED_DIR_ID)
                    if (pathInfo==null) {
                        pathInfo = PathInfo().apply {
                            id = RECYCLED_DIR_ID
                        }
                    }
                } else if (path.startsWith(PanelManager.BACKUP_NOTE_DIR)) {
                    pathInfo = infoList.getPathInfoFromId(BACKUP_DIR_ID)
                    if (pathInfo==null) {
                        pathInfo = PathInfo().apply {
                            id = BACKUP_DIR_ID
                        }
                    }
                } else if (path.startsWith(PanelManager.noteFileDir)) {
                    pathInfo = infoList.getPathInfoFromId(ROOT_ID)
                }
            }
            pathInfo?:return null

            item.n = File(path).name
            // A note's path is "note/" plus its file name whatever its folder depth, and a
            // folder's path is plain "note"; the folder structure is held in vPath and pid.
            item.path = "note/${item.n}"
            item.pid = pathInfo!!.id
            item.vPath  = PanelManager.removeAppDir(path)
            if (!isNote) {
                item.path = "note"
            }

            if (withName) {
                NoteFileUtils.getNoteInfo(path)?.let {
                    item.apply {
                        nn = it.name
                        lUsn = it.lastSyncUSN
                        usn = it.usn
                        favor = it.favor
                    }
                }
            }
            item.lmf = Utils.currentTime()

            // On success the new entry is saved; if addInfo returns false the entry is discarded
            // and the caller gets null.
            infoList.addInfo(item, true).let {
                if (it) {
                    saveInFoToFile()
                } else {
                    return null
                }
            }
            return item
        }

        /**
         * Renames an entry, rewrites the vPath of its live descendants, and returns source itself.
         */
        fun renameNoteDirByPathInfo(source: PathInfo, toPath: String) : PathInfo {
            val info: PathInfo = source

            val now = Utils.currentTime()

            // Both prefixes end in "/", so only true descendants change: renaming "note/a" to
            // "note/b" turns "note/a/x" into "note/b/x" and leaves "note/ab" alone. Recycled and
            // deleted descendants keep their old vPath because listChildrenDeep leaves them out.
            val prefix = FileUtils.removeDoubleSeparator("${PanelManager.removeAppDir(source.vPath)}/")
            val newPrefix= FileUtils.removeDoubleSeparator("${PanelManager.removeAppDir(toPath)}/")

            infoList.dbg("renameNoteDirByPathInfo: prefix = $prefix, toPrefix = $newPrefix, ${source.isDir}")
            if (source.isDir) {
                val list = listChildrenDeep(source)
                XLog.dbg("renameNoteDirByPathInfo: list = ${list.size}")
                list.forEach {
                    it.apply {
                        vPath = if (vPath.startsWith(prefix)) newPrefix + vPath.substring(prefix.length) else vPath
                        lmf = now
                    }
                }
            }

            source.apply {
                lmf = now
                n = File(toPath).name
                // The new vPath is the app-relative parent of toPath joined with its last segment,
                // so toPath must be the full target path, not a bare name.
                vPath  = "${PanelManager.removeAppDir(FileUtils.getParentPath(toPath))}/${n}"
            }

            saveInFoToFile()

            infoList.dbg("renameNoteDir: source = $source, toPath = $toPath, $info")

            return info
        }

        /**
         * Changes only nn and lmf; nothing happens for an unindexed path.
         */
        fun updateNoteNameUsn(path: String, name: String) {
            getFileInfoFromPath(path)?.let {
                it.apply {
                    nn = name
                    lmf = Utils.currentTime()
                }
                saveInFoToFile()
            }
        }

        /**
         * Deletes in two stages. An entry that is not yet rcl is marked rcl, stamped and announced
         * through onRecycledUpdated; one that is already rcl is removed from the index. Returns
         * false only when the path has no entry in location or the removal took nothing out.
         */
        fun deleteNote(path: String, location: PathLocation) : Boolean {
            infoList.dbg("deleteNote: $path, $location")
            infoList.getPathInfoFromPath(path, location, false).let {
                when(it) {
                    null -> return false
                    else -> {
                        XLog.dbg("delete rcl: ${it.rcl}, ${it.id}")
                        if (it.rcl) {
                            val result = currentInfoList.removeInfo(it).size > 0
                            if (result) {
                                if (!inBackup) {
                                    saveInFoToFile()
                                }
                            }
                            return result
                        } else {
                            it.apply {
                                rcl = true
                                lmf = Utils.currentTime()
                            }
                            // The internal listener reacts by adding the entry to recycleDirs,
                            // provided initPathInfo has registered it and the entry reports
                            // isRecycled.
                            onRecycledUpdated(it)
                            saveInFoToFile()
                        }
                        return true
                    }
                }
            }
        }

        /**
         * The same two-stage delete as deleteNote for an entry already in hand, except that the
         * first stage also resets lUsn to 0.
         */
        fun deleteNoteByPathInfo(info: PathInfo) : Boolean {
            infoList.dbg("deleteNote: vPath = ${info.vPath}")
            XLog.dbg("delete rcl: ${info.rcl}, ${info.id}")
            if (info.rcl) {
                val result = currentInfoList.removeInfo(info).size > 0
                if (result) {
                    if (!inBackup) {
                        saveInFoToFile()
                    }
                }
                return result
            } else {
                info.apply {
                    rcl = true
                    lmf = Utils.currentTime()
                    lUsn = 0
                }
                onRecycledUpdated(info)
                saveInFoToFile()
            }
            return true
        }

        /**
         * Removal is left to InfoList.removeRecycled, and the index is saved even if nothing was
         * recycled.
         */
        fun clearRecycled() {
            infoList.removeRecycled()
            saveInFoToFile()
        }

        /**
         * Moves a recycled entry back out and returns the parent entry it landed in, not the
         * restored entry; null means no parent could be found or made, or the move failed.
         */
        fun restoreNoteByPathInfo(pathInfo: PathInfo, newName: String) :PathInfo? {
            var result : PathInfo? = null
            XLog.dbg("restoreNote path:" + pathInfo.vPath)
            if (pathInfo.isDir) {
                var parent: PathInfo? = getPathInfoFromId(pathInfo.pid)
                val p = PanelManager.addAppDir(pathInfo.vPath)
                // A folder sitting directly in the recycle folder goes back to the note root, and
                // one nested deeper goes back to its own parent path; either target is indexed
                // first when it has no entry.
                val parentPath = File(p).parent?.run {
                    if (this==PanelManager.RECYCLED_NOTE_DIR) null else this
                }?:FileUtils.removeLastSeparator(PanelManager.noteFileDir)

                if (parentPath==null) {
                    return null
                }

                if (!isExists(parentPath)) {
                    parent = createNewPathInfo(parentPath)
                }

                var target = p
                // A non-empty newName replaces the last segment, so ".../old" with "new" becomes
                // ".../new", and both n and vPath change before the move. The move merges only
                // when no new name is given.
                if (newName!="") {
                    pathInfo.n = newName
                    target = p.substring(0, p.length - File(p).name.length) + newName
                    pathInfo.vPath = PanelManager.removeAppDir(target)
                }

                var result2 : PathInfo
                parent.let {
                    it?: return null

                    moveNoteFileByPathInfo(pathInfo, it, newName == "")?.let {
                        it
                    }?:return null
                }.apply {
                    result2 = this
                    rcl = false
                    del = false
                    lmf = Utils.currentTime()
                }
                saveInFoToFile()
                return parent
            } else {
                // A note goes back to the originalPath in its metadata, or to its own virtual path
                // when that is empty. A path outside noteFileDir is swapped for a placeholder file
                // in noteFileDir, so only its parent, the note root, is used. Nothing happens when
                // the note's metadata cannot be read.
                getNoteInfo(pathInfo)?.let {
                    var parent = it.originalPath
                    if (parent.length==0) {
                        parent = infoList.getVirtualPath(pathInfo)
                    }
                    if (!parent.startsWith(PanelManager.noteFileDir))
                        parent = PanelManager.noteFileDir+"/"+"tmp.md"
                    File(parent).parent?.let {
                        val parentPath = it
                        var parentInfo : PathInfo? = getPathInfoFromId(pathInfo.pid)
                        XLog.dbg("restoreNote: parentInfo = $parentInfo")
                        XLog.dbg("restoreNote: parent = $parentPath")
                        XLog.dbg("isExists: ${isExists(parentPath)}")
                        // parentInfo comes from pid unless the target parent path has no entry, in
                        // which case one is created for that path.
                        if (!isExists(parentPath)) {
                            parentInfo = createNewPathInfo(parentPath)
                        }
                        if (parentInfo == null) {
                            XLog.dbg("restoreNoteByPathInfo: parentInfo = null")
                            return null
                        }
                        val info = moveNoteFileByPathInfo(pathInfo, parentInfo)
                        if (info == null) {
                            XLog.dbg("restoreNoteByPathInfo: info = null")
                            return null
                        }
                        info.apply {
                            rcl = false
                            lmf = Utils.currentTime()
                        }
                        saveInFoToFile()
                        result = parentInfo
                    }
                }
            }
            return result
        }

        /**
         * Moves an entry under the folder indexed at toDir and returns the moved entry, or null
         * when toDir has no entry or InfoList.moveInfo refuses.
         */
        fun moveNoteFile(sourcePath: String,
                         toDir: String,
                         merger: Boolean = false
        ) : PathInfo? {
            XLog.dbg("moveNoteFile: source = $sourcePath, toDir = $toDir")
            val sourceInfo = getFileInfoFromPath(sourcePath)
            val toDirInfo = infoList.getPathInfoFromVirtualPath(toDir, false, false)
            if (toDirInfo == null) {
                XLog.dbg("moveNoteFile: toDirInfo = null")
                return null
            }

            // An unindexed source is moved on disk by NoteFileUtils and its destination is
            // indexed; this path returns the destination folder's entry even when the disk move
            // failed.
            if (sourceInfo==null) {
                XLog.dbg("moveNoteFile: sourceInfo = null")
                val dest = NoteFileUtils.moveNoteFile(null, sourcePath, toDir)
                if (dest != null) {
                    val dInfo = createNewPathInfo(dest)
                    if (dInfo!=null) {
                        if (PanelManager.inBackup(sourcePath)) {
                            dInfo.path = dInfo.vPath
                        }
                    }
                } else {
                    XLog.error("moveNoteFile.moveNoteFile error")
                }
                return toDirInfo
            }

            return if (infoList.moveInfo(sourceInfo,toDirInfo, merger)) {
                sourceInfo.lmf = Utils.currentTime()
                sourceInfo.vPath = PanelManager.removeAppDir( "$toDir/${sourceInfo.n}")
                // Notes coming from backup are reset: del is cleared, lUsn is zeroed, path is set
                // to vPath, and the cloud usn in the note file's own metadata is reset and written
                // back.
                if (PanelManager.inBackup(sourcePath)) {
                    sourceInfo.del = false
                    sourceInfo.lUsn = 0
                    infoList.dbg("in backup: ${sourceInfo.vPath}")
                    sourceInfo.path = sourceInfo.vPath
                    val realPath = infoList.getRealFilePath(sourceInfo)
                    NoteFileUtils.getNoteInfo(realPath)?.let {
                        it.resetCloudUsn()
                        infoList.dbg("backup note real path: $realPath")
                        NoteFileUtils.updateNoteInfo(it, realPath, null)
                    }
                }
                XLog.dbg(": moveNoteFile : ${sourceInfo.vPath}")
                // Applies only when the source path still exists and lies in the recycle area:
                // folders get oPid ROOT_ID and notes get an empty oPid.
                if (File(sourcePath).exists()) {
                    if (PanelManager.inRecycled(sourcePath)) {
                        if (File(sourcePath).isDirectory()) {
                            sourceInfo.oPid = ROOT_ID
                        } else {
                            if (PanelManager.isNotePath(sourcePath)) {
                                sourceInfo.oPid = ""
                            }
                        }
                    }
                }

                saveInFoToFile()
                sourceInfo
            } else {
                // A failed move still clears del on the source entry.
                sourceInfo.del = false
                null
            }
        }


        /**
         * An index-only move: it relies on InfoList.moveInfo to update the entry, saves on
         * success, and clears del on failure.
         */
        fun moveNoteFileByPathInfo(sourceInfo: PathInfo,
                         toDirInfo: PathInfo,
                                   merger: Boolean = false
        ) : PathInfo? {
            XLog.dbg("moveNoteFile: source = ${sourceInfo.n}, to = ${toDirInfo.n}")
            if (infoList.moveInfo(sourceInfo,toDirInfo, merger)) {
                XLog.dbg("moveNoteFileByPathInfo: sourceInfo.vPath = ${sourceInfo.vPath}")
                saveInFoToFile()
                return sourceInfo
            } else {
                sourceInfo.del = false
            }
            return null
        }

        fun moveNode(path: String, fromPos: Int, toPos: Int) {
            infoList.moveNode(path, fromPos, toPos)
            saveInFoToFile()
        }

        /**
         * A null source only indexes destPath. Otherwise the copy gets del and rcl cleared and
         * both usn and lUsn zeroed, and the index is saved even when copyInfo returns null.
         */
        fun copyNote(source:  PathInfo?, destPath: String) : PathInfo? {

            if (source==null) {
                return createNewPathInfo(destPath)
            }

            val targetInfo = currentInfoList.copyInfo(source, destPath)
            targetInfo?.apply {

                del = false
                rcl = false
                usn = 0
                lUsn = 0
            }

            saveInFoToFile()

            return targetInfo
        }

        /**
         * Returns live note and folder entries that are not hidden and have no recycled or deleted
         * ancestor.
         */
        fun listAllNoteFiles() : List<PathInfo> {
            val list = ArrayList(infoList.listAllNoteFiles())
            val result = ArrayList<PathInfo>()
            val recycledDirs = ArrayList<PathInfo>()

            for (pathInfo in list) {

                if (hideList.contains(pathInfo.id)) {
                    continue
                }

                // Recycled or deleted entries are left out, folders and notes alike.
                if (pathInfo.isDir) {
                    if (pathInfo.isRecycled || pathInfo.isDeleted) {
                        recycledDirs.add(pathInfo)
                        continue
                    }
                }

                if (pathInfo.isRecycled || pathInfo.isDeleted) {
                    continue
                }
                
                //确定父文件
                var parent = getPathInfoFromId(pathInfo.pid)
                // The climb stops at ROOT_ID, at a missing parent, or after 101 steps, so a cycle
                // in the pid chain cannot loop forever; an entry whose climb ends at the step cap
                // or at a missing parent is still included.
                var deleted = false
                var count = 0
                while (parent!= null && parent.id!= ROOT_ID) {
                    if (parent.isRecycled || parent.isDeleted) {
                        deleted = true
                        break
                    }
                    parent = getPathInfoFromId(parent.pid)
                    count++
                    if (count> 100) {
                        break
                    }
                }

                if (!deleted) {
                    result.add(pathInfo)
                }
            }

            return result
        }

    }
}
