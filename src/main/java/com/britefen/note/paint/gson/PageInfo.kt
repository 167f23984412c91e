/*
 * Holds one note page's settings (size, background, lock flags, sync fields and layers) and
 * converts them to and from a string through Utils. Every new instance gets a "note_page" id in
 * init. parse and clone then replace an empty or copied id, so each page they return carries an
 * id.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.utils.Utils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class PageInfo {
    var width = -1f//页面大小
    var height = -1f

    //页面类型
    var type = NoteInfo.PageType.paper

    //背景辅助图片
    @JsonNames("backgroundAssist")
    var backgroundAssist = BackgroundAssist.nothing

    //背景图方向
    @JsonNames("orientation")
    var orientation = NoteInfo.PageOrientation.portrait
    var noteVersion: Int = 0

    //背景图片颜色/纸张/文档...
    var backgroundColor: Int = 0
    var documentColor: Int = 0

    //背景线颜色
    var backgroundGridColor: Int = 0

    //页面背景绘制方式
    var backgroundMode: Int = 0

    //背景网格行高
    var backgroundGridInterval: Int = 0

    //固定边,如左上
    var lockEdge = 0

    //限制放缩拖动
    var limited = false
    var name = ""

    var id = ""
    var customBackgroundId = ""
    var origin = true
    var docIndex: Int? = null
    var backgroundGridMovable = true
    var bookmark = false
    var usn = 0L
    var date = 0L
    var document = "" // doc文件
    var materialSize: Int = 0//页面材质大小
    var reserve = ""
    var shapeMatrix = ShapeMatrix()
    var version: Int = 1
    var layerInfos = mutableListOf<LayerInfo>()

    /**
     * This runs for every instance, including the blank PageInfo() templates passed to
     * stringToGson, so each parse first generates an id.
     */
    init {
        if(id.isEmpty())id = generalId()
    }
    /**
     * True only when lockEdge equals exactly 3 (LOCK_LEFT 1 or LOCK_TOP 2); a lockEdge of 1 alone
     * reads false.
     */
    val isLockedLeftTop :Boolean
        get() = lockEdge == (LOCK_LEFT or LOCK_TOP)

    fun setLockedLeftTop(l:Boolean){
        // Passing false clears every lock bit, not just the left-top pair.
        lockEdge = if (l)LOCK_LEFT or LOCK_TOP else 0
    }

    // 序列化后再反序列化得到副本，并分配新的 id
    fun clone(): PageInfo {
        val data = Utils.gsonToString(this)
        // If parsing the copy fails, a blank page is returned, so all copied fields are lost but
        // the new id is still set.
        return (Utils.stringToGson(data, PageInfo()) ?: PageInfo()).apply {
            id = generalId()
        }
    }

    companion object {
        const val LOCK_LEFT = 1
        const val LOCK_TOP = 2

        fun generalId(): String {
            return "note_page" + Utils.getUUID32()
        }

        fun parse(info: String): PageInfo? {
            val pageInfo = Utils.stringToGson(info, PageInfo()) ?: return null
            // The null check covers a null decoded into a field whose Kotlin type is non-null.
            if (pageInfo.backgroundAssist == null) {
                pageInfo.backgroundAssist = BackgroundAssist.nothing
            }
            if (pageInfo.id.isNullOrEmpty()) {
                pageInfo.id = generalId()
            }
            return pageInfo
        }

    }

    override fun toString(): String {
        return Utils.gsonToString(this)
    }

    @Serializable
    class LayerInfo {
        var start = 0
        var end = 0
        var starts = mutableListOf<Int>()
        var ends = mutableListOf<Int>()
        var show = true
        var name = ""
        var layerUUID = ""
    }

}
