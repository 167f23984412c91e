package com.britefen.note.paint.utils

fun String.encode(): ByteArray {

    return encodeToByteArray()
}

/**
 * Decodes the whole array as UTF-8. Malformed bytes become replacement characters instead of
 * throwing.
 */
fun ByteArray.string(): String {

    return decodeToString(0, size)
}
