/*
 * An open class with no members, so subclasses supply all its behaviour.
 */
package com.britefen.note.paint.utils

open class Interpolator
