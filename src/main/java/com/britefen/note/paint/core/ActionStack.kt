/*
 * Keeps an undo/redo history as a list plus a cursor, current. Actions before the cursor are
 * applied and come back from getDrawActions, and those from the cursor onward are undone and can
 * be redone. undo and redo only move the cursor, while add drops everything past it.
 * saveCurrentStack and restoreStack snapshot the list and cursor and put them back, and
 * serialization covers only a version and userId.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.action.Action
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

class ActionStack {
    private val serialVersionUID: Long = 20190429L

    /**
     * The count of applied actions, which undo lowers and redo raises; add, pop, and a remove or
     * removeAll that removes something all move it to the end of the list.
     */
    var current: Int = 0
    var userId: Int = 0
    var actions: MutableList<Action> = ArrayList()
    var sharedActions: Boolean = false

    var saveActions: List<Action>? = null
    var saveCurrent: Int = 0

    /**
     * A linear scan that returns the first action with a matching id, or null when none matches.
     */
    fun getActionById(id: Int): Action? {
        for (act in this.actions) {
            if (act.id == id) {
                return act
            }
        }
        return null
    }

    fun add(page: Page, action: Action) {
        this.sharedActions = true

        action.page = page
        this.add(action)
    }

    fun hasSaveStack(): Boolean {
        return this.saveActions != null
    }

    fun clearSaveStack() {
        if (this.saveActions != null) {
            this.saveActions = null
        }
    }

    fun saveCurrentStack() {
        // Copies the list but not the actions, so later edits to an action also show in the
        // snapshot.
        this.saveActions = ArrayList(this.actions)
        this.saveCurrent = this.current
    }

    /**
     * Replaces the contents in place, so the same list object is kept, and then always drops the
     * snapshot; with no snapshot the stack is left unchanged.
     */
    fun restoreStack() {
        if (this.saveActions != null) {
            this.actions.clear()
            this.actions.addAll(this.saveActions!!)
            this.current = this.saveCurrent
        }
        this.saveActions = null
    }

    /**
     * Example: with actions [A,B,C] and current 1, D is inserted at index 1 to give [A,D,B,C] and
     * current becomes 2; since 2 is not 4, the list is cut to [A,D] and current stays 2.
     */
    fun add(action: Action) {
        // Clamps a cursor that is past the end so the insert index stays valid.
        if (this.current >= this.actions.size) {
            this.current = this.actions.size
        }

        this.actions.add(this.current, action)
        this.current++
        if (this.current != this.actions.size) {
            val acts: MutableList<Action> = ArrayList()
            for (i in 0..<this.current) {
                acts.add(this.actions[i])
            }

            this.actions.clear()
            this.actions.addAll(acts)
            this.current = this.actions.size
        }
    }

    /**
     * A successful removal moves the cursor to the end, so actions that had been undone count as
     * applied again.
     */
    fun remove(action: Action?) {
        if (this.actions.remove(action)) {
            this.current = this.actions.size
        }
    }

    fun removeAll(a: ArrayList<Action>) {
        if (this.actions.removeAll(a)) {
            this.current = this.actions.size
        }
    }

    /**
     * Removes the last entry wherever the cursor is, then moves the cursor to the end.
     */
    fun pop() {
        val size = this.actions.size
        if (size > 0) {
            this.actions.removeAt(size - 1)
            this.current = this.actions.size
        }
    }

    val actionCount: Int
        get() {
            return this.actions.size
        }

    fun getCurrentActionIndex(): Int {
        return this.current
    }

    /**
     * Only indexes below the action count are accepted; the end position can only be reached
     * through redo or add.
     */
    fun setCurrentActionIndex(current: Int): Boolean {
        if (current >= this.actions.size) {
            return false
        }

        this.current = current
        return true
    }

    fun getAction(index: Int): Action? {
        return if (index >= 0 && index < this.actions.size) {
            this.actions[index]
        } else {
            null
        }
    }

    /**
     * Returns the most recently applied action, which undo would revert, or null when nothing is
     * applied.
     */
    fun getLastAction(): Action? {
        val actCurr = this.current - 1
        return if (actCurr >= 0 && actCurr < this.actions.size) {
            this.actions[actCurr]
        } else {
            null
        }
    }

    /**
     * Returns the action at the cursor, which redo would reapply, or null when nothing is undone.
     */
    fun getCurrentAction(): Action? {
        val actCurr = this.current
        return if (actCurr >= 0 && actCurr < this.actions.size) {
            this.actions[actCurr]
        } else {
            null
        }
    }

    fun undo(): Boolean {
        XLog.dbg("undo: " + this.current)
        if (this.current > 0) {
            this.current--
            return true
        }

        return false
    }

    fun canUndo(): Boolean {
        return this.current > 0
    }

    fun canRedo(): Boolean {
        return this.current < this.actions.size
    }

    fun redo(): Boolean {
        if (this.current < this.actions.size) {
            this.current++
            return true
        }

        return false
    }

    /**
     * Returns a live subList view rather than a copy, and a structural change to actions makes
     * that view throw on later use.
     */
    fun getDrawActions(): List<Action> {
        return if (this.current == 0) ArrayList() else this.actions.subList(
            0,
            this.current
        )
    }

    fun clearActions() {
        this.current = 0
        for (action in this.actions) {
            action.free()
        }
        this.actions.clear()
    }

    /**
     * Makes a shallow copy: a new list holding the same action objects, without sharedActions or
     * the save snapshot.
     */
    fun clone(): ActionStack {
        val actionStack = ActionStack()
        actionStack.current = this.current
        actionStack.actions = ArrayList(this.actions)
        actionStack.userId = this.userId
        return actionStack
    }

    fun writeObject(out: NoteOutput): Boolean {
        // Only the format version and userId are written; the actions themselves are not stored
        // here.
        out.write(Utils.intToByteArray(VERSION))
        out.write(Utils.intToByteArray(this.userId))
        return true
    }

    fun readObject(i: NoteInput): Boolean {
        val buffer = ByteArray(4)
        val version = Utils.readInputStreamInt(i, buffer)
        // userId is read only when the stored version equals VERSION; otherwise it keeps its
        // current value.
        if (version == VERSION) {
            this.userId = Utils.readInputStreamInt(i, buffer)
        }
        return true
    }

    private val VERSION = 2

    class Step(private val page: Page, private val action: Action)
}
