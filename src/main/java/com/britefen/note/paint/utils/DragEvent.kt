/*
 * Declares DragEvent, a class with no fields or methods.
 */
package com.britefen.note.paint.utils

class DragEvent {
}
