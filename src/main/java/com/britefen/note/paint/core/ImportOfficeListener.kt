/*
 * Callback base for an office-file import: every hook does nothing and isCanceled returns false,
 * so subclasses override only the events they need.
 */
package com.britefen.note.paint.core

open class ImportOfficeListener {

    open fun onImportOfficeStart() {
    }

    open fun onImportOfficeEnd(path: String, result: Boolean) {
    }

    open fun isCanceled() = false

    open fun onUploading() {}
    open fun onUploadProcess(process: Int) {}
    open fun onDownloadStart(size: Int) {}
    open fun onDownloadSize(size: Int)  {}
    open fun onImportOfficeError(path: String) {}

    open fun onImportOfficeProgress(progress: Int) {}
}
