/*
 * Keeps the index of note and folder entries (PathInfo) that is serialized to disk, and answers
 * lookups, listings, moves, copies, deletions and merges on it. Entries form a tree through pid
 * links to a parent id, with the special ids folder_root, folder_recycled and folder_backup, and a
 * folder's children list holds its display order, which the listing methods repair. Recycled (rcl)
 * and deleted (del) are flags rather than removals, so entries stay in infos and most readers
 * filter them and walk the parent chain through inRecycle. Most iterations run over a copy of
 * infos, while sortList and addInfo lock infos itself. FilePathInfoManager2 supplies lazy
 * initialization, path lookups and persistence.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.core.NetSyncManager
import com.britefen.note.paint.core.NoteNetManager
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.net.NetItem
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized2
import com.britefen.note.paint.utils.synchronized_
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Copies the receiver before iterating, so the predicate runs over a snapshot of the list; the
 * result keeps source order and may be empty.
 */
inline fun <T> ArrayList<T>.getSubList(predicate: (T) -> Boolean): ArrayList<T> {
    val subList = arrayListOf<T>()
    for (i in ArrayList<T>(this)) {
        if (predicate(i))
            subList.add(i)
    }
    return subList
}

/**
 * Converts a server item into a PathInfo. When FilePathInfoManager2 already knows the local path,
 * the existing id and pid are reused so the same note keeps its identity; otherwise a new id is
 * created. Both path and vPath become note/ plus the item path, with doubled separators collapsed.
 */
fun NetItem.toFileInfo(): PathInfo {
    val info = PathInfo()
    val path = PanelManager.addNoteDir(this.path)
    val oldInfo = FilePathInfoManager2.getFileInfoFromPath(path)
    if (oldInfo == null) {
        info.createId(PanelManager.isNotePath(path), PanelManager.removeAppDir(path), false)
    } else {
        info.id = oldInfo.id
        info.pid = oldInfo.pid
    }

    info.n = File(path).name
    info.path = FileUtils.removeDoubleSeparator("note/" + this.path)
    info.vPath = FileUtils.removeDoubleSeparator("note/" + this.path)
    return info
}

