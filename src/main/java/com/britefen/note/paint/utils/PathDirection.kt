/*
 * Winding direction, clockwise or counter-clockwise, for the Path extension helpers.
 */
package com.britefen.note.paint.utils

enum class PathDirection{
    CW,
    CCW
}
