/*
 * Declares an exception type whose constructor takes no message or cause.
 */
package com.britefen.note.paint.core.pdf

class IOException: Exception() {
}
