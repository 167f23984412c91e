/*
 * When invoked, empties the shared hide list.
 */
package com.britefen.note.paint.notefile

private object FilePathInfoManager2ClearHideList : Function0<Unit> {
    override fun invoke() {
        FilePathInfoManager2.hideList.clear()
    }
}
