/*
 * Collects small JVM helpers: formatting, thread and clock access, big-endian byte encoding of
 * numbers, UUIDs, MD5 hex digests and inline wrappers over kotlin.synchronized. The toBytes
 * functions produce the layout the ByteArray converters in the storage package read back.
 */
package com.britefen.note.paint.utils

import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

fun stringFormats(format: String, vararg args: Any): String {
    return String.format(format, *args)
}


fun getCurrentThreadId(): Long {
    return java.lang.Thread.currentThread().id
}

fun sleepMs(ms: Long) {
    java.lang.Thread.sleep(ms)
}

// Milliseconds since the epoch, as System.currentTimeMillis gives them.
typealias MsTime = Long

fun currentMsTime(): MsTime {
    return System.currentTimeMillis()
}

fun Float.toBytes(): ByteArray {
    return ByteBuffer.allocate(4).putFloat(this).array()
}

fun Long.toBytes(): ByteArray {
    return ByteBuffer.allocate(8).putLong(this).array()
}

fun Int.toBytes(): ByteArray {
    return ByteBuffer.allocate(4).putInt(this).array()
}

fun randomUUID(): String {
    return UUID.randomUUID().toString()
}
fun _getMD5(content: String) : String?{
    val md: MessageDigest = MessageDigest.getInstance("MD5")
    md.update(content.bytes())
    // BigInteger(1, ...) reads the digest as positive and %032x pads with leading zeros, so the
    // result is always 32 hex characters.
    return "%032x".format(BigInteger(1, md.digest()))
}

/**
 * Reads the file in 1024-byte chunks rather than whole; returns null if the path is not a regular
 * file or reading fails.
 */
fun _getFileMD5(path: String): String? {
    val file = File(path)
    if (!file.isFile) {
        println("get md5 not file: " + file.absolutePath)
        return null
    }
    val buffer = ByteArray(1024)
    var len: Int
    val digest: MessageDigest
    try {
        digest = MessageDigest.getInstance("MD5")
        var input: FileInputStream? = FileInputStream(file)
        while (input!!.read(buffer, 0, 1024).also { len = it } != -1) {
            digest.update(buffer, 0, len)
        }
        input.close()
    } catch (e: Exception) {
        XLog.errorCurrent(e)
        return null
    }
    return bytesToHexString(digest.digest())!!

}

/**
 * Null or empty input gives null; otherwise each byte becomes two lowercase hex digits, so byte -1
 * masks to 0xFF and prints as "ff".
 */
fun bytesToHexString(src: ByteArray?): String? {
    val stringBuilder = StringBuilder("")
    if (src == null || src.isEmpty()) {
        println("bytesToHexString: $src")
        return null
    }
    for (i in src.indices) {
        val v = src[i].toInt() and 0xFF
        val hv = String.format("%02x", v)
        if (hv.length < 2) {
            stringBuilder.append(0)
        }
        stringBuilder.append(hv)
    }
    return stringBuilder.toString()
}

/**
 * These wrappers lock the given object, or the receiver, around the block; the JvmName annotations
 * give the extension forms their own JVM names, since each would otherwise compile to the same
 * static signature as its top-level twin.
 */
inline fun synchronized(lock: Any, block: () -> Unit) {
    kotlin.synchronized(lock, block)
}

@JvmName("synchronizedOn")
inline fun Any.synchronized(block: () -> Unit) {
    kotlin.synchronized(this, block)
}

inline fun synchronized_(lock: Any, block: () -> Unit) {
    kotlin.synchronized(lock, block)
}

@JvmName("synchronized_On")
inline fun Any.synchronized_(block: () -> Unit) {
    kotlin.synchronized(this, block)
}

inline fun <T> synchronized2(lock: Any, block: () -> T) : T{
    return kotlin.synchronized(lock, block)
}

@JvmName("synchronized2On")
inline fun <T> Any.synchronized2(block: () -> T) : T{
    return kotlin.synchronized(this, block)
}
