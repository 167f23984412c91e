/*
 * When invoked, tells each registered listener, in list order, that info was updated, via
 * onUpdated.
 */
package com.britefen.note.paint.notefile

internal class FilePathInfoManager2OnUpdated(private val info: PathInfo) : Function0<Unit> {
    override fun invoke() {
        for (listener in FilePathInfoManager2.listeners) {
            listener.onUpdated(info)
        }
    }
}
