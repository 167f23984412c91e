/*
 * Fixed page dimensions; PageManager uses A4_Width for every page's width.
 */
package com.britefen.note.paint.core

open class PageSize {
    companion object {
        val A4_Width = 1080f
        val A4_Height = 1920f
    }
}
