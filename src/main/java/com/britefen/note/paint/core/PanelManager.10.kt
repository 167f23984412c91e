package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.currentRootDirectory
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.obtenor.paint.core.NotePool

open class PanelManager {
    val workMode: WorkMode
    private val noteFileManager: NoteFileManager

    fun getUVolume(showLog: Boolean): Unit = TODO("getUVolume")

    fun setNoteInfo(info: NoteInfo) {
        getNote().noteInfo = info
    }

    @Throws(Exception::class)
    open fun newNoteLoad(manager: PanelManager, path: String, password: String?): Note? {
        // The page is created for the manager before the note is restored into it
        Page(manager)
        // A null password reaches restoreNote as an empty string, so restoreNote never receives
        // null.
        manager.noteFileManager.restoreNote(path, password ?: "")
        // The note comes from the manager passed in, not from this instance, so the result belongs
        // to whichever manager was restored.
        return manager.getNote()
    }

    companion object {
        val VERSION_ADD_ACTION_MANAGER: Int
        val VERSION_ADD_MOVEABLE_BACKGROUND: Int
        val VERSION_NEW_NOTE_INFO_STRUCT: Int
        val CURRENT_NOTE_VERSION: Int
        val NOTE_PASSWORD_LENGTH: Int
        val READ_NOTE_INDEX_ALL: Int
        val READ_NOTE_INDEX_STORE: Int
        val READ_NOTE_INDEX_DOCUMENT: Int
        val continuousPageLine: Float
        val DEFAULT_BACKGROUND_COLOR: Int
        var DEFAULT_BACKGROUND_MODE: Int
        var DEFAULT_BACKGROUND_INTERVAL: Int
        val notePool: NotePool
        /**
         * This list lives in the companion object, so it is shared by every panel instance.
         */
        val openedPanels: MutableList<PanelManager>
        val APP_NOTE_NAME: String
        var OCR_FILE_SUFFIX: String
        val NOTE_NCC_FLAG: ByteArray
        var MAX_MOVE_DISTANCE: Float
        val NOTE_NCC_HEAD: ByteArray
        val DEFAULT_OPERATING_DELAY: Int
        val LONG_OPERATING_DELAY: Int
        val MAX_COUNT_OF_DRAW: Int
        var ERASER_SIZES: Array<FloatArray>
        var ERASER_STD_SIZES: Array<FloatArray>
        /**
         * This listener is global to all panels. Setting it directly has the same effect as
         * calling setOnLinkListener.
         */
        var mOnLinkListener: OnLinkListener? = null
        var linkInfo: LinkInfo? = null

        val TEMP_DIR get() = "$appRootDir/temp/"
        val TEMP_IMAGE_DIR get() = "$TEMP_DIR/image/"
        /**
         * These are getters, not stored values, so each access rebuilds the path from the current
         * root directory and follows any change to it.
         */
        val NOTE_DIR: String
            get() = "${File.currentRootDirectory().absolutePath}/$APP_NOTE_NAME"
        val RECYCLED_NOTE_DIR: String
            get() = "$NOTE_DIR/recycled"
        val BACKUP_NOTE_DIR: String
            get() = "$NOTE_DIR/backup"
        val PDF_DOC_DIR: String
            get() = "$NOTE_DIR/note/.pdf/"
        val storageDirectory: String get() = File.currentRootDirectory().absolutePath
        val NOTE_FILE_DIR: String
            get() = "${File.currentRootDirectory().absolutePath}/$APP_NOTE_NAME/note"
        val resourceTempDirectory: String
            get() = "$NOTE_DIR/.resource_temp/"

        fun updateNoteInfo(noteInfo: NoteInfo, notePath: String, manager: PanelManager) {
            NoteFileUtils.updateNoteInfo(noteInfo, notePath, manager)
        }

        fun isNoteFile(file: File): Boolean {
            // The suffix check is case-sensitive, so a name ending in .NCC is not treated as a
            // note.
            return file.absolutePath.endsWith(".ncc")
        }

        fun isNotePath(path: String): Boolean {
            return path.endsWith(".ncc")
        }

        fun isFixedPageMode(info: NoteInfo): Boolean {
            // Only limited and document notes use fixed pages. Every other note type is laid out
            // continuously.
            return info.type == NoteInfo.NoteType.limited || info.type == NoteInfo.NoteType.document
        }

        /**
         * The app root is the note directory itself, so the temp and store directories are nested
         * under it.
         */
        val appRootDir: String get() = NOTE_DIR

        fun isFlash(path: String?): Boolean {
            if (path == null) return false
            return File(path).absolutePath.startsWith(File("${NOTE_DIR}flash").absolutePath)
        }

        fun isInNoteDir(path: String): Boolean {
            val ap = File(path).absolutePath
            return ap.startsWith(NOTE_FILE_DIR)
        }

        fun inNoteDir(path: String): Boolean {
            return File(path).absolutePath.startsWith(NOTE_FILE_DIR)
        }

        fun inBackup(path: String): Boolean {
            return File(path).absolutePath.startsWith(BACKUP_NOTE_DIR)
        }

        fun inRecycled(path: String): Boolean {
            return File(path).absolutePath.startsWith(RECYCLED_NOTE_DIR)
        }

        fun inOpenedPanelDir(notePath: String): Boolean {
            val path = File(notePath).absolutePath
            for (m in openedPanels) {
                // Matching is a plain string prefix test. A path counts as in use when it equals
                // an opened note's path or when that note's path starts with it.
                if (m.notePath.startsWith(path)) {
                    return true
                }
            }
            return false
        }

        fun removeAppDir(path: String): String {
            var path = path
            val noteDir = FileUtils.removeLastSeparator(appRootDir)
            path =
                FileUtils.removeDoubleSeparator(FileUtils.removeLastSeparator(path))
            // The directory string is used as a regex and only its first match is removed. With
            // app root /r/N, the path /r/N/note/a.ncc becomes note/a.ncc.
            path = path.replaceFirst(noteDir.toRegex(), "")
            if (path.startsWith("/")) {
                path = path.substring(1)
            }
            return path
        }

        fun addAppDir(path: String): String {
            val file = File(appRootDir)
            // An empty path maps to the app root itself instead of a path with a trailing
            // separator.
            return if (path.isEmpty()) {
                file.absolutePath
            } else {
                FileUtils.removeDoubleSeparator(file.absolutePath + "/" + path)
            }
        }

        val STORE_DIR get() = "$NOTE_DIR/store/"
        fun PASTER_MATERIALS_TEMP_FILE_PATH() = "${STORE_DIR}/paster.temp"
        fun PASTER_PAGE_TEMP_FILE_PATH() = "${STORE_DIR}/paster_page.temp"
        fun PASTER_PAGE_TEMP_FILE_DIR() = "${STORE_DIR}/paster_page"

        fun isDownEvent(action: PointerEventType) = action == PointerEventType.Press

        /**
         * Exit is treated as an up event too, so a pointer leaving the panel ends the gesture just
         * like a release.
         */
        fun isUpEvent(action: PointerEventType) =
            action == PointerEventType.Release || action == PointerEventType.Exit

        fun isStylusEvent(event: PanelEvent) = event.isStylus

        fun removeNoteDir(path: String): String {
            val prefix = FileUtils.removeLastSeparator(NOTE_FILE_DIR)
            // As in removeAppDir, the prefix is treated as a regex and a leading slash is dropped,
            // so the result is relative to the note file directory.
            return path.replaceFirst(prefix.toRegex(), "").let {
                if (it.startsWith("/")) it.substring(1)
                else it
            }
        }

        fun addNoteDir(path: String): String {
            val file = File(noteFileDir)
            return if (path.isEmpty()) {
                file.absolutePath
            } else {
                FileUtils.removeDoubleSeparator(file.absolutePath + "/" + path)
            }
        }

        fun checkNoteName(noteInfo: NoteInfo, path: String?) {

        }

        fun calculateGridColor(color: Int): Int {
            return Utils.calculateContrastingColor(color)
        }

        fun setOnLinkListener(l: OnLinkListener?) {
            mOnLinkListener = l
        }

        fun hasLinkInfo(): Boolean {
            return linkInfo != null
        }

        val backupNoteDir: String
            get() = ""
        val noteFileDir: String
           get() = ""
        val pdfDocDir: String
            get() = ""

        val noteWareInfoFilePath: String
            get() = "${NOTE_FILE_DIR}/note.flag"
        val noteWareInfoFileBackupPath: String
            get() = "$NOTE_DIR/note.flag"
        /**
         * This name must match the last segment of both note.flag paths above, since it is used as
         * their relative form.
         */
        val noteWareInfoFileRelativePath: String
            get() = "note.flag"
        val netSyncTempFilePath: String
            get() = "$TEMP_DIR/net.temp"
        val noteDataInfoFileRelativePath: String
            get() = "note_data.json"
        val noteDataInfoFilePath: String
            get() = "$NOTE_FILE_DIR/$noteDataInfoFileRelativePath"
        val noteActionRecorderFileRelativePath: String
            get() = "action_recorder.json"
        val noteActionRecorderFilePath: String
            get() = "$NOTE_FILE_DIR/$noteActionRecorderFileRelativePath"
    }

