/*
 * Wraps a path string as a file object: the path is normalized once into absolutePath, and name,
 * parent and the name without extension are derived from it on each access. Filesystem operations
 * go to underscore-prefixed helpers, and `_init` is handed the path as given rather than the
 * normalized one. Text reads and writes go through Utils with absolutePath.
 */
package com.britefen.note.paint.storage

import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.Utils

class File {

    val absolutePath: String

    /** 平台的文件对象 */
    var native: Any? = null

    constructor(parent: String, name: String) {
        // Joins with a slash whether or not parent already ends in one; absolutePath then passes
        // through removeDoubleSeparator, while _init still gets the joined string unchanged.
        val path = "$parent/$name"
        absolutePath = FileUtils.removeDoubleSeparator(path)
        _init(path)
    }

    constructor(path: String) {
        absolutePath = FileUtils.removeDoubleSeparator(path)
        _init(path)
    }

    val parent: String
        get() = FileUtils.getParentPath(absolutePath)

    val name: String
        get() = FileUtils.getFileName(absolutePath)

    fun listFiles(): List<File> {
        return _listFiles()
    }

    fun listFiles(filter: FilenameFilter): List<File> {
        val ss = listFiles()
        val files = ArrayList<File>()
        for (s in ss) {
            // The filter gets this file as dir and each child's file name as name.
            if (filter.accept(this, s.name)) {
                files.add(s)
            }
        }
        return files
    }

    /**
     * Unlike the FilenameFilter overload, this predicate sees each child's full absolutePath
     * rather than only its name.
     */
    fun listFiles(filter: (path: String) -> Boolean): List<File> {
        val ss = listFiles()
        val files = ArrayList<File>()
        for (s in ss) {
            if (filter(s.absolutePath)) {
                files.add(s)
            }
        }
        return files
    }

    fun exists(): Boolean {
        return _exists()
    }

    fun isDirectory(): Boolean {
        return _isDirectory()
    }

    fun isFile(): Boolean {
        return _isFile()
    }

    val nameWithoutExtension: String
        get() = FileUtils.getFileNameWithoutSuffix(absolutePath)

    fun mkdirs(): Boolean {
        return _mkdirs()
    }

    fun createNewFile(): Boolean {
        return _createNewFile()
    }

    fun length(): Long {
        return _length()
    }

    /**
     * Builds a new File from the parent path on each access, so the result is never null.
     */
    val parentFile: File?
        get() = File(parent)

    fun delete(): Boolean {
        return _delete()
    }

    fun renameTo(newFile: File): Boolean {
        return _renameTo(newFile)
    }

    fun lastModified(): Long {
        return _lastModified()
    }

    fun readText(): String {
        return Utils.readFromFile(absolutePath)
    }

    fun writeText(content: String): Unit {
        Utils.writeToFile(absolutePath, content)
    }

    companion object {
    }
}
