/*
 * One cubic wave segment: two control points and its endpoint.
 */
package com.britefen.note.paint.drawable.shapes

import com.britefen.note.paint.gson.PointF

data class WigglePoint(val bcpOut: PointF, val bcpIn: PointF, val anchor:PointF)
