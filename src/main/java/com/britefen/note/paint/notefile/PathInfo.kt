/*
 * Holds one serializable note or folder entry in a tree, linked upward by pid and downward by the
 * children id list. The id prefix, "note_" or "folder_", decides whether the entry is a folder.
 * The rcl and del flags mark recycled and fully deleted entries. The usn and lUsn counters are
 * compared to derive the note's cloud sync state.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import kotlinx.serialization.Serializable

/**
 * 目录文件，file信息
 */
@Serializable
class PathInfo {
    var n: String = ""     //显示名称
    var fn: String = ""
    var path: String = ""        //目录文件的完整路径，包括文件名
    var vPath: String = ""
    var chp: Int = 0
    var favor: Boolean = false //是否为收藏
    var nn: String = ""
    var cv: String = ""      //封面图片文件名
    var cc: Int = 0        //页码数
    var clt: Long = 0           //目录创建时间
    var id: String = ""          //目录文件唯一id
    var pid: String = ""         //父目录文件id，除了根目录以外，所有目录都与一个父目录相关联
    var oPid: String = ""
    var lmf: Long = -1       //最后修改时间
    var children: ArrayList<String> = ArrayList()      //子目录id
    var rcl: Boolean = false    //recycle, 是否为放入回收站
    var del: Boolean = false    //删除，标记为彻底删除, 即在回收站删除
    var cd: Boolean = false       // true -- pid修改了 || false -- pid没有修改
    var usn: Long = 0 //云端usn
    var lUsn: Long = 0 //本地usn

    /**
     * Copies every field except id, fn, chp and del, so the receiver keeps its own identity and
     * deletion mark; children is copied into a new list, so later edits to either record's list
     * leave the other untouched.
     */
    fun copyProperties(other: PathInfo) {
        usn = other.usn
        lUsn = other.lUsn
        cd = other.cd
        rcl = other.rcl
        lmf = other.lmf
        oPid = other.oPid
        pid = other.pid
        clt = other.clt
        cc = other.cc
        cv = other.cv
        nn = other.nn
        path = other.path
        favor = other.favor
        vPath = other.vPath
        n = other.n
        children = ArrayList(other.children)
    }

    /**
     * Depends only on the prefix written by createId, so it is false while id is still empty.
     */
    val isDir: Boolean
        get() = id.startsWith("folder_")

    fun createId(isNote: Boolean, path: String, virtualPath : Boolean = true) {
        XLog.dbg("createId: $path, $isNote, $virtualPath")

        // Notes hash the path exactly as passed, so the same path always yields the same id.
        if (isNote) {
            id = "note_" + Utils.getMD5(path)   //文件有唯一id
        } else {
            //不是笔记：实际存在的非虚拟目录使用路径md5，否则使用uuid生成id
            val file = File(PanelManager.addAppDir(path))
            // A folder gets a path-derived id only when it exists under the app directory and
            // virtualPath is false; otherwise each call produces a fresh random id.
            if (file.exists() && !virtualPath) {
                // The trailing separator is removed so that "a/b/" and "a/b" hash to the same id.
                var p = FileUtils.removeLastSeparator(file.absolutePath)
                id = "folder_" + Utils.getMD5(p)
            } else {
                id = "folder_" + Utils.getUUID(24)
            }
        }
    }

    fun getCoverFilePath() :String {
        // With no cover name, an empty string is returned rather than the cover directory path.
        if (cv.isEmpty()) {
            return ""
        }
        return File(FilePathInfoManager2.USED_COVER_DIR_PATH, cv).absolutePath
    }

    override fun toString(): String {
        return "PathInfo(n='$n', path='$path', usn=$usn, lUsn=$lUsn, cv='$cv', cc=$cc, clt=$clt, id='$id', pid='$pid', oPid='$oPid', lmf=$lmf, rcl=$rcl, del=$del, nn=$nn, favor=$favor, vPath=$vPath) @ ${super.toString()}"
    }

    val isRecycled: Boolean
        get() = rcl
    val isDeleted: Boolean
        get() = del
    val isNoteRoot: Boolean
        get() = id == "folder_root"

    /** usn is the note's own usn and lUsn the one of its last sync: equal means nothing left to upload. */
    fun isNoteCloudCompleted(): Boolean = !isDir && lUsn > 0 && usn == lUsn

    /** The cloud holds a newer version of this note. */
    fun isNoteCloudUpdate(): Boolean = FilePathInfoManager2.cloudUpdateList.contains(id)

    /** A synced note with local changes not yet uploaded. */
    fun isNoteCacheOrSelected(): Boolean = !isDir && lUsn > 0 && usn > lUsn
}
