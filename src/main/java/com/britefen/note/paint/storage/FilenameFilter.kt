package com.britefen.note.paint.storage

/**
 * A function or lambda for filtering files by path and name.
 */
fun interface FilenameFilter {

    /**
     * Checks to see if a specified file should be included in a file list.
     *
     * @param dir  the File directory to check against
     * @param name the filename within the directory
     * @return true if the specified file should be included in a file list
     */
    fun accept(dir: File, name: String): Boolean
}
