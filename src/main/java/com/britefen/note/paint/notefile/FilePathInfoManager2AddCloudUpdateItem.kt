/*
 * When invoked, adds the id to the shared cloud update list unless it is already there, so each id
 * appears once.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2AddCloudUpdateItem(private val id: String) : Function0<Unit> {
    override fun invoke() {
        if (!FilePathInfoManager2.cloudUpdateList.contains(id)) {
            FilePathInfoManager2.cloudUpdateList.add(id)
        }
    }
}
