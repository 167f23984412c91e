/*
 * When invoked, appends the info's id to the parent's children, sets the parent's lmf to the
 * current time, and sets the caller's shared conflict flag to true.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.utils.Utils
import kotlin.jvm.internal.Ref

private class FilePathInfoManager2CheckInfoListConflict(private val parent: PathInfo, private val info: PathInfo, private val hasConflict: Ref.BooleanRef) :
    Function0<Unit> {
    override fun invoke() {
        parent.children.add(info.id)
        parent.lmf = Utils.currentTime()
        hasConflict.element = true
    }
}
