/*
 * Builds a shape material from a drag with one pointer. A down event creates a new Polygon of the
 * configured type. Move events stretch its last point and preview it on the working canvas. An up
 * or cancel event commits it to the main canvas, the material manager and the action history. Undo
 * removes the committed materials from the target list and redo adds them back. Both return the
 * union of their bounds for repainting.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.CircleTool
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Polygon
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.drawable.shapes.AxisTool
import com.britefen.note.paint.drawable.shapes.EllipseTool
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.Utils
import kotlin.math.abs

class PolygonAction : Action() {

    /**
     * Passed to Polygon.createPolygon to choose the kind of shape, read only when a new shape is
     * created, so a change takes effect at the next down event.
     */
    var type = 0

    /**
     * Pointer id that drives the gesture, reset to 0 on every down event.
     */
    private var actionId = 0

    /**
     * Shape under construction, kept between events so moves update the same object, and replaced
     * on each down event.
     */
    private var mPolygon: Polygon? = null

    override fun doAction(manager: PanelManager, material: Material) {
        material.getActions().add(this)
    }

    override fun undo(manager: PanelManager): com.britefen.note.paint.Rect {
        // Removes every material this action committed; the returned rect is the union of their
        // bounds, giving the area to repaint.
        val materials = getTargeMaterials(manager)
        materials.removeAll(this.materials)
        val rect = Rect()
        for (m in this.materials) {
            rect.union(m.rect())
        }
        return rect
    }

    override fun redo(manager: PanelManager): com.britefen.note.paint.Rect {
        // Puts the same materials back into the target list and returns their combined bounds.
        val materials = getTargeMaterials(manager)
        materials.addAll(this.materials)
        val rect = com.britefen.note.paint.Rect()
        for (m in this.materials) {
            rect.union(m.rect())
        }
        return rect
    }

    private fun createPolygon(manager: PanelManager): Polygon {
        return Polygon.createPolygon(manager, type)
    }

    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        val action = event.actionMasked
        val actionIndex = event.actionIndex
        val id = event.getPointerId(actionIndex).value.toInt()

        // A finger touch in pen mode is not consumed, so false lets the event go elsewhere.
        if (manager.isPenModeAndFingerTouch(event)) {
            return false
        }

        // Events from other pointers are swallowed, but up and cancel pass whatever pointer raised
        // them so the gesture can still end.
        if (action == PanelEvent.ACTION_DOWN) {
            actionId = 0
        } else if (id != actionId && (action != PanelEvent.ACTION_UP && action != PanelEvent.ACTION_CANCEL)) {
            // 忽略其他触点的事件
            return true
        }

        val x = manager.toImagePosX(event.getX(actionIndex))
        val y = manager.toImagePosY(event.getY(actionIndex))

        // Without a working canvas there is nowhere to preview, so the event is not consumed.
        val canvas = manager.getWorkingCanvas() ?: return false

        // A shape is also created when none exists, such as a move with no earlier down; first and
        // last points start equal, so it begins at zero size.
        if (mPolygon == null || action == PanelEvent.ACTION_DOWN) {
            mPolygon = createPolygon(manager).apply {
                isBuilding = true
                panelManager = manager
                setColor(manager.getPenColor())
                setFillColor(manager.getFillColor())
                alpha = manager.strokeAlpha
                setFirstPoint(x, y)
                setLastPoint(x, y)
                setStrokeWidth(manager.getPenWidth())
            }
        }
        var polygon: Polygon = mPolygon ?: return false

        var beforeRect: com.britefen.note.paint.Rect
        // Screen bounds before this event's update, later merged with the new bounds so the
        // repaint covers both old and new extents.
        val beforeRectScreen = Rect(polygon.rect()).apply {
            manager.rectToScreenPos(this)
        }

        // On up the last point stays where the final move left it.
        if (action != PanelEvent.ACTION_UP) {
            polygon.setLastPoint(x, y)
        }

        // The preview canvas is cleared so earlier frames of the drag do not remain.
        canvas.save()
        canvas.clean()
        canvas.clipRect(beforeRectScreen)
        canvas.restore()

        if (action == PanelEvent.ACTION_UP || action == PanelEvent.ACTION_CANCEL) {
            polygon.isBuilding = false
            val r = polygon.rect()
            manager.handleSelectedRelease(r)

            // An axis shape is turned into two arrowed lines. For bounds (0,0)-(100,80) with
            // isCross they run (0,40)->(100,40) and (50,80)->(50,0); otherwise they form an L from
            // (0,80) to (100,80) and from (0,80) to (0,0). Only the two lines go into this
            // action's materials.
            if (polygon is AxisTool) {
                val hLine = ShapeTool(manager)
                val midX = r.centerX
                val midY = r.centerY
                polygon.setColor(manager.getPenColor())
                polygon.setStrokeWidth(manager.getPenWidth())
                if (polygon.isCross) {
                    hLine.addPoint(r.left, midY)
                    hLine.addPoint(r.right, midY)
                } else {
                    hLine.addPoint(r.left, r.bottom)
                    hLine.addPoint(r.right, r.bottom)
                }
                hLine.arrow = 1
                hLine.setColor(polygon.getColor())
                hLine.setStrokeWidth(manager.getPenWidth())
                hLine.square = false

                val vLine = ShapeTool(manager)
                if (polygon.isCross) {
                    vLine.addPoint(midX, r.bottom)
                    vLine.addPoint(midX, r.top)
                } else {
                    vLine.addPoint(r.left, r.bottom)
                    vLine.addPoint(r.left, r.top)
                }
                vLine.arrow = 1
                vLine.setColor(polygon.getColor())
                vLine.setStrokeWidth(manager.getPenWidth())
                vLine.square = false

                polygon.addAction(this)
                val p = manager.materialManager.addMaterial(hLine)
                materials.add(hLine)
                materials.add(vLine)
                manager.materialManager.addMaterial(vLine)
                // The history entry gets the position that the material manager returned for the
                // horizontal line.
                manager.addAction(p, this)
                manager.releaseWorkingCanvas()
                polygon.draw(manager.canvas!!, manager.shapeMatrix)
            } else {
                // An ellipse whose width and height differ by less than 5 dp in pixels becomes a
                // CircleTool centred on the bounds, with its second point on the right edge. If d
                // is 10 px, a 100x95 box becomes a circle of radius 50.
                if (polygon is EllipseTool) {
                    val d = Utils.dpiTopixel(manager.context, 5f)
                    if (abs(r.width - r.height) < d) {
                        val c = CircleTool(manager)
                        val centerX = r.centerX
                        val centerY = r.centerY
                        val right = r.right
                        c.addPoint(centerX, centerY)
                        c.addPoint(right, centerY)

                        // mPolygon now points at the circle, so the code below and later events
                        // see it.
                        mPolygon = c
                        polygon = c
                    }
                    // Pen, fill, alpha and width are applied again because a replacing CircleTool
                    // starts without them.
                    polygon.setColor(manager.getPenColor())
                    polygon.setFillColor(manager.getFillColor())
                    polygon.alpha = manager.strokeAlpha
                    polygon.setStrokeWidth(manager.getPenWidth())
                }
                // The working canvas is released before the final shape is drawn onto the main
                // canvas and recorded.
                manager.releaseWorkingCanvas()
                polygon.draw(manager.canvas!!, manager.shapeMatrix)
                materials.add(polygon)
                polygon.addAction(this)
                val p = manager.materialManager.addMaterial(polygon)
                manager.addAction(p, this)
            }
        } else {
            // Before the gesture ends, the shape is drawn only on the working canvas as a preview.
            polygon.draw(canvas, manager.shapeMatrix)
        }

        // Repaints the union of old and new screen bounds; a drag whose bounds grow from x 10..50
        // to 10..80 repaints 10..80.
        beforeRect = polygon.rect()
        manager.rectToScreenPos(beforeRect)
        beforeRectScreen.union(beforeRect)
        manager.drawScreen(beforeRectScreen)
        // Reports the final bounds again when PanelManager.isUpEvent accepts the action.
        if (PanelManager.isUpEvent(action)) {
            manager.handleSelectedRelease(polygon.rect())
        }
        return true
    }
}
