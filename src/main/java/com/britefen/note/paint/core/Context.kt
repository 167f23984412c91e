/*
 * An open base context whose dpi is fixed at 2 for every instance.
 */
package com.britefen.note.paint.core

open class Context {
    val dpi = 2f
}
