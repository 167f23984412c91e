/*
 * Lists the pen kinds; when JSON is decoded, each also accepts the numeric string shown as an
 * alternative name.
 */
package com.britefen.note.paint.core

import kotlinx.serialization.json.JsonNames

enum class PenType {
    @JsonNames("0")
    TYPE_STEEL_PEN,
    @JsonNames("1")
    TYPE_NITE_WRITER,
    @JsonNames("2")
    TYPE_BRUSH,
    @JsonNames("3")
    TYPE_LASER,

    @JsonNames("4")
    TYPE_LASER_LINE;
}
