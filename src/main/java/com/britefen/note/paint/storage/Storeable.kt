/*
 * An open base class that carries a mutable Long serialVersionUID, which starts at 0.
 */
package com.britefen.note.paint.storage

open class Storeable {
    var serialVersionUID : Long = 0

}
