package com.britefen.note.paint.utils

/**
 * UTF-8, so size prefixes count bytes: "笔记" is 2 chars but 6 bytes.
 */
fun String.bytes(): ByteArray = this.encodeToByteArray()