    interface ContinuousPageRunner {
        fun run(page: Page, sm: ShapeMatrix, pageIndex: Int): Boolean
    }

    interface NoteLocationListener {
        fun onChanged(noteLocationStack: NoteLocationStack)
    }

    interface OnNotePageChanged {
        fun onChanged(update: Boolean)
        fun onReset()
    }

    interface OnDoubleClickListener {
        fun onDoubleClick(x: Float, y: Float): Boolean
    }

    interface OnFuncSelectListener {
        fun onMaterialCheckInUpEvent(
            manager: PanelManager,
            upPosition: PointF,
            material: Material?
        ): Boolean
    }

    interface OnAreaSelectListener {
        fun onAreaSelectStarted(manager: PanelManager, x: Float, y: Float)
        fun onAreaSelecting(manager: PanelManager, rect: Rect?)
        fun onAreaSelectReleased(
            manager: PanelManager,
            rect: Rect?,
            bitmap: ImageBitmap?
        )
    }

    interface OnTextSelectListener {
        fun onTextSelectStarted(manager: PanelManager)
        fun onTextSelecting(manager: PanelManager, textRect: Rect?, text: String?)
        fun onTextSelectReleased(
            manager: PanelManager,
            textRect: Rect?,
            text: String?,
            changed: Boolean
        )
    }

    interface OnEditTextListener {
        fun onEditText(text: Text?, offset: Int)
    }

    enum class WorkMode {
        normal,
        templateEditing,
        reading,
        flashCards
    }
}
