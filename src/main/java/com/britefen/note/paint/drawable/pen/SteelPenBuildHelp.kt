/*
 * Holds mutable state for building a steel pen stroke as public fields, each starting at zero,
 * null or false.
 */
package com.britefen.note.paint.drawable.pen

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PathPrediction
import com.britefen.note.paint.utils.PathHelp

class SteelPenBuildHelp {
    fun saveState() {

    }

    fun restoreState() {

    }

    /**
     * Fill and edge values come in Up and Down pairs, each with its own x and y.
     */
    var fromPointFillUpPy = 0f
    var fromPointFillUpPx = 0f
    var fromPointFillDownPy = 0f
    var fromPointFillDownPx = 0f
    var fromPointEdgeUpPy = 0f
    var fromPointEdgeDownPy = 0f
    var fromPointEdgeUpPx = 0f
    var fromPointEdgeDownPx = 0f
    var lastFromPoint: ControllerPoint? = null
    var mLastRect: Rect? = null
    var _mCurrentPointIndex: Int = 0

    var mLastX = 0f
    var mLastY = 0f
    var mCurrentPointIndex = 0
    var moveCount = 0

    var pathHelp: PathHelp? = null
    var pathPrediction: PathPrediction? = null

    var mDownFlag = false
}
