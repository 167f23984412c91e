/*
 * Replaces the info JSON at the end of a split-format note in place. The file is first copied to
 * tmpFile as a backup. The trailer is read, the file is cut at the info offset, and the new JSON
 * and the same trailer are written. If the result cannot be read back, the file is restored from a
 * valid backup or, for the manager's open note, saved again. The new usn, cover and name fields
 * are then copied into any NoteInfo already held in memory for that path. The Ref holders let the
 * caller close the streams and see the result.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.storage.NoteOutPutStream
import kotlin.jvm.internal.Ref

/**
 * fp holds the reading stream and radFile the writing one; both are cleared once closed, so the
 * finally block closes only what is still open.
 */
internal class UpdateNoteInfoAction(
    private val file: File,
    private val tmpFile: File,
    private val fp: Ref.ObjectRef<NoteByteInputStream?>,
    private val path: String,
    private val info: NoteInfo?,
    private val tmpPath: String,
    private val manager: PanelManager?,
    private val result: Ref.BooleanRef,
    private val radFile: Ref.ObjectRef<NoteOutPutStream?>
) : () -> Unit {

    override fun invoke() {
        try {
            Utils.currentTime()
            try {
                // A failed backup copy is ignored; the recovery step below then finds no usable
                // tmpFile.
                FileUtils.copyFile(file, tmpFile)
            } catch (e: Exception) {
            }
            fp.element = NoteByteInputStream(path)
            val raFile = NoteOutPutStream(path)
            radFile.element = raFile
            val fileLength = fp.element!!.length()
            fp.element!!.seek(fileLength - 4)
            val buffer = ByteArray(4)
            // Only OLD_FILE_FLAG and NCC_GSON_FILE_FLAG trailers are rewritten; any other flag
            // leaves the file untouched.
            when (Utils.readInputStreamInt(fp.element!!, buffer)) {
                PanelManager.OLD_FILE_FLAG, Flag.NCC_GSON_FILE_FLAG -> {
                    val jsonInfo = Utils.gsonToString(info)
                    // Trailer: content size, info offset, format flag
                    fp.element!!.seek(fileLength - 12)
                    val jsonSize = Utils.readInputStreamInt(fp.element!!, buffer)
                    val infoSize = Utils.readInputStreamInt(fp.element!!, buffer)
                    fp.element!!.close()
                    fp.element = null
                    // The file is cut at the info offset, dropping the old JSON and trailer. For
                    // example, with infoSize 4200 the file becomes 4200 bytes, then gets
                    // [length][JSON][jsonSize][4200][flag], so the offset stays valid.
                    raFile.setLength(infoSize.toLong())
                    raFile.seek(infoSize.toLong())
                    val jsonBytes = jsonInfo.bytes()
                    // The length prefix is the UTF-8 byte count from String.bytes.
                    raFile.write(Utils.intToByteArray(jsonBytes.size))
                    raFile.write(jsonBytes)
                    raFile.write(Utils.intToByteArray(jsonSize))
                    raFile.write(Utils.intToByteArray(infoSize))
                    raFile.write(Utils.intToByteArray(Flag.NCC_GSON_FILE_FLAG))
                    raFile.close()
                    radFile.element = null
                    val nsi = NoteFileUtils.getNoteStorageInfo(File(path))
                    val ni = NoteFileUtils.getNoteInfo(path)
                    // If the rewritten file gives no storage info or no note info, the backup is
                    // copied back when it reads cleanly; failing that, the manager's open note at
                    // this path is marked dirty and saved again.
                    if (nsi == null || ni == null) {
                        var isDirtyBackup = false
                        if (tmpFile.exists()) {
                            val nsiTmp = NoteFileUtils.getNoteStorageInfo(tmpFile)
                            val niTmp = NoteFileUtils.getNoteInfo(tmpPath)
                            if (nsiTmp != null && niTmp != null) {
                                FileUtils.copyFile(tmpFile, file)
                                isDirtyBackup = true
                            }
                        }
                        if (!isDirtyBackup && manager != null) {
                            if (path == manager.getNotePath()) {
                                manager.setDirty(true)
                                manager.noteFileManager.saveNote(manager.note, manager.getNotePath())
                            }
                        }
                    }
                    var cachedInfo: NoteInfo? = null
                    // The last opened panel showing this path supplies the cached info; the note
                    // pool is consulted only when no panel has it.
                    for (m in PanelManager.openedPanels) {
                        if (m.getNotePath() == path) {
                            cachedInfo = m.getNoteInfo()
                        }
                    }
                    if (cachedInfo == null) {
                        val note = PanelManager.notePool.get(path, false)
                        if (note != null) {
                            cachedInfo = note.noteInfo
                        }
                    }
                    // Only the sync counters, cover fields and name are copied, so other in-memory
                    // edits to the cached info are kept.
                    cachedInfo?.let {
                        it.usn = info!!.usn
                        it.lastSyncUSN = info!!.lastSyncUSN
                        it.catalogUSN = info!!.catalogUSN
                        it.pdfUSN = info!!.pdfUSN
                        it.lastSyncPdfUSN = info!!.lastSyncPdfUSN
                        it.cover = info!!.cover
                        it.coverColor = info!!.coverColor
                        it.coverSN = info!!.coverSN
                        it.lastNetCover = info!!.lastNetCover
                        it.name = info!!.name
                    }
                    if (tmpFile.exists()) {
                        tmpFile.delete()
                    }
                }
            }
            // result becomes true whenever no exception escaped, including when the trailer flag
            // matched neither case.
            result.element = true
        } catch (e: Exception) {
            XLog.error("updateNoteInfo: $path", e)
        } finally {
            try {
                fp.element?.close()
                radFile.element?.close()
            } catch (e: Exception) {
            }
        }
    }
}
