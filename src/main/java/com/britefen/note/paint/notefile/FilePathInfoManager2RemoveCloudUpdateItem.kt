/*
 * When invoked, removes the id from the shared cloud update list if present; an id not in the list
 * leaves it unchanged.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2RemoveCloudUpdateItem(private val id: String) : Function0<Unit> {
    override fun invoke() {
        if (FilePathInfoManager2.cloudUpdateList.contains(id)) {
            FilePathInfoManager2.cloudUpdateList.remove(id)
        }
    }
}
