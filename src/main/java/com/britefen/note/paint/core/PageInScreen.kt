package com.britefen.note.paint.core

/**
 * The range of page indexes on screen, from first to last. It starts empty and grows as pages
 * are visited.
 */
class PageInScreen {
    var first = Int.MAX_VALUE
    var last = Int.MIN_VALUE
}
