/*
 * When invoked, tells each registered listener, in list order, that info was added.
 */
package com.britefen.note.paint.notefile

internal class FilePathInfoManager2OnAdded(private val info: PathInfo) : Function0<Unit> {
    override fun invoke() {
        for (listener in FilePathInfoManager2.listeners) {
            listener.onAdded(info)
        }
    }
}
