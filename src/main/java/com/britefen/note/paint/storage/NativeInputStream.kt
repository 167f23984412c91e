package com.britefen.note.paint.storage

/**
 * Platform side of the expected input stream, with no state of its own.
 */
class NativeInputStream
