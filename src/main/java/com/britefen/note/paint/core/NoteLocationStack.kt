/*
 * Keeps a back/forward history of note locations for one PanelManager, like a browser history.
 * current and last together act as the cursor. After backward or jumpTo the shown entry is
 * histories[current] and last is greater than current; after forward or addLocation the shown
 * entry is histories[current - 1]. canBackward and canForward read the same pair, so every move
 * must keep that relation. backward, forward and addLocation each end by calling
 * panelManager.updateNoteLocation().
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.gson.NoteLocation
import com.britefen.note.paint.utils.Utils

class NoteLocationStack(val panelManager: PanelManager) {

    // 定位历史记录
    var histories: MutableList<NoteLocation> = mutableListOf()
    var current: Int = 0
    private var last = 0

    fun canBackward(): Boolean {
        var backwardIndex = current - 1
        // After a forward step the shown entry is current - 1, so the one before it is current -
        // 2.
        if (last < current) backwardIndex --
        return backwardIndex >= 0 && backwardIndex < histories.size;
    }

    fun canForward(): Boolean {
        var forwardIndex = current
        // After a backward step the shown entry is current itself, so the next one is current + 1.
        if (last > current) forwardIndex++
        return histories.size > forwardIndex && forwardIndex >= 0
    }

    fun jumpTo(position: Int): NoteLocation? {
        if (!Utils.isInListRange(position, histories)) {
            return null
        }
        val location = histories[position]
        // The state matches a backward() landing on position, so backward() and forward() step from it.
        last = position + 1
        current = position
        return location
    }

    fun backward(): NoteLocation? {
        if (!canBackward()) {
            return null
        }
        // At the end of the history the live page is recorded first, so a later forward can return
        // to it. Example: histories [A, B] while viewing page C becomes [A, B, C], current stays
        // 2, and the step below returns B.
        if (current == histories.size) {
            // 如果是最后一个位置，需要保存当前位置
            val page = panelManager.currentPage
            if (page != null) {
                val currentLocation = NoteLocation()
                val lastLocation = histories[histories.size - 1]
                currentLocation.noteId = panelManager.note.noteInfo.id
                currentLocation.pageId = page.getId()
                currentLocation.shapeMatrix.set(panelManager.shapeMatrix)
                if (lastLocation.noteId != currentLocation.noteId || lastLocation.pageId != currentLocation.pageId) {
                    // 只有noteId或pageId不同时才保存
                    currentLocation.name = "${panelManager.noteName}-${
                        if (page.name.isEmpty()) panelManager.getCurrentPageIndex() + 1 else page.name
                    }"
                    histories.add(currentLocation)
                }
            }
        }
        if (last >= current) {
            last = current
            current--
        } else {
            // Reversing after a forward step moves two, because that step left current one past
            // the shown entry.
            last = current
            current -= 2
        }
        if (!Utils.isInListRange(current, histories)) {
            return null
        }
        val l = histories[current]
        panelManager.updateNoteLocation()
        return l
    }

    fun forward(): NoteLocation? {
        if (!canForward()) {
            return null
        }

        if (last <= current) {
            last = current
            current += 1
        } else {
            // After a backward step current is the shown index, so moving two makes current - 1
            // the next entry. Example: shown at 0 with last 1 gives current 2 and returns
            // histories[1].
            last = current
            current += 2
        }

        if (!Utils.isInListRange(current - 1, histories)) {
            return null
        }

        val l = histories[current - 1]
        panelManager.updateNoteLocation()
        return l
    }

    fun addLocation(location: NoteLocation) {
        if (location.noteId.isEmpty()) {
            return
        }
        val count = histories.size
        if (count > 0) {
            val l = histories[count - 1]
            // Only the newest entry is checked for a repeat, compared with ==.
            if (l == location) {
                // 不重复记录
                return
            }
        }
        // 表明往回走了
        if (last > current) {
            // After going back, the new location is inserted right after the shown entry, and
            // everything beyond it is dropped below.
            current++
        }
        if (current > histories.size) {
            current = histories.size
        }
        if (current < 0) {
            current = 0
        }
        histories.add(current, location)
        current++

        if (current != histories.size) {
            var ix = current
            while (ix < histories.size) {
                // removeAt at a fixed index shifts later entries down, so this loop cuts the list
                // to length current.
                histories.removeAt(ix)
            }
            current = histories.size
        }

        // Drops the oldest entries until nine remain, moving current down with them so it still
        // equals the size.
        while (histories.size >= 10) {
            histories.removeAt(0)
            current--
        }
        last = current
        panelManager.updateNoteLocation()
    }
}
