/*
 * Base material for shapes that keeps a list of erase records alongside the shape itself. Records
 * are added by addEraseRect, tied to loaded actions by linkActions through their stored ids, and
 * switched on or off by undoAction and redoAction. writeObject and readObject store the superclass
 * data, then a record count, then each record, so both must keep the same order. doTransform and
 * undoTransform move the rectangles of valid records together with the shape. Selecting a sticky
 * shape also selects pens that lie inside it.
 */
package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.preScale
import com.britefen.note.paint.preTranslate
import com.britefen.note.paint.setScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils

open class ShapeMaterial : Material {
    /**
     * Ordered erase records; the last entry is the one addEraseRect reuses while it has no action
     * attached.
     */
    protected var mErases: MutableList<EraseRectAction> = ArrayList()

    protected var stick: Boolean = false

    /**
     * Set by the first draw that has a manager, or by readObject before loading; once true, draw
     * no longer applies the default sticky fill colour.
     */
    protected var mInit =false

    enum class DrawType {
        stroke, fill, fillStroke
    }

    override var alpha: Int = 0xff


    override fun newInstance(manager: PanelManager): Material {
        return ShapeMaterial()
    }

    constructor(manager: PanelManager?) : super(manager) {
    }

    constructor() : super() {
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        if (!stick) {
            return
        }
        val manager = panelManager
        val page = manager!!.currentPage ?: return

        // Only sticky shapes on a panel with sticky shapes enabled pull pen strokes into the
        // selection.
        if (selected && manager.isShapeSticky()) {
            //粘附笔迹

            val materials = manager.materials
            // Only materials after this one in the list are checked; if this shape is not in the
            // list, indexOf gives -1 and the scan starts at 0.
            val index = materials.indexOf(this)
            val size = materials.size
            var tool: Material? = null

            val rect = rect()

            for (i in index + 1 until size) {
                tool = materials[i]
                if (tool is Pen) {
                    val contain = tool.containInRect(rect)
                    if (contain) {
                        tool.setSelected(true)
                        manager.selectionManager.addSelectedMaterial(tool, page)
                    }
                }
            }
        }
    }

    fun linkActions(lists: List<Action>) {
        var index = 0
        val size = lists.size
        for (era in mErases) {
            // Entries whose id falls outside 0 until the list size are skipped; the others take
            // the first action with an equal id.
            if (era.actionId < 0 || era.actionId >= size) {
                continue
            }
            for (a in lists) {
                if (a.id == era.actionId) {
                    era.action = a
                    break
                }
            }
        }
    }


    fun undoAction(action: Action): Boolean {
        for (era in mErases) {
            // Matching is by identity, so only the exact linked action instance flips the first
            // matching record; false means no record owns it.
            if (action === era.action) {
                era.valid = false
                return true
            }
        }

        return false
    }

    fun redoAction(action: Action): Boolean {
        for (era in mErases) {
            if (action === era.action) {
                era.valid = true
                return true
            }
        }
        return false
    }

    fun addEraseRect(panelManager: PanelManager?, rect: Rect?) {
        val size = mErases.size
        var ea: EraseRectAction? = null

        // A new record is appended when there is none or when the last one already has an action,
        // otherwise the last unlinked record is reused.
        if (size == 0) {
            ea = EraseRectAction()
            mErases.add(ea)
        } else {
            ea = mErases[size - 1]
            if (ea.action != null) {
                ea = EraseRectAction()
                mErases.add(ea)
            }
        }

        return
    }

    fun addEraseAction(action: EraseAction): Boolean {
        val size = mErases.size
        if (size == 0) {
            return false
        }

        val era = mErases[size - 1]

        return true
    }


    @Throws(Exception::class)
    override fun writeObject(out: NoteOutput): Boolean {
        if (!super.writeObject(out)) {
            return false
        }

        val size = mErases.size
        // The count goes first as a 4-byte int, and readObject reads it back in the same way
        // before the records.
        out.write(Utils.intToByteArray(size))
        for (era in mErases) {
            era.writeObject(out)
        }

        return true
    }

    @Throws(Exception::class)
    override fun readObject(input: NoteInput): Boolean {
        mInit =true
        if (!super.readObject(input)) {
            return false
        }

        val buffer = ByteArray(4)

        // Loaded records are appended to the existing list, so this list should start empty.
        val size = Utils.readInputStreamInt(input, buffer)
        var era: EraseRectAction? = null
        for (i in 0..<size) {
            era = EraseRectAction()
            era.readObject(input)

            mErases.add(era)
        }

        return true
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        val manager = panelManager

        // Runs once; with a sticky shape on a sticky panel it sets the panel's default sticky
        // colour as the fill.
        if (manager != null && !mInit) {
            mInit = true

            if (stick) {
                if (manager.isShapeSticky()) {
                    val fillColor = manager.getDefaultStickyColor()
                    setFillColor(fillColor)
                }
            }
        }
    }

    override fun rect(): Rect {
        return Rect()
    }


    override fun transform(shapeMatrix: ShapeMatrix) {
    }

    override fun transform(matrix: Matrix) {
    }

    override fun doTransform(shapeMatrix: ShapeMatrix) {
        super.doTransform(shapeMatrix)
        if (mErases.size == 0) {
            return
        }

        // The matrix maps p to offset + scale·p; for example offset (10,20) and scale 2 turn rect
        // (0,0,5,5) into (10,20,20,30).
        val m = Matrix()
        val sm = ShapeMatrix(shapeMatrix)
        m.setTranslate(sm.offsetX, sm.offsetY)
        m.preScale(sm.scaleX, sm.scaleY)
        var rf: Rect

        for (era in mErases) {
            // Undone records are not moved, so their rectangles keep the coordinates they had
            // before this transform.
            if (era.valid) {
                for (r in era.rects) {
                    rf = PanelUtils.rect2RectF(r)
                    m.mapRect(rf)
                    // The mapped result is written back into r, so the record's rectangles change
                    // in place.
                    PanelUtils.rectFtoRect(rf, r, 0f)
                }
            }
        }
    }

    override fun undoTransform(shapeMatrix: ShapeMatrix) {
        super.undoTransform(shapeMatrix)
        if (mErases.size == 0) {
            return
        }

        val m = Matrix()
        val sm = ShapeMatrix(shapeMatrix)
        // The inverse of doTransform: p goes to (p − offset)/scale, so (10,20,20,30) with offset
        // (10,20) and scale 2 returns to (0,0,5,5).
        m.setScale(1f / sm.scaleX, 1f / sm.scaleY)
        m.preTranslate(-sm.offsetX, -sm.offsetY)
        var rf: Rect

        for (era in mErases) {
            if (era.valid) {
                for (r in era.rects) {
                    rf = PanelUtils.rect2RectF(r)
                    m.mapRect(rf)
                    PanelUtils.rectFtoRect(rf, r, 0f)
                }
            }
        }

    }

    override fun isRotatable(): Boolean {
        return true
    }
}
