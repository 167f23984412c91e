/*
 * When invoked, unregisters the listener from the shared list; a listener that was never
 * registered leaves the list unchanged.
 */
package com.britefen.note.paint.notefile

internal class FilePathInfoManager2RemoveListener(private val listener: FilePathInfoManager2.InfoListListener) : Function0<Unit> {
    override fun invoke() {
        FilePathInfoManager2.listeners.remove(listener)
    }
}
