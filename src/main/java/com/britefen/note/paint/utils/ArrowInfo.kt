/*
 * Mutable holder for an arrow flag, false by default, and a position that starts at -1.
 */
package com.britefen.note.paint.utils

class ArrowInfo {
    var arrow = false
    var arrowPosition = -1

}
