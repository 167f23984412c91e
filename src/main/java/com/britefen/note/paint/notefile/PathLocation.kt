/*
 * Names which part of the note store a path lies in, or all.
 */
package com.britefen.note.paint.notefile

enum class PathLocation {
    all,
    note,   //在笔记部分
    recycle, //在回收站部分
}
