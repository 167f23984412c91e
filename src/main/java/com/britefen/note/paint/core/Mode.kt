/*
 * Enumerates the interaction modes of the drawing panel, from painting and erasing to inserting
 * space.
 */
package com.britefen.note.paint.core

enum class Mode {
    PAINT,
     ERASE_SIZE,
     ERASE_MATERIAL,
     SELECTION,
     MOVE,
    DRAW_SHAPE,
    DRAW_TEXT,
    INSERT_SPACE,
    INSERT_COLUMN_SPACE,
    EXCERPT_FLASHCARD,
    MAX;

}
