/*
 * Draws selection handles for the first selected material when the panel is in selection mode and
 * something is selected. If that material is a ShapeTool, each of its points is mapped to the
 * screen through one matrix built from moveMatrix, this selector's shapeMatrix and the shape
 * matrix given to draw, and a filled circle is painted at each point. The selector itself has an
 * empty rect, and its transform methods do nothing.
 */
package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.PaintingStyle
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Mode
import com.britefen.note.paint.core.PanelGlobalSettings
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.utils.WeakReference
import com.britefen.note.paint.utils.drawCircle
import com.britefen.note.paint.utils.getColor

class ShapeSelector : Material{

    /**
     * Weak reference to the manager, set in the constructor together with panelManager.
     */
    protected var mManager: WeakReference<PanelManager>? =null

    override fun rect(): Rect {
        return Rect()
    }

    override fun transform(matrix: Matrix) {
    }

    override fun transform(shapeMatrix: ShapeMatrix) {

    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        val manager = panelManager ?: return
        // Handles are drawn only in selection mode while a selection exists; with no selected
        // materials, draw returns early.
        if (manager.mode == Mode.SELECTION && manager.isSelected) {
            val paint = androidx.compose.ui.graphics.Paint()
            paint.isAntiAlias = true
            paint.color = getColor(-0x50506)
            paint.style = PaintingStyle.Fill
            val material = manager.getSelectedMaterials().firstOrNull() ?: return
            val shapeTool: ShapeTool?
            val sm2: ShapeMatrix
            var sm = shape
            val sx = sm.scaleX
            val sy = sm.scaleY
            val toScreen = Matrix()
            val step = Matrix()
            var i: Int
            var l: Int

            // The matrices are chained with postConcat: moveMatrix, then this selector's offset
            // and scale, then the given shape's negated offset and its scale.
            toScreen.postConcat(moveMatrix)
            step.reset()
            sm2 = shapeMatrix
            step.setTranslate(sm2.offsetX, sm2.offsetY)
            step.preScale(sm2.scaleX, sm2.scaleY)
            toScreen.postConcat(step)
            step.reset()
            step.setTranslate(-sm.offsetX, -sm.offsetY)
            step.preScale(sx, sy)
            toScreen.postConcat(step)
            if (material is ShapeTool) {
                shapeTool = material

                //点

                var r = PanelGlobalSettings.density * 6f

                // Handle radius is six times the screen density, for example 12 at density 2; l is
                // the last point index.
                i = 0
                l = shapeTool.pointSize() - 1
                var p: PointF?
                var pp: FloatArray
                // With no points l is -1, so nothing is drawn; with four points indices 0 through
                // 3 are visited.
                if (i <= l) {
                    do {
                        p = shapeTool.getPoint(i)

                        if (p != null) {
                            pp = floatArrayOf(p.x, p.y)
                            toScreen.mapPoints(pp)
                            canvas.drawCircle(pp[0], pp[1], r, paint)
                        }

                        // Compares before incrementing, so the loop stops right after drawing
                        // index l; null points are skipped but still counted.
                        if (i++ == l) {
                            break
                        }
                    } while (true)
                }
            }
        }
    }

    override fun newInstance(manager: PanelManager): Material {
        return ShapeSelector(manager)
    }

    /**
     * Keeps the manager both weakly in mManager and in the inherited panelManager, which draw
     * reads.
     */
    constructor(panelManager: PanelManager) : super() {
        mManager = WeakReference(panelManager)
        super.panelManager = panelManager
    }
}
