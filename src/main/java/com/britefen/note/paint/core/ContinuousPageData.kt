/*
 * An immutable holder for a page, an sm ShapeMatrix and a pindex integer.
 */
package com.britefen.note.paint.core

internal class ContinuousPageData(
    val page: Page,
    val sm: ShapeMatrix,
    val pindex: Int
)
