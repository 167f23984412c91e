/*
 * Ways a shape can be painted: as an outline, filled, or both.
 */
package com.britefen.note.paint.drawable

enum class DrawType {
    stroke, fill, fillStroke
}
