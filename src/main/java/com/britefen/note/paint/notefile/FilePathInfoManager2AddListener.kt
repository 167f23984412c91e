/*
 * When invoked, registers the listener on the shared listener list unless it is already there, so
 * a listener is not called twice per event.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2AddListener(private val listener: FilePathInfoManager2.InfoListListener) :
    Function0<Unit> {
    override fun invoke() {
        if (!FilePathInfoManager2.listeners.contains(listener)) {
            FilePathInfoManager2.listeners.add(listener)
        }
    }
}
