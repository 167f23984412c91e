/*
 * Holds the usn counter, stored and uploaded as JSON.
 */
package com.britefen.note.paint.misc

import kotlinx.serialization.Serializable

/**
 * 笔记数据更新usn
 */
@Serializable
class NoteDataInfo {
    var usn:Long = 0
}
