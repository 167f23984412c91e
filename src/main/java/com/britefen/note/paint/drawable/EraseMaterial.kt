package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerEventType
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.gson.PointF

/**
 * The trail of a stroke-eraser gesture, in screen coordinates. Drawn as a thin grey line while the
 * finger moves; when it ends, the materials the trail encloses are erased too.
 */
class EraseMaterial(manager: PanelManager) : Material(manager) {
    private val points = ArrayList<PointF>()

    private val paint = Paint().apply {
        isAntiAlias = true
        style = PaintingStyle.Stroke
        strokeCap = StrokeCap.Round
        strokeWidth = 2f
        setColor(0x80808080.toInt())
    }

    override fun newInstance(manager: PanelManager): Material {
        return EraseMaterial(manager)
    }

    /**
     * A down starts a new trail.
     */
    fun addPoint(x: Float, y: Float, action: PointerEventType) {
        if (action == PanelEvent.ACTION_DOWN) points.clear()
        points.add(PointF(x, y))
    }

    /**
     * Draws the trail's newest segment, ending at (x, y), on the working canvas.
     */
    fun drawPoint(manager: PanelManager, x: Float, y: Float) {
        val canvas = manager.getWorkingCanvas() ?: return
        val last = points.getOrNull(points.size - 2) ?: return
        canvas.drawLine(androidx.compose.ui.geometry.Offset(last.x, last.y), androidx.compose.ui.geometry.Offset(x, y), paint)
    }

    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        canvas.drawPath(trail(false), paint)
    }

    private fun trail(close: Boolean): Path {
        val path = Path()
        val first = points.firstOrNull() ?: return path
        path.moveTo(first.x, first.y)
        for (p in points) path.lineTo(p.x, p.y)
        if (close) path.close()
        return path
    }

    /**
     * The materials of the current page's current layer that lie inside the closed trail and may
     * be erased, keyed by the page index.
     */
    fun eraseMaterials(manager: PanelManager): HashMap<Int, MutableList<Material>> {
        val maps = HashMap<Int, MutableList<Material>>()
        val page = manager.currentPage ?: return maps
        if (points.size < 3) return maps
        val region = trail(true)
        val list = ArrayList<Material>()
        for (m in page.getCurrentLayerMaterials()) {
            if (m.isValid() && manager.canBeErased(m) && m.isInRegion(manager, region)) list.add(m)
        }
        if (list.isNotEmpty()) maps[manager.getCurrentPageIndex()] = list
        return maps
    }
}
