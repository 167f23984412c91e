/*
 * A page visitor that, at the page with index setIndex, sets sm from that page's matrix and
 * returns true; every other page returns false.
 */
package com.britefen.note.paint.core

internal class SetIndexMatcher(private val setIndex:Int, private val sm: ShapeMatrix) : (Page, ShapeMatrix, Int) -> Boolean {
    override fun invoke( p: Page,  s: ShapeMatrix,  pindex: Int): Boolean {
        if (pindex == setIndex) {
            sm.set(s)
            return true
        }
        return false
    }

}
