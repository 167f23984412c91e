/*
 * Declares callbacks placed around reading, writing, closing and freeing notes and page content.
 * None of them returns a value, so an implementation can prepare or observe but cannot report an
 * outcome as the menu and touch hooks do.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.core.PageKey
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo

interface PanelStorageDelegate {
    fun beforeReadNote(manager: PanelManager, noteInfo: NoteInfo)
    fun beforeWriteNote(manager: PanelManager, note: Note)
    /**
     * This is the only storage hook without a PanelManager parameter, so any manager state must
     * come from the note or the implementation itself.
     */
    fun beforeCloseNote(note: Note)
    fun beforeReadPageContent(manager: PanelManager, pageKey: PageKey)
    fun beforeWritePageContent(manager: PanelManager, pageKey: PageKey)
    fun beforeFreePageContent(manager: PanelManager, pageKey: PageKey)
    fun afterFreePageContent(manager: PanelManager, pageKey: PageKey)
    fun afterPathsChanged()
}
