package com.britefen.note.paint.core

/** Allow swiping "vertically", "horizontally", or in "continuous" presentation.  */
enum class SwipeOrientation {
    /**
     * Entries are listed in this order, so CONTINUOUS has ordinal 2.
     */
    VERTICAL, HORIZONTAL, CONTINUOUS
}
