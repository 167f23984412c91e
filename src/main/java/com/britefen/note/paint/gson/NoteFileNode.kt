/*
 * Holder for one mutable list of strings, empty by default.
 */
package com.britefen.note.paint.gson

/**
 * 当前笔记目录下的文件列表
 */
class NoteFileNode {
    var files: MutableList<String> = arrayListOf()
}