@Serializable
class InfoList(
){
    /**
     * Holds every entry, including recycled and deleted ones; addInfo inserts new entries at index
     * 1, and sortList moves recycled and deleted entries to the end.
     */
    val infos = ArrayList<PathInfo>()
    /**
     * The two listing methods clear this before calling FilePathInfoManager2.initPathInfo on an
     * empty list, so that lazy build is tried once unless the flag is set again.
     */
    var checkEmpty = true
    val debug = true
    /**
     * Set at the end of every sortList call, including skipped ones, so the throttle window
     * restarts on each call.
     */
    var sortedTime = 0L
    var device = Utils.getDeviceId()
    /**
     * Set from FilePathInfoManager2.currentVersion just before SaveInfoToFileAction serializes the
     * saved list.
     */
    var version = 0
    var lastUpdateTime: Long = 0L
    fun dbg(msg: String) {
        if (debug) {
            XLog.dbg("InfoList", msg)
        }
    }

    fun updateLastUpdateTime() {
        lastUpdateTime = Utils.currentTime()
    }

    /**
     * Returns the live (not rcl, not del) direct children of the non-recycle folder at path, in
     * the folder's stored order, and rewrites that folder's children list to match. Stored ids
     * come first in stored order, skipping duplicates, the folder's own id and ids that are no
     * longer live; the remaining live children follow in infos order. Example: children [c, a, x]
     * with live children a, b and c gives [c, a, b], and children becomes [c, a, b]. An unknown
     * folder logs an error and yields an empty list.
     */
    fun listFiles(path: String): ArrayList<PathInfo> {
        val dir = FileUtils.removeLastSeparator(path)
        val list = ArrayList<PathInfo>()
        if (checkEmpty && infos.isEmpty()) {
            checkEmpty = false
            FilePathInfoManager2.initPathInfo()
        }
        val info = getPathInfoFromPath(dir, PathLocation.note, false)
        if (info == null) {
            XLog.error("listFile error, info == null: $dir")

            getPathInfoFromId("folder_root")?.let {
                dbg("root: ${getVirtualPath(it)}")
            }
            return list
        }
        val infos = ArrayList(this.infos)
        list.addAll(infos.getSubList { (it.pid == info.id && !it.rcl && !it.del) })
        val orderList = ArrayList<PathInfo>()
        list.size
        var sortCount = 0
        // 排序
        val ids = ArrayList<String>()
        info.children.forEach {
            if (ids.contains(it)) {
                return@forEach
            }
            if (it == info.id) {
                return@forEach
            }
            // Matching runs against the already filtered live list, so ids of recycled, deleted or
            // moved entries drop out of the order.
            val pathInfo = list.firstOrNull { fileInfo -> fileInfo.id == it && !fileInfo.rcl && !fileInfo.del }
            if (pathInfo != null) {
                ids.add(pathInfo.id)
                orderList.add(pathInfo)
            }
        }
        list.removeAll(orderList)
        var changed = false
        // Any live child that is missing from the stored order marks the list as changed.
        list.forEach {
            changed = true
            if (ids.contains(it.id)) {
                return@forEach
            }
            ids.add(it.id)
            orderList.add(it)
        }
        // A size mismatch also catches ids that were dropped from children because they are no
        // longer live.
        if (info.children.size != orderList.size) {
            changed = true
        }
        if (changed) {
            info.children.clear()
            info.children.addAll(ids)
            info.lmf = Utils.currentTime()
        }
        return orderList
    }

    /**
     * Uses the same ordering and children repair as listFiles, but takes the folder directly
     * instead of resolving it from a path; a null folder gives an empty list.
     */
    fun listFilesByPathInfo(info: PathInfo?): ArrayList<PathInfo> {
        val list = ArrayList<PathInfo>()
        if (checkEmpty && infos.isEmpty()) {
            checkEmpty = false
            FilePathInfoManager2.initPathInfo()
        }
        if (info == null) {
            XLog.error("listFilesByPathInfo error, info == null")

            return list
        }
        val infos = ArrayList(this.infos)
        list.addAll(infos.getSubList { (!it.del && !it.rcl && it.pid == info.id) })
        dbg("after getSub: list.size = ${list.size} @ ${info.id}")
        dbg("list: $list")
        dbg("info.children: ${info.children}")
        val orderList = ArrayList<PathInfo>()
        dbg("info.children[${info.children.size}]: ${info.children}")
        list.size
        var sortCount = 0
        // 排序
        val ids = ArrayList<String>()
        info.children.forEach {
            if (ids.contains(it)) {
                return@forEach
            }
            if (it == info.id) {
                return@forEach
            }
            val pathInfo =
                list.firstOrNull { pathInfo ->pathInfo.id == it && !pathInfo.rcl && !pathInfo.del }
            if (pathInfo != null) {
                ids.add(pathInfo.id)
                orderList.add(pathInfo)
            }
        }
        dbg("orderList: $orderList")
        list.removeAll(orderList)
        dbg("list: ${list.size}")
        var changed = false
        list.forEach {
            changed = true
            if (ids.contains(it.id)) {
                return@forEach
            }
            ids.add(it.id)
            orderList.add(it)
        }
        if (info.children.size != orderList.size) {
            changed = true
        }
        if (changed) {
            info.children.clear()
            info.children.addAll(ids)
            info.lmf = Utils.currentTime()
        }
        dbg("after: $orderList")
        dbg("after order: orderList.size = ${orderList.size}")
        return orderList
    }

    /**
     * Returns favourites that are live and have no recycled ancestor; inRecycle walks the parent
     * chain for each candidate.
     */
    fun listFavor(): ArrayList<PathInfo> {
        return infos.getSubList{ (it.favor && !it.del && !it.rcl && !inRecycle(it)) }
    }

    /**
     * Returns the entries shown in the recycle bin: not deleted, and either flagged rcl or
     * parented directly to folder_recycled. A folder qualifies as it is; a note qualifies only
     * when the folder named by replacing the note suffix with __res__ in its real path exists.
     */
    fun listRecycled(): ArrayList<PathInfo> {
        return ArrayList(infos).getSubList { (!it.del && isShowInRecycle(it) && (it.isDir || File(FilePathInfoManager2.getRealFilePath(it).replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__")).exists())) }
    }

    fun listBackup(): ArrayList<PathInfo> {
        return ArrayList(infos).getSubList { (!it.del && isBackup(it)) }
    }

    /**
     * Cache of folder entries that getParentInfo consults first; updateDirs rebuilds it, cache
     * misses extend it, and it is not serialized.
     */
    @Transient
    private var dirs = ArrayList<PathInfo>()
    /**
     * Replaces the cache with a snapshot of all isDir entries while holding the cache's lock.
     */
    fun updateDirs() {
        val list = ArrayList(infos).getSubList { it.isDir }
        dirs.synchronized_ {
            this.dirs.clear()
            this.dirs.addAll(list)
        }
    }

    /**
     * Under the infos lock, moves recycled entries and then deleted entries to the end of infos,
     * keeping the relative order inside each group, so live entries lead the list. Skipped when
     * less than Utils.timeToMillis(5, 0, 0) has passed since sortedTime.
     */
    fun sortList() {
        infos.synchronized_ {
            val startTime = Utils.currentTime()
            if (Utils.currentTime() - sortedTime < Utils.timeToMillis(5, 0, 0)) {
                return@synchronized_
            }
            val old = ArrayList(infos)
            val recycled = ArrayList<PathInfo>()
            val deletes = ArrayList<PathInfo>()
            // isRecycled is tested first, so an entry that is both recycled and deleted lands in
            // the recycled group; recycled folders are also appended to recycleDirs.
            old.forEach {
                if (it.isRecycled) {
                    recycled.add(it)
                    if (it.isDir) {
                        recycleDirs.add(it)
                    }
                } else if (it.isDeleted) {
                    deletes.add(it)
                }
            }
            infos.removeAll(recycled)
            infos.removeAll(deletes)
            infos.addAll(recycled)
            infos.addAll(deletes)
            dbg("end sort: ${infos.size} @ ${Utils.currentTime() - startTime}")
        }
        sortedTime = Utils.currentTime()
    }

    /**
     * Recycled folders gathered by sortList; not serialized.
     */
    @Transient
    val recycleDirs = mutableListOf<PathInfo>()
    /**
     * Tells whether the entry or any ancestor below folder_root is recycled. The entry's own
     * isDeleted gives false at once. A deleted ancestor marks this entry del = true and gives
     * false. The walk also ends with false on a repeated ancestor, a self-parented folder, a
     * missing parent, or after 31 ancestors, so a broken pid chain cannot loop forever.
     */
    fun inRecycle(pathInfo: PathInfo): Boolean {
        if (pathInfo.isRecycled) {
            return true
        } else if (pathInfo.isDeleted) {
            return false
        }
        var i = 0
        val parents = ArrayList<PathInfo>()
        var cur: PathInfo? = pathInfo
        var parent: PathInfo? = getParentInfo(pathInfo)
        // Walk up the parents; a parent seen twice means a cycle
        while (parent != null && parent.id != "folder_root") {
            if (parent.isRecycled) {
                return true
            } else if (parent.isDeleted) {
                // Side effect: the entry inherits deletion from its deleted ancestor.
                pathInfo.del = true
                return false
            } else if (parents.contains(parent)) {
                return false
            }
            parents.add(parent)
            cur = parent
            parent = getParentInfo(parent)
            if (parent == cur) {
                return false
            }
            i++
            if (i > 30) {
                XLog.dbg("inRecycle: count > 30: ${parent?.id}, ${pathInfo.vPath}, ${parent?.pid}")
                break
            }
        }
        return false
    }

    /**
     * Finds the first entry whose real relative path (from getRealFileRelativePath, which may set
     * chp) equals p with the app directory removed. del entries are skipped unless includeDeleted
     * is set. Location note excludes entries in the recycle tree, recycle requires them, and all
     * ignores recycling; the file-exists and file-missing branches apply the same filters.
     */
    fun getPathInfoFromPath(p: String, location: PathLocation = PathLocation.all, includeDeleted: Boolean = false): PathInfo? {
        val infos = ArrayList(infos)
        var path = FileUtils.removeDoubleSeparator(p)
        val relativePath = PanelManager.removeAppDir(path)
        if (File(path).exists()) {
            return when (location) {
                PathLocation.recycle -> {
                    infos.firstOrNull { ((!it.del || includeDeleted) && inRecycle(it) && getRealFileRelativePath(it) == relativePath) }
                }
                PathLocation.note -> {
                    infos.firstOrNull { ((!it.del || includeDeleted) && getRealFileRelativePath(it) == relativePath && !inRecycle(it)) }
                }
                PathLocation.all -> {
                    infos.firstOrNull { ((!it.del || includeDeleted) && getRealFileRelativePath(it) == relativePath) }
                }
            }
        } else {
            val inRecycled = location == PathLocation.recycle
            return if (location == PathLocation.all) {
                infos.firstOrNull { (!it.del || includeDeleted) && getRealFileRelativePath(it) == relativePath }
            } else {
                infos.firstOrNull { ((!it.del || includeDeleted) && getRealFileRelativePath(it) == relativePath && inRecycle(it) == inRecycled) }
            }
        }
    }

    /**
     * Linear search that compares getVirtualPath of each entry with p, so p must use the same
     * app-dir form that getVirtualPath produces. A null inRecycled accepts both; true or false
     * requires inRecycle to match, which runs a parent walk per entry.
     */
    fun getPathInfoFromVirtualPath(p: String, inRecycled: Boolean? = null, includeDeleted: Boolean = false): PathInfo? {
        ArrayList(infos).forEach {
            if (it.del && !includeDeleted) {
                return@forEach
            }
            if (inRecycled != null) {
                if (inRecycle(it) != inRecycled) {
                    return@forEach
                }
            }
            if (getVirtualPath(it) == p) {
                return it
            }
        }
        dbg("getPathInfoFromVirtualPath: $p, $inRecycled, $includeDeleted")
        return null
    }

    /**
     * Returns the first entry with this id, recycled and deleted ones included, or null.
     */
    fun getPathInfoFromId(id: String): PathInfo? {
        val list = ArrayList(infos)
        return list.firstOrNull { it.id == id }
    }

    fun getPathInfoFromIdOpt(id: String, deleted: Boolean = true): PathInfo? {
        val list = ArrayList(infos)
        return list.firstOrNull { it.id == id }
    }

    fun parseNode() {
    }

    /**
     * Returns the matching entry rather than a Boolean: the first live, non-recycled entry whose
     * virtual path equals path, or null.
     */
    fun isExist(path: String): PathInfo? {
        ArrayList(infos).forEach {
            if (!it.del) {
                if (getVirtualPath(it) == path && !inRecycle(it)) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Walks child's pid chain and returns true as soon as an ancestor has parent's id; a direct
     * parent counts. The walk stops with false at an empty pid, an unknown id, a self-parented
     * entry, a repeated ancestor or after 101 ancestors. With checkDelete false it also stops once
     * the current entry isDeleted.
     */
    fun isChildOf(child: PathInfo, parent: PathInfo, checkDelete: Boolean = true): Boolean {
        var i = child
        var pid = child.pid
        var maxLevel = 100
        val parents = ArrayList<PathInfo>()
        while (pid.isNotEmpty() && (checkDelete || !i.isDeleted)) {
            i = getPathInfoFromId(pid) ?: break
            if (i.id == parent.id) {
                return true
            }
            pid = i.pid
            if (pid.isEmpty() || pid == i.id) {
                break
            } else if (parents.contains(i)) {
                break
            }
            parents.add(i)
            maxLevel--
            if (maxLevel < 0) {
                break
            }
        }
        return false
    }

    /**
     * Checks only the entry itself, either a direct folder_recycled parent or its own rcl flag,
     * not recycled ancestors.
     */
    private fun isShowInRecycle(info: PathInfo): Boolean {
        return info.pid == "folder_recycled" || info.rcl
    }

    /**
     * Returns true when the entry or any ancestor reachable through pid has rcl set. Unlike
     * inRecycle it ignores deletion and folder_root, and it stops at a missing parent or a
     * repeated ancestor.
     */
    fun isRecycledInfo(info: PathInfo): Boolean {
        if (info.rcl) {
            return true
        }
        var i = info
        val parents = ArrayList<PathInfo>()
        while (i.pid.isNotEmpty()) {
            val pid2 = getPathInfoFromId(i.pid) ?: break
            if (parents.contains(pid2)) {
                break
            }
            parents.add(pid2)
            i = pid2
            if (i.rcl) {
                return true
            }
        }
        return false
    }

    private fun isBackup(info: PathInfo): Boolean {
        return info.pid == "folder_backup"
    }

    /**
     * A folder takes its last segment from n, not from vPath; a note uses vPath unchanged.
     * Example: folder vPath note/a/old with n new gives the app-dir form of note/a followed by
     * /new.
     */
    fun getVirtualPath(info: PathInfo): String {
        if (info.isDir) {
            return FileUtils.getParentPath(PanelManager.addAppDir(info.vPath)) +"/"+ info.n
        } else {
            return PanelManager.addAppDir(info.vPath)
        }
    }

    /**
     * Builds an absolute path under PanelManager.NOTE_DIR from the entry names along the pid
     * chain.
     */
    fun getFictitiousPath(info: PathInfo): String {
        return File(PanelManager.NOTE_DIR, getInfoRelativePathOld(info)).absolutePath
    }

    /**
     * Detects a special folder (folder_root, folder_recycled or folder_backup) whose pid points at
     * itself, clears its stored pid and oPid, and returns true so the caller's upward walk stops
     * there.
     */
    private fun checkAndSetRootPath(parent: PathInfo, pid: String): Boolean {
        if ("folder_root" == pid && parent.id == "folder_root") {
            parent.pid = ""
            parent.oPid = ""
            return true
        }
        if ("folder_recycled" == pid && parent.id == "folder_recycled") {
            parent.pid = ""
            parent.oPid = ""
            return true
        }
        if ("folder_backup" == pid && parent.id == "folder_backup") {
            parent.pid = ""
            parent.oPid = ""
            return true
        }
        return false
    }

    /**
     * Joins n values with slashes while walking up the pid chain, skipping empty names, and stops
     * at an unknown parent or a self-parented special folder. Example: note x in folder a, whose
     * parent b has an empty pid, gives b/a/x.
     */
    fun getInfoRelativePathOld(info: PathInfo): String {
        var path = info.n
        var pid = info.pid
        while (pid != "") {
            val parent = ArrayList<PathInfo>(infos).firstOrNull { it.id == pid } ?: break
            if (parent.n != "") {
                path = parent.n + "/" + path
            }
            pid = parent.pid
            if (checkAndSetRootPath(parent, pid)) {
                break
            }
        }
        return path
    }

    fun getInfoRelativePath(info: PathInfo): String {
        return info.vPath
    }

    /**
     * Returns the absolute location. folder_root maps to the app-dir form of note, other folders
     * to the parent of vPath plus n, and notes to path (not vPath) in app-dir form.
     */
    fun getRealFilePath(info: PathInfo): String {
        if (info.isDir) {
            if (info.id == "folder_root") {
                return PanelManager.addAppDir("note")
            }
            return FileUtils.getParentPath(PanelManager.addAppDir(info.vPath)) +"/"+ info.n
        } else {
            return PanelManager.addAppDir(info.path)
        }
    }

    /**
     * Relative counterpart of getRealFilePath, used for path matching. A note prefers path but
     * falls back to vPath while no file exists at path. Once a file has been seen there, chp is
     * set to 1, and path is used from then on without checking again.
     */
    fun getRealFileRelativePath(info: PathInfo): String {
        if (info.isDir) {
            if (info.id == "folder_root") {
                return "note"
            }
            return FileUtils.getParentPath(info.vPath) +"/"+ info.n
        } else {
            var pp = info.path
            val file = File(PanelManager.addAppDir(pp))
            // 曾经成功过一次，则认为是正确的。
            if (info.chp != 1 && !file.exists()) {
                pp = info.vPath
            } else {
                info.chp = 1
            }
            return pp
        }
    }

    /**
     * Older resolution from names: at each level it prefers fn over n and oPid over pid, joins
     * names up to a special root, and resolves the result under NOTE_DIR. A folder returns
     * getInfoRelativePathOld in app-dir form instead. A missing note file falls back to n directly
     * under the note dir, then to NoteFileUtils.findNoteDeep under noteFileDir, and finally to the
     * note-dir path even if nothing exists there.
     */
    fun getRealFilePathOld(info: PathInfo): String {

        val notePath = info.n
        var path = if (info.fn != "") info.fn else notePath
        var pid = if (info.oPid != "") info.oPid else info.pid
        while (pid != "") {
            val parent = getPathInfoFromId(pid) ?: break
            val parentName = if (parent.fn != "") parent.fn else parent.n
            if (parentName != "") {
                path = parentName + "/" + path
            }
            pid = if (parent.oPid != "") parent.oPid else parent.pid
            if (checkAndSetRootPath(parent, pid)) {
                break
            }
        }
        val realPath = File(PanelManager.NOTE_DIR, path).absolutePath
        val file = File(realPath)
        if (info.isDir) {
            return PanelManager.addAppDir(getInfoRelativePathOld(info))
        } else {
            return if (file.exists()) {
                realPath
            } else {
                // Fall back to the note dir, then to a deep search
                val notePathInfoPath = PanelManager.addNoteDir(notePath)
                if (File(notePathInfoPath).exists()) {
                    notePathInfoPath
                } else {
                    NoteFileUtils.findNoteDeep(File(PanelManager.noteFileDir), notePath)?.absolutePath ?: notePathInfoPath
                }
            }
        }
    }

    /**
     * 获取服务器文件在本地/在服务器上的路径
     */
    fun getServerRealFilePath(serverInfo: PathInfo?, netSyncManager: NetSyncManager? = null): String {
        if (serverInfo == null) {
            return ""
        }
        // Both path and vPath are reduced to note-dir-relative form. A note always resolves to the
        // path form. A folder uses the path form when it exists locally or netSyncManager reports
        // it, and otherwise uses its stored vPath.
        val path = PanelManager.addAppDir(serverInfo.path)
        val netRelativePath = PanelManager.removeNoteDir(path)
        val vPath = PanelManager.addAppDir(serverInfo.vPath)
        val netRelativePath2 = PanelManager.removeNoteDir(vPath)
        var relPath = ""
        if (File(path).exists()) {
            relPath = netRelativePath
        } else if (!serverInfo.isDir) {
            relPath = netRelativePath
        } else if (netSyncManager?.existFile(netRelativePath) == true) {
            relPath = netRelativePath
        } else if (netSyncManager != null && !serverInfo.isDir && netSyncManager.existFile(netRelativePath2)) {
            relPath = netRelativePath2
        } else if (serverInfo.isDir) {
            relPath = getInfoRelativePath(serverInfo)
        } else {
            relPath = serverInfo.n
        }
        return relPath
    }

    fun getNoteInfo(pathInfo: PathInfo): NoteInfo? {
        return NoteFileUtils.getNoteInfo(getRealFilePath(pathInfo))
    }

    /**
     * Checks the dirs cache first and then infos. A parent found only in infos is added to the
     * cache, so later parent walks by inRecycle hit the cache; returns null when pid names no
     * entry.
     */
    fun getParentInfo(pathInfo: PathInfo): PathInfo? {
        ArrayList<PathInfo>(dirs).forEach {
            if (it.id == pathInfo.pid) {
                return it
            }
        }
        return ArrayList<PathInfo>(infos).firstOrNull { it.id == pathInfo.pid }?.apply {
            dirs.synchronized_ {
                dirs.add(this)
            }
        }
    }

    /**
     * Inserts info unless FilePathInfoManager2 is initializing, or unless checkExist is set and a
     * live entry has the same id or, for a folder, a live non-recycled entry has the same vPath. A
     * deleted entry with the same id receives info's properties and is then removed, so info
     * itself takes its place. Insertion goes to index 0 only in an empty list and to index 1
     * otherwise, which leaves the head entry in place. Afterwards info's id goes to the front of
     * its parent's children, and lmf and usn are bumped when modifyParentDate is set.
     */
    fun addInfo(info: PathInfo, checkExist: Boolean = true, modifyParentDate: Boolean = true): Boolean {
        if (FilePathInfoManager2.doingInitPathInfo.get()) {
            return false
        }
        dbg("addInfo: $info @ $checkExist, ${infos.size}")
        var added = false
        infos.synchronized2 {

            var hasAndChangeDel: PathInfo? = null
            if (checkExist) {
                if (info.isDir) {
                    val vPath = info.vPath
                    for (it in infos) {
                        if (it.id == info.id) {
                            dbg("addInfo: ${info.id} exist(id: ${it.id})")
                            if (!it.del) {
                                return@synchronized2 false
                            } else {
                                dbg("addInfo: 存在相同id并且del为true的pathInfo，复用原来的pathInfo")
                                it.copyProperties(info)
                                it.del = false
                                hasAndChangeDel = it
                            }
                        }
                        if (it.del || it.vPath != vPath) {
                            continue
                        }
                        if (!inRecycle(it)) {
                            dbg("addInfo: ${info.id} exist(vPath: ${it.id}, $vPath)")
                            return@synchronized2 false
                        }
                    }
                } else {
                    for (it in infos) {
                        if (it.id == info.id) {
                            dbg("addInfo: ${info.id} exist(id: ${it.id})")
                            if (it.del) {
                                dbg("addInfo: 存在相同id并且del为true的pathInfo，复用原来的pathInfo")
                                it.copyProperties(info)
                                it.del = false
                                hasAndChangeDel = it
                            } else {
                                return@synchronized2 false
                            }
                        }
                    }
                }
            }

            hasAndChangeDel?.let {
                infos.remove(it)
                // The replaced entry is also taken out of FilePathInfoManager2's hidden items.
                if (FilePathInfoManager2.isHideItem(it)) {
                    FilePathInfoManager2.removeHideItem(it)
                }
            }
            val index = if (infos.size == 0) {
                0
            } else {
                1
            }
            added = true
            infos.add(index, info)
        }
        if (!added) {
            return false
        }
        val parent = getPathInfoFromId(info.pid)
        if (parent != null) {
            if (!parent.children.contains(info.id)) {
                parent.children.add(0, info.id)
                if (modifyParentDate) {
                    parent.lmf = Utils.currentTime()
                    parent.usn++
                }
            }
        }
        return true
    }

    /**
     * Soft-deletes the entry: sets del and lmf on it and, for a folder, on each descendant from
     * listDeep, recycled and deleted ones included. FilePathInfoManager2.onDeleted is then
     * notified with the top entry only. Returns the newly marked ids, top entry first; already
     * deleted descendants are not repeated. The note root is never removed and gives an empty
     * list.
     */
    fun removeInfo(info: PathInfo): ArrayList<String> {
        if (info.isNoteRoot) {
            return ArrayList()
        }
        val remove = arrayListOf(info)
        val result = arrayListOf(info.id)
        info.del = true
        dbg("removeInfo del: ${info.vPath}")
        val now = Utils.currentTime()
        if (info.isDir) {
            listDeep(info, this, true, true).forEach {
                if (!it.del) {
                    it.del = true
                    remove.add(it)
                    it.lmf = now
                    result.add(it.id)
                }
            }
        }
        info.lmf = now
        dbg("removeInfo del end")
        FilePathInfoManager2.onDeleted(info)

        return result
    }

    /**
     * Empties the recycle bin; does nothing without a netSyncManager. Only rcl entries that are
     * not already deleted are processed. When no live note entry maps to the same real path, the
     * note file, its __res__ folder and the server package are deleted; otherwise only the index
     * entries go. For a folder, each non-deleted descendant found by isChildOf is removed the same
     * way.
     */
    fun removeRecycled() {
        val netSyncManager = NoteNetManager.netSyncManager ?: return
        val list = listRecycled()
        val size = list.size
        var count = 0
        val currentInfos = ArrayList(infos)
        var delCount = 0
        list.forEach {
            count++
            if (it.del) {
                return@forEach
            } else if (!it.rcl) {
                return@forEach
            }
            val path = getRealFilePath(it)
            val noteInAllNote = getPathInfoFromPath(path, PathLocation.note)
            dbg("removeRecycled ($count/$size): ${noteInAllNote == null}, dir: ${it.isDir}, $path")
            if (it.isDir) {
                currentInfos.forEach { child ->
                    if (child.del) {
                        return@forEach
                    }
                    if (isChildOf(child, it)) {
                        if (!child.isDir) {
                            val realPath = getRealFilePath(child)
                            val file = File(realPath)
                            if (noteInAllNote == null && file.exists()) {
                                file.delete()
                                FileUtils.deleteDirectory(File(realPath.replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__")))
                            }
                        }
                        removeInfo(child)
                    }
                }
            } else {
                val file = File(path)
                dbg("del note file: $path")
                dbg("noteInAllNote: $noteInAllNote")
                if (noteInAllNote == null && file.exists()) {
                    file.delete()
                    FileUtils.deleteDirectory(File(path.replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__")))
                }
            }
            removeInfo(it)
            delCount++
            if (delCount % 20 == 0) {
                FilePathInfoManager2.saveInFoToFile()
            }
            if (noteInAllNote == null) {
                NoteNetManager2.netDeleteNotePackage(netSyncManager, it.id, false)
            }
        }
        dbg("clearRecycled end")
    }

    /**
     * Recursively rewrites the first recycled/ to note/ in path and vPath for the descendants of
     * info and touches their lmf; moveInfo calls this when restoring an entry whose path still
     * starts with recycled.
     */
    private fun changeOldRecyledFileToNote(info: PathInfo) {
        val subList1 = infos.getSubList{ it.pid == info.id }
        val now = Utils.currentTime()
        subList1.forEach {
            if (it.isDir) {
                it.lmf = now
                it.path = it.path.replaceFirst("recycled/", "note/")
                it.vPath = it.vPath.replaceFirst("recycled/", "note/")
                changeOldRecyledFileToNote(it)
            }  else {
                it.lmf = now
                it.path = it.path.replaceFirst("recycled/", "note/")
                it.vPath = it.vPath.replaceFirst("recycled/", "note/")
            }
        }
    }

    /**
     * Re-parents fromInfo under toDirInfo and rewrites vPath for it and its descendants. It
     * rejects a move onto itself or into its own subtree, a target that is not a folder, and a
     * deleted entry. A recycled entry is restored first: rcl is cleared, lUsn is reset and
     * FilePathInfoManager2 is notified.
     */
    fun moveInfo(fromInfo: PathInfo, toDirInfo: PathInfo, merger: Boolean = false): Boolean {
        if (fromInfo.id == toDirInfo.id) {
            XLog.error("moveInfo: fromInfo.id == toDirInfo.id (${fromInfo.id})")
            return false
        }
        if (isChildOf(toDirInfo, fromInfo)) {
            XLog.error("moveInfo: isChildOf(toDirInfo, fromInfo) (${fromInfo.id})")
            return false
        }
        dbg("movInfo: from = ${fromInfo.id}, to = ${toDirInfo.id}, rcl:${fromInfo.rcl}")
        if (!toDirInfo.isDir) {
            return false
        }
        if (fromInfo.del) {
            return false
        }
        if (fromInfo.rcl) {
            // 恢复
            fromInfo.rcl = false
            fromInfo.lUsn = 0L
            FilePathInfoManager2.onRecycledUpdated(fromInfo)
            fromInfo.lmf = Utils.currentTime()
            if (fromInfo.path.startsWith("recycled")) {
                fromInfo.path = "note/"+ FileUtils.getFileName(fromInfo.path)
                fromInfo.pid = toDirInfo.pid
                fromInfo.oPid = toDirInfo.pid
                if (fromInfo.isDir) {
                    changeOldRecyledFileToNote(fromInfo)
                }
            }
        }
        var existsDir = fromInfo.isDir
        dbg("from: ${getInfoRelativePath(fromInfo)}")
        dbg("to: ${getInfoRelativePath(toDirInfo) + "/" + fromInfo.n}")
        val toDirFictitiousPath = getVirtualPath(toDirInfo)
        var targetSameDirInfo: PathInfo? =
            FilePathInfoManager2.getFileInfoFromPath(toDirFictitiousPath + "/" + fromInfo.n)
        if (fromInfo.isDir) {
            // Only folders can collide: existsDir is true when a different entry already holds the
            // same name in the target.
            existsDir = targetSameDirInfo != null && targetSameDirInfo.id != fromInfo.id
        }
        dbg("existsDir = $existsDir, targetSameDirInfo = $targetSameDirInfo")

        val now = Utils.currentTime()
        // The old parent loses the id from its children order and is touched; the new parent gets
        // the id appended at the end.
        getPathInfoFromId(fromInfo.pid)?.let {
            it.lmf = now
            it.children.remove(fromInfo.id)
        }
        fromInfo.pid = toDirInfo.id
        // The new vPath keeps the last segment of the old vPath, placed under the target's virtual
        // path without the app dir.
        fromInfo.vPath = PanelManager.removeAppDir(toDirFictitiousPath) +"/"+
                FileUtils.getFileName(fromInfo.vPath)
        toDirInfo.children.add(fromInfo.id)
        if (existsDir) {
            var i = 1
            var name = ""
            // Example: moving folder Work into a folder that holds Work and Work(1) tries Work(1),
            // finds it taken, then tries Work(2), which is free, so n becomes Work(2).
            while (targetSameDirInfo != null) {
                name = fromInfo.n + "($i)"
                targetSameDirInfo =
                    FilePathInfoManager2.getFileInfoFromPath(toDirFictitiousPath + "/" + name)
                i++
            }
            fromInfo.n = name
            fromInfo.vPath = PanelManager.removeAppDir(toDirFictitiousPath) + "/" +  name
        }
        toDirInfo.lmf = now
        fromInfo.lmf = now
        if (fromInfo.isDir) {
            updateChildrenVirtualPath(fromInfo)
        }
        return true
    }


    /**
     * Depth-first rewrite of each direct child's vPath to info.vPath plus the child's own last
     * segment, touching lmf and recursing into subfolders; a self-parented entry is skipped so the
     * recursion cannot repeat it.
     */
    private fun updateChildrenVirtualPath(info: PathInfo) {
        val subList1 = infos.getSubList{ it.pid == info.id }
        val now = Utils.currentTime()
        dbg("updateChildrenVirtualPath: ${info.vPath}, ${subList1.size}")
        subList1.forEach {
            if (it == info) {
                return@forEach
            } else if (it.isDir) {
                it.lmf = now
                it.vPath = info.vPath + "/" + FileUtils.getFileName(it.vPath)
                dbg("update dir: ${it.vPath}")
                updateChildrenVirtualPath(it)
            } else {
                it.lmf = now
                it.vPath = info.vPath + "/" + FileUtils.getFileName(it.vPath)
                dbg("update note: ${it.vPath}")
            }
        }
    }

    /**
     * Moves one id inside a folder's children order. Example: children [a, b, c] with fromPos 0
     * and toPos 2 gives [b, c, a]. An unknown path or an out-of-range position leaves the order
     * unchanged.
     */
    fun moveNode(path: String, fromPos: Int, toPos: Int) {
        val info = getPathInfoFromVirtualPath(path) ?: return
        val from = fromPos
        val to = toPos
        if (from < 0 || from >= info.children.size || to < 0 || to >= info.children.size) {
            return
        }
        val f = info.children.removeAt(from)
        info.children.add(to, f)
        info.lmf = Utils.currentTime()
    }

    /**
     * Creates an index entry for a copy at targetPath, an app-dir path, and adds it through
     * addInfo; returns null when addInfo refuses. A note copy gets path note/<name> and keeps cc
     * and cv. A folder copy is refused when the target exists, when its parent is missing, or when
     * the parent is the source or lies inside it.
     */
    fun copyInfo(sourceInfo: PathInfo, targetPath: String): PathInfo? {
        dbg("copyInfo: ${sourceInfo.vPath}, $targetPath")

        val targetInfo = PathInfo()
        if (!sourceInfo.isDir) {
            val relativePath = PanelManager.removeAppDir(targetPath)
            targetInfo.createId(true, relativePath)
            targetInfo.cc = sourceInfo.cc
            targetInfo.cv = sourceInfo.cv
            targetInfo.n = File(targetPath).name
            targetInfo.vPath = relativePath
            targetInfo.path = "note/${targetInfo.n}"
            targetInfo.lmf = Utils.currentTime()
            FileUtils.getParentPath(targetPath)?.let {
                getPathInfoFromVirtualPath(it, false)?.let {
                    targetInfo.pid = it.id
                    // Appending here means addInfo finds the id already present and does not
                    // prepend it; a copied folder is instead put first by addInfo.
                    it.children.add(targetInfo.id)
                    it.lmf = Utils.currentTime()
                }
            }
        } else {
            // 确认目标文件夹是否存在
            if (getPathInfoFromVirtualPath(targetPath, false) != null) {
                return null
            }
            XLog.dbg("copy dir: parent path = ${FileUtils.getParentPath(targetPath)}")
            val parentInfo =
                getPathInfoFromVirtualPath(FileUtils.getParentPath(targetPath) ?: return null, false) ?: return null
            if (isChildOf(parentInfo, sourceInfo) || sourceInfo.id == parentInfo.id) {
                XLog.error("copyInfo: copy error")
                return null
            }

            val relativePath = PanelManager.removeAppDir(targetPath)
            targetInfo.createId(false, relativePath)
            targetInfo.cc = sourceInfo.cc
            targetInfo.cv = sourceInfo.cv
            targetInfo.n = File(targetPath).name
            targetInfo.vPath = relativePath
            targetInfo.path = "note"
            targetInfo.lmf = Utils.currentTime()
            FileUtils.getParentPath(targetPath)?.let {
                getPathInfoFromVirtualPath(it, false)?.let {
                    targetInfo.pid = it.id?: return@let
                }
            }

            val f = File(sourceInfo.getCoverFilePath())
            val existsCover = f.exists()
            XLog.dbg("copyInfo: existsCover = $existsCover, sourceInfo.getCoverFilePath() = ${sourceInfo.getCoverFilePath()}")
            if (existsCover) {
                // The cover is duplicated under a new random 12-character name, so the source and
                // the copy do not share a cover file.
                val copyCoverFile = File(FilePathInfoManager2.USED_COVER_DIR_PATH, Utils.getUUID(12) + ".png")
                FileUtils.copyFile(f, copyCoverFile)
                targetInfo.cv = copyCoverFile.name
            }
        }
        if (addInfo(targetInfo)) {
            return targetInfo
        }
        return null
    }

    companion object {
        /**
         * Name of a server entry that getInfoListFromNetItems drops.
         */
        val RESOURCE_DIR = "__resource_note_xyz__res__"

        /**
         * Builds a parent-linked PathInfo list from a flat server listing. Items ending in
         * __res__, empty paths and exact matches of the filtration names are dropped. Note paths
         * and directories are converted with toFileInfo, and directories take the server modified
         * time as lmf. A top-level item, one with an empty parent path, gets folder_root as pid
         * and oPid. Any other entry with an empty pid is linked to the entry whose path equals its
         * parent path. Example: for directory a and a note a/n with no pid yet, n receives a's id
         * as pid and oPid.
         */
        fun getInfoListFromNetItems(netItems: List<NetItem>): ArrayList<PathInfo> {
            val paths = arrayListOf<String>()
            val map = hashMapOf<String, PathInfo>()
            val filtration = arrayOf("notes.list", "note.flag", ".pdf", "stickers", "template", "pathinfo", "font", RESOURCE_DIR)
            XLog.dbg("getInfoListFromNetItems")
            netItems.forEach {
                val path = it.path
                var purePath = FileUtils.removeDoubleSeparator(path)
                purePath = FileUtils.removeLastSeparator(purePath)
                val name = FileUtils.getFileName(path)
                if (purePath.endsWith("__res__")) {
                    return@forEach
                }
                XLog.dbg("purePath: $purePath")
                if (purePath.isEmpty()) {
                    return@forEach
                }
                var pass = false
                filtration.forEach { f ->
                    if (purePath == f) {
                        pass = true
                        return@forEach
                    }
                }
                if (!pass && (PanelManager.isNotePath(path) || it.isDirectory)) {
                    paths.add(path)
                    val info = it.toFileInfo()
                    if (it.isDirectory) {
                        info.lmf = it.modified
                    }
                    if (PanelManager.isNotePath(path) || info.isDir)  {
                        map[path] = info
                    }
                }
            }
            val keySet = ArrayList<String>(map.keys)
            for (p in paths) {
                val node = map[p] ?: continue
                val parentDir = FileUtils.getParentPath(p)
                if (parentDir.isEmpty()) {
                   if (node.pid != "folder_root") {
                        node.pid = "folder_root"
                        node.oPid = "folder_root"
                    }
                    // A top-level entry leaves the candidate set, so later passes cannot give it
                    // another parent.
                    keySet.remove(p)
                }
                val id = node.id
                keySet.forEach { key ->
                    if (p == key) {
                        return@forEach
                    }
                    map[key]?.let { v ->
                        if (v.pid == "") {
                            val parentPath = FileUtils.getParentPath(key)
                            if (FileUtils.removeLastSeparator(p) == parentPath) {
                                if (v.pid != "folder_root") {
                                    v.pid = id
                                    v.oPid = id
                                }
                            }
                        }
                    }
                }
            }
            return ArrayList(map.values)
        }

        /**
         * Recursively collects the descendants of dir, depth-first, each folder followed by its
         * own subtree. With both flags everything is included; with neither, rcl, del and
         * inRecycle entries are dropped. With mixed flags only the excluded kind is filtered, and
         * excluding recycling also applies inRecycle. A folder that is filtered out hides its
         * whole subtree.
         */
        fun listDeep(dir: PathInfo, list: InfoList, includeRecycle: Boolean = false, includeDeleted: Boolean = false): List<PathInfo> {
            val result = arrayListOf<PathInfo>()
            val infoList = ArrayList(list.infos)
            if (includeDeleted && includeRecycle) {
                infoList.forEach {
                    if (it.isDir) {
                        if (it.pid == dir.id) {
                            result.add(it)
                            result.addAll(listDeep(it, list, includeDeleted, includeRecycle))
                        }
                    } else if (it.pid == dir.id) {
                        result.add(it)
                    }
                }
            } else if (!includeRecycle && !includeDeleted) {
                infoList.forEach {
                    if (it.isDir) {
                        if (!it.rcl && !it.del && it.pid == dir.id && !list.inRecycle(it)) {
                            result.add(it)
                            result.addAll(listDeep(it, list, includeRecycle, includeDeleted))
                        }
                    } else if (!it.rcl && !it.del && it.pid == dir.id && !list.inRecycle(it)) {
                        result.add(it)
                    }
                }
            } else {
                infoList.forEach {
                    if ((!includeRecycle && it.rcl) || (!includeDeleted && it.del)) {
                        return@forEach
                    }
                    if (!includeRecycle && list.inRecycle(it)) {
                        return@forEach
                    }
                    if (it.pid == dir.id) {
                        result.add(it)
                        if (it.isDir) {
                            result.addAll(listDeep(it, list, includeRecycle, includeDeleted))
                        }
                    }
                }
            }
            return result
        }
    }

    /**
     * Merges another list by id. Unknown entries are added through addInfo without touching parent
     * dates. Known entries are overwritten by copyProperties only when the incoming lmf is newer,
     * so equal or older timestamps keep local data. The index is then saved through
     * FilePathInfoManager2 whether or not anything changed, and the return value reports whether
     * any entry was new or newer.
     */
    fun merge(list: InfoList): Boolean {
        dbg("merge: ${list.infos.size}")
        var changed = false
        val renameMap = hashMapOf<String, PathInfo>()
        list.infos.forEach {
            val localInfo = getPathInfoFromId(it.id)
            if (localInfo == null) {
                it.vPath
                addInfo(it, true, false)
                changed = true
            } else if (localInfo.lmf < it.lmf) {
                localInfo.copyProperties(it)
                changed = true
            }
        }
        if (renameMap.isNotEmpty()) {
            val now = Utils.currentTime()
            renameMap.forEach { (oldVPath, newPathInfo) ->
                val newVPath = newPathInfo.vPath
                list.infos.forEach {
                    if (it.vPath.startsWith("$oldVPath/")) {
                        infos.firstOrNull { pathInfo -> pathInfo.id == it.id }?.let {
                            it.vPath = it.vPath.replace(oldVPath, newVPath)
                            it.lmf = now
                        }
                    }
                }
                changed = true
            }
        }
        FilePathInfoManager2.saveInFoToFile()
        return changed
    }

    /**
     * Returns live entries whose vPath is a note path; only the entry's own rcl is checked, not
     * recycled ancestors.
     */
    public fun listAllNoteFiles(): List<PathInfo> {
        return ArrayList(infos).getSubList{ !it.del && !it.rcl && PanelManager.isNotePath(it.vPath) }
    }
}
