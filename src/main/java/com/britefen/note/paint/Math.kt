/*
 * Thin Double wrapper raising a to the power b.
 */
package com.britefen.note.paint

import kotlin.math.pow

fun pow(a: Double, b: Double): Double {
    return a.pow(b)
}
