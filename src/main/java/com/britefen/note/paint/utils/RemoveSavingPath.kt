/*
 * Removes the captured path from NoteFileUtils.savingPaths when invoked.
 */
package com.britefen.note.paint.utils

internal class RemoveSavingPath(private val path: String) : () -> Unit {
    override fun invoke() {
        NoteFileUtils.savingPaths.remove(path)
    }
}
