/*
 * Describes an input device as a non-virtual one with an empty name.
 */
package com.britefen.note.paint.core

class InputDevice {
    val name: String
        get() {
            return ""
        }

    val isVirtual: Boolean
        get() {
            return false
        }
}
