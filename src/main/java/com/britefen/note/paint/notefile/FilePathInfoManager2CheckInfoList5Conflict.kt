package com.britefen.note.paint.notefile

import com.britefen.note.paint.utils.Utils
import kotlin.jvm.internal.Ref

/**
 * Same steps as the "4" variant: link info under parent, stamp the time, raise the shared conflict
 * flag.
 */
private class FilePathInfoManager2CheckInfoList5Conflict(private val parent: PathInfo, private val info: PathInfo, private val hasConflict: Ref.BooleanRef) :
    Function0<Unit> {
    override fun invoke() {
        parent.children.add(info.id)
        parent.lmf = Utils.currentTime()
        hasConflict.element = true
    }
}
