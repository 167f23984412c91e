/*
 * Removes the captured path from NoteFileUtils.savingPaths on invocation, like RemoveSavingPath.
 */
package com.britefen.note.paint.utils

internal class RemoveSavingPathDone(private val path: String) : () -> Unit {
    override fun invoke() {
        NoteFileUtils.savingPaths.remove(path)
    }
}
