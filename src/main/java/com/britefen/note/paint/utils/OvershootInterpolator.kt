/*
 * Interpolator subclass carrying a single Float value, defaulting to zero.
 */
package com.britefen.note.paint.utils

class OvershootInterpolator(val value: Float = 0f) : Interpolator() {}
