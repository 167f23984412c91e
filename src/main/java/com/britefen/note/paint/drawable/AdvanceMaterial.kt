/*
 * Optional lock flag for materials; by default setting is ignored and isLocked() reports false.
 */
package com.britefen.note.paint.drawable

interface AdvanceMaterial {
    fun setLocked(lock : Boolean) {}
    fun isLocked(): Boolean = false
}
