/*
 * Holds one note's serializable metadata: page position, note type, PDF reference, cloud sync
 * counters, cover, tags and file paths. The resource folder, PDF, OCR, catalog, recycle and
 * background paths are all derived from notePath and res through resWithDir, so notePath must be
 * set before any of them is read. Several getters, pdfPath and resWithDir above all, also write
 * fields (type, pdf, foundPdf, res) as they probe the file system. Reading a path can therefore
 * change what a later serialization writes. The companion repeats id generation, serialization and
 * resource-folder lookup for callers that have no instance.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
public open class NoteInfo {
    public var pageIndex: Int = 0
    public var pageIndex2: Int = -1
    public var pageCount: Int = 1
    public var currentLayer: Int = 0
    /**
     * Each new instance gets a freshly generated id with the "note_" prefix from the companion's
     * generalId.
     */
    public var id: String = Companion.generalId()
    public var name: String = ""
    public var pdf: String = ""
    public var pdfPassword: String = ""
    public var width: Float = 0f
    public var height: Float = 0f
    @JsonNames("type")
    public var type: NoteType = NoteType.infinite
    public var date: Long = 0
    public var movableBackground: Boolean = false
    //云端笔记相关
    /**
     * 笔记本修改号，存储库笔记使用
     */
    public var usn: Long = 0

    public var synced: Boolean = false
    @Suppress("PropertyName")
    public var netDirty: Boolean = false

    /**
     * Besides sync counts, this holds the marker -123 written by setCloudFile and tested by
     * isCloudFile; resetCloudUsn sets it back to 0.
     */
    public var lastSyncUSN: Long = 0

    public var pageRecycleUsn: Long = 0
    public var pageRecycleLastUsn: Long = 0

    public var pdfUSN: Long = 0
    public var lastSyncPdfUSN: Long = 0

    public var catalogUSN: Long = 0
    public var lastCatalogUSN: Long = 0

    public var shapeMatrix: ShapeMatrix = ShapeMatrix()
    public var usePdfOcr: Boolean = false
    public var neverUsePdfOcr: Boolean = false

    /**
     * Either COVER_NONE, a path starting with "/" that noteCover resolves inside the resource
     * folder, or any other value, which noteCover returns unchanged.
     */
    public var cover: String = COVER_NONE
    public var lastNetCover: Int = 0
    /**
     * Incremented on every assignment to noteCover, including one whose copy fails.
     */
    public var coverSN: Int = 0

    public var coverColor: Int = Colors.TRANSPARENT

    @Suppress("PropertyName")
    public var COVER_FILE_NAME: String = "cover.png"
    public var zoomOffsetX: Float = 0F
    public var zoomOffsetY: Float = 0F
    public var originalPath: String = ""
    public var favor: Boolean = false

    public var tags: MutableList<String> = mutableListOf()

    public var notePath: String = ""

    /**
     * Caches a successful PDF lookup for split-version notes; once true, pdfPath returns the
     * stored name without checking the file again.
     */
    public var foundPdf: Boolean = false

    @JsonNames("version")
    public var version: NoteVersion? = null

    public val pdfCatalog: String
        get() {
            return resWithDir + "/catalog.json"
        }
    public open val pdfPath: String
        get() {
            // A non-document note only yields a path when pdf names an existing file in the
            // resource folder; otherwise the result is the empty string.
            if (type != NoteType.document) {
                if (pdf.isNotEmpty()) {
                    val path = resWithDir + "/" + pdf
                    val f = File(path)
                    if (f.exists()) {
                        type = NoteType.document
                        return path
                    }
                }
                return ""
            }
            var path: String
            var f: File
            // A document with no stored name first tries hidden names beside the resources. For id
            // "note_ab", this tries ".note_ab.pdf", then "." plus the note file name without
            // suffix plus ".pdf". The first existing name is kept in pdf.
            if (pdf.isEmpty()) {
                var p = ".$id.pdf"
                path = resWithDir + "/" + p
                f = File(path)
                if (f.exists()) {
                    pdf = p
                    return path
                }
                p = ".${FileUtils.getFileNameWithoutSuffix(notePath)}.pdf"
                path = resWithDir + "/" + p
                f = File(path)
                if (f.exists()) {
                    pdf = p
                    return path
                }
            }
            // Split-version lookup order: the stored name, the stored name without its leading
            // dot, "<id>.pdf", then ".<id>.pdf". pdf is overwritten while probing. If nothing
            // exists, pdf ends as "<id>.pdf" and that path is returned anyway.
            if ((version?.ordinal?:0) >= NoteVersion.split.ordinal) {
                if (foundPdf) {
                    return resWithDir + "/" + pdf
                }
                path = resWithDir + "/" + pdf
                f = File(path)
                if (f.exists()) {
                    foundPdf = true
                    return path
                }
                // For example ".report.pdf" becomes "report.pdf" and stays so in pdf if that file
                // is found.
                if (pdf.startsWith(".")) {
                    pdf = pdf.substring(1)
                    path = resWithDir + "/" + pdf
                    f = File(path)
                    if (f.exists()) {
                        foundPdf = true
                        return path
                    }
                }
                pdf = "$id.pdf"
                path = resWithDir + "/" + pdf
                f = File(path)
                if (f.exists()) {
                    foundPdf = true
                    return path
                }
                pdf = ".$id.pdf"
                path = resWithDir + "/" + pdf
                f = File(path)
                if (f.exists()) {
                    foundPdf = true
                    return path
                }

                pdf = "$id.pdf"
                return resWithDir + "/" + pdf
            } else {
                // Older notes keep the PDF beside the note file. The lookup tries the stored file
                // name, then that name without its suffix.
                val file = File(notePath)
                if (file.exists()) {
                    val noteDir = file.parent
                    f = File("${noteDir}/${FileUtils.getFileName(pdf)}")
                    if (f.exists()) {
                        return f.absolutePath
                    }
                    f = File("${noteDir}/${FileUtils.getFileNameWithoutSuffix(pdf)}")
                    if (f.exists()) {
                        return f.absolutePath
                    }

                    val name = file.name
                    if (name.endsWith(".ncc")) {
                        // A note under the backup folder searches the main note folder for "<note
                        // name>.pdf", e.g. "a.ncc" looks for "a.pdf".
                        if (file.absolutePath.startsWith(PanelManager.backupNoteDir)) {
                            val result = FileUtils.findFile(PanelManager.noteFileDir, FileUtils.removeFileSuffix(name) + ".pdf")
                            if (result != null) {
                                return result
                            }
                        }

                        path = file.parent + "/" + FileUtils.removeFileSuffix(name) + ".pdf"
                        f = File(path)
                        if (f.exists()) {
                            return path
                        }
                        f = File("${PanelManager.pdfDocDir}/$pdf")
                        if (f.exists()) {
                            return f.absolutePath;
                        }

                        // Falls back to the note-named PDF beside the note even when that file
                        // does not exist.
                        return file.parent + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + ".pdf"
                    }
                }
                // Reached when the note file is missing or is not an ".ncc" file.
                return "${PanelManager.pdfDocDir}/$pdf"
            }
        }

    /**
     * Always pdfDocDir joined with pdf, with no existence check.
     */
    public open val pdfOldPath: String? //老版本路径
        get() {
            return "${PanelManager.pdfDocDir}/$pdf"
        }

    public open val ocrPath: String?
        get() {
            // Both branches append OCR_FILE_SUFFIX to the full PDF file name, e.g. ".../a.pdf"
            // plus the suffix. Reading this runs pdfPath with all its field updates.
            if (version == null || version!!.ordinal < NoteVersion.split.ordinal) {
                val pdfPath = this.pdfPath
                val f = File(pdfPath)
                return f.parent + "/" + f.name + PanelManager.OCR_FILE_SUFFIX
            } else {
                val pdfPath = this.pdfPath
                return FileUtils.getParentPath(pdfPath) + "/" + FileUtils.getFileName(pdfPath) +
                        PanelManager.OCR_FILE_SUFFIX
            }
        }
    public open var noteCover: String
        get() {
            if (COVER_NONE == cover) {
                return COVER_NONE
            } else if (cover.startsWith("/")) {
                return resWithDir + cover
            } else {
                return cover
            }
        }
        set(cover) {
            // Image files are copied into the resource folder as COVER_FILE_NAME. Setting
            // "/sd/pic.jpg" stores "/cover.png" and copies to resWithDir + "/cover.png". Other
            // values are stored as given.
            coverSN++
            if (Utils.isImageFile(cover)) {
                val file = File(cover)
                // cover is set before the copy so that noteCover resolves to the destination
                // inside the resource folder. If the copy fails, the previous cover is restored.
                val previousCover = this.cover
                this.cover = "/" + COVER_FILE_NAME
                try {
                    FileUtils.copyFile(file, File(noteCover))
                } catch (e: Exception) {
                    this.cover = previousCover
                }
            } else {
                this.cover = cover
            }
        }

    public open val pageRecyclePath: String
        get() = "${resWithDir}/recycle.json"

    public var res: String = ""
    /**
     * When res is empty, the folder comes from getResDir and only its last segment is kept in res.
     * Later reads rebuild it as notePath's parent plus that name. For notePath "/n/a.ncc" this
     * gives "/n/a__res__" and res "a__res__". The result is "" when the folder equals the note
     * folder itself.
     */
    public open val resWithDir: String
        get() {
            var resDir =  ""
            if (res.isEmpty()) {
                resDir = getResDir(notePath)
                res = FileUtils.getFileName(resDir)
            } else {
                resDir = FileUtils.getParentPath(notePath) + "/" + FileUtils.getFileName(res)
            }
           return if(resDir == File(PanelManager.noteFileDir).absolutePath) {
                ""
            } else {
                resDir
            }
        }

    public var resSuffix: String = "__res__"

    /**
     * Default is "<parent>/<name without suffix>" plus resSuffix. When that folder is missing, the
     * note's stored info is read and its resWithDir is used if res is set. Exceptions are
     * swallowed, and the default is returned even if absent.
     */
    public open fun getResDir(notePath: String): String {
        val resDir = FileUtils.getParentPath(notePath) + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + resSuffix
        if (File(resDir).exists()) {
            return resDir
        } else {
            try {
                val noteInfo = NoteFileUtils.getNoteInfo(notePath)
                if (noteInfo != null && noteInfo.res.isNotEmpty()) {
                    return noteInfo.resWithDir
                }
            } catch (e: Exception) {}
        }
        return resDir
    }

    public open fun createResDir() {
        // Stores the full path from getResDir. resWithDir only uses the last segment of res, so a
        // full path and a bare name resolve the same.
        res = getResDir(notePath)
    }

    public open fun setResWithSuffix(res: String) {
        // "a" becomes "a__res__" with the default suffix.
        this.res = res + resSuffix
    }

    public open fun isResDir(path: String): Boolean {
        return path.endsWith(resSuffix)
    }

    public open fun setCloudFile() {
        lastSyncUSN = -123
    }

    public open fun isCloudFile(): Boolean {
        // True only for the -123 marker while the resource folder has no page_usn.json yet.
        return lastSyncUSN == -123L && !File("${resWithDir}/page_usn.json").exists()
    }

    public var extendLeft: Float = 0F
    public var extendRight: Float = 0F

    public open fun getName(path: String): String {
        NoteFileUtils.checkNoteName(this, path)
        return name
    }

    public open val backgroundImageDir: String?
        get() = toBackgroundImageDir(resWithDir)

    public open fun toBackgroundImageDir(path: String): String {
        // The result ends with "/", so callers append file names directly.
        return path + "/bg/"
    }

    public var documentColor: Int = -1
    public fun hasExtend(): Boolean {
        // True when either side has a positive extension; negative values count as none.
        return extendLeft > 0 || extendRight > 0
    }

    public var minPageWidth: Int = 1000

    public val A4_WIDTH: Int = 595
    public val A4_HEIGHT: Int = 842
    public val A4_WIDTH_x2: Int = 1190
    public val A4_HEIGHT_x2: Int = 1684

    public var platform: String = ""

    @Serializable
    public enum class NoteType {
        @JsonNames("0")
        infinite,
        @JsonNames("1")
        limited,
        @JsonNames("2")
        document
    }

    @Serializable
    public enum class PageType {
        @JsonNames("0")
        paper,
        @JsonNames("1")
        document,
        @JsonNames("3")
        image
    }

    @Serializable
    public enum class PageOrientation{
        @JsonNames("0")
        portrait,
        @JsonNames("1")
        landscape
    }

    @Serializable
    public enum class NoteVersion {
        @JsonNames("0")
        old,
        @JsonNames("1")
        base,
        @JsonNames("2")
        split
    }

    public open fun addPdfUSN() {
        pdfUSN ++
    }

    public open fun addCatalogUSN() {
        catalogUSN ++
    }

    public open fun resetCloudUsn() {
        lastCatalogUSN = 0
        lastSyncPdfUSN = 0
        lastSyncUSN = 0
    }

    public open fun generalId(): String {
        return "note_${Utils.getUUID32()}"
    }

    // Assigns a freshly generated id to this note
    public open fun NoteInfo() {
        id = generalId()
    }

    public open fun noteInfoToString(info: NoteInfo): String? {
        return Utils.gsonToString(info)
    }

    public open fun stringToNoteInfo(info: String?): NoteInfo? {
        if (info == null) {
            return null
        }
        // Returns null for null input.
        return Utils.stringToGson<NoteInfo>(info, com.britefen.note.paint.gson.NoteInfo())
    }

    /**
     * These helpers use the constant resSuffix. The instance methods use the mutable resSuffix
     * field, so the two disagree if that field is changed.
     */
    public companion object {
        public fun generalId(): String {
            return "note_${Utils.getUUID32()}"
        }

        public fun noteInfoToString(info: NoteInfo): String {
            return Utils.gsonToString(info)
        }

        public fun isResDir(path: String): Boolean {
            return path.endsWith(resSuffix)
        }

        public fun getResDir(notePath: String): String {
            val resDir = FileUtils.getParentPath(notePath) + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + resSuffix
            if (File(resDir).exists()) {
                return resDir
            } else {
                try {
                    val noteInfo = NoteFileUtils.getNoteInfo(notePath)
                    if (noteInfo != null && noteInfo.res.isNotEmpty()) {
                        return noteInfo.resWithDir
                    }
                } catch (e: Exception) {}
            }
            return resDir
        }

        public val COVER_NONE: String = "none"
        public val COVER_CUSTOM: String = "custom"

        public val minPageWidth: Int = 1000

        public const val resSuffix: String = "__res__"
        public const val A4_WIDTH: Int = 595
        public const val A4_HEIGHT: Int = 842
        public const val A4_WIDTH_x2: Int = 1190
        public const val A4_HEIGHT_x2: Int = 1684
    }

    object A4_Page {
        /**
         * ratio is computed once when the object is initialized, 1487 / 2105 ≈ 0.706 here.
         * Changing width or height later leaves ratio stale.
         */
        var width = 1487
        var height = 2105
        var ratio = width.toFloat() / height
        /**
         * The hex literal exceeds Int range and is a Long, so toInt() keeps its 32 bits as an
         * opaque ARGB color.
         */
        var backgroundColor = 0xfffafafa.toInt()
    }

    object A5_Page {
        var width = 1051
        var height = 1488
        var ratio = width.toFloat() / height
        var backgroundColor = 0xfffafafa.toInt()
    }

    object B4_Page {
        var width = 1500
        var height = 2118
        var ratio = width.toFloat() / height
        var backgroundColor = 0xfffafafa.toInt()
    }

    object B5_Page {
        var width = 1056
        var height = 1500
        var ratio = width.toFloat() / height
        var backgroundColor = 0xfffafafa.toInt()
    }

    object A3_Page {
        var width = 2103
        var height = 2977
        var ratio = width.toFloat() / height
        var backgroundColor = 0xfffafafa.toInt()
    }

    object B3_Page {
        var width = 2118
        var height = 3000
        var ratio = width.toFloat() / height
        var backgroundColor = 0xfffafafa.toInt()
    }


    public override fun toString(): String {
        // Serializes the whole note, so any path getters that ran earlier are reflected in the
        // output. A null result becomes "".
        return noteInfoToString(this)?: ""
    }

}
