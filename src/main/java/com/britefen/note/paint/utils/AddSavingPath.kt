/*
 * Adds the captured path to NoteFileUtils.savingPaths when invoked.
 */
package com.britefen.note.paint.utils

internal class AddSavingPath(private val path: String) : () -> Unit {
    override fun invoke() {
        NoteFileUtils.savingPaths.add(path)
    }
}
