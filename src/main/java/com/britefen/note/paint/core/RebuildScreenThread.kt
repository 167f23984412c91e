/*
 * Holds one mutable stop flag, which stays false until a caller sets it.
 */
package com.britefen.note.paint.core

class RebuildScreenThread  {
    var stop = false
}
