/*
 * Wraps one ActionStack and gives it a versioned binary form. writeObject writes a 4-byte version
 * and then the stack's own data, and readObject reads them back in the same order and keeps the
 * version it finds. actions and isEmpty read straight through to the stack's list.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.action.Action
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.Utils

class ActionManager {
    var version = 1
    var actionStack: ActionStack = ActionStack()
        private set

    fun writeObject(out: NoteOutput): Boolean {
        out.write(Utils.intToByteArray(this.version))
        if (!this.actionStack.writeObject(out)) {
            return false
        }

        return true
    }

    fun readObject(input: NoteInput): Boolean {
        val buf = ByteArray(4)
        this.version = Utils.readInputStreamInt(input, buf)
        if (!this.actionStack.readObject(input)) {
            return false
        }

        return true
    }

    /**
     * Only the stack is copied, so the copy's version stays at its default of 1.
     */
    fun clone(): ActionManager {
        val am = ActionManager()
        am.actionStack = this.actionStack.clone()
        return am
    }

    fun clearActions() {
        this.actionStack.clearActions()
    }

    val actions: MutableList<Action>
        get() {
            return this.actionStack.actions
        }

    fun isEmpty(): Boolean {
        return this.actionStack.actions.isEmpty()
    }
}
