package com.britefen.note.paint.utils

/**
 * Trailer flags of the .ncc file.
 */
class Flag {
    companion object {
        // The last int of a note whose info is json; NoteFileUtils.getNoteInfo accepts 85 and 92
        // there, and SaveNoteResult ends a saved note with 92.
        const val NCC_GSON_FILE_FLAG = 92

        // Marks the info offset in a store file (head 538320920). It differs from the tail flags
        // 55, 85 and 92, PAGE_FLAG 4660 and the head and end flags.
        const val NOTE_INFO_FLAG = 66
    }
}
