/*
 * Backs the shared File type on the JVM by keeping a java.io.File in its native field and passing
 * each query to it. _init must run first; while native holds no java.io.File, the other calls
 * return false, 0, -1 or an empty list. The ByteArray converters read big-endian values from the
 * start of the array and throw if it is too short.
 */
package com.britefen.note.paint.storage

import java.nio.ByteBuffer

fun File._init(path: String): Boolean {
    native = java.io.File(path)
    return true
}

fun File._exists():Boolean{
    return (native as? java.io.File)?.exists()?: false
}

fun File.Companion.currentRootDirectory(): File {
    val path = System.getProperty("user.dir")!!
    return File(path)
}

fun File._lastModified(): Long{
    return (native as? java.io.File)?.lastModified()?: 0
}

fun File._isFile(): Boolean{
    return (native as? java.io.File)?.isFile?: false
}

fun File._isDirectory(): Boolean{
    return (native as? java.io.File)?.isDirectory?: false
}

fun File._delete(): Boolean{
    return (native as? java.io.File)?.delete()?: false
}

fun File._mkdirs(): Boolean{
    return (native as? java.io.File)?.mkdirs()?: false
}

fun File._createNewFile(): Boolean{
    return (native as? java.io.File)?.createNewFile()?: false
}
fun File._length() : Long{
    // -1 keeps a File with no java.io.File behind it apart from an empty file, whose length is 0.
    return (native as? java.io.File)?.length()?: -1L
}
fun ByteArray.toFloat(): Float {
    return ByteBuffer.wrap(this).float
}

fun ByteArray.toInt(): Int {
    return ByteBuffer.wrap(this).int
}

fun ByteArray.toLong(): Long {
    return ByteBuffer.wrap(this).long
}

fun File._renameTo(newFile: File) : Boolean{
    // The target is rebuilt from newFile's absolute path, so newFile itself need not have native
    // set.
    return (native as? java.io.File)?.renameTo(java.io.File(newFile.absolutePath))?: false
}

fun File._listFiles(): List<File> {
    // listFiles() yields null for non-directories or on I/O errors
    return (native as? java.io.File)?.listFiles()?.map { File(it.absolutePath)}?: emptyList()
}
