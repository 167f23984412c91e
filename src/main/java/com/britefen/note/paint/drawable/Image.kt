package com.britefen.note.paint.drawable

import android.graphics.RectF
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.nativeCanvas

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.gson.MaterialStorageInfoShort
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.BitmapUtils
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.getNoteResourceFile
import com.britefen.note.paint.utils.save2

class Image : Material, AdvanceMaterial {
    private var _filePath = ""
    val filePath:String
        get() = _filePath

    /**
     * Top-left corner in the image's own coordinates; the move matrix takes it to the page.
     */
    private var x = 0f
    private var y = 0f

    /**
     * Read from filePath when first drawn and dropped again by free().
     */
    private var bitmap: ImageBitmap? = null
    var width:Float = 0f
    var height:Float = 0f

    get() {
        return field
    }

    set(w)  {
        field = w
    }

    constructor() : super()

    /**
     * Companion values belong to the class, so changing saveBitmapToCache or
     * lastBitmapCacheRoundTime affects every Image at once.
     */
    companion object{
        val missingFile = "missing"
        var saveBitmapToCache = true
        var lastBitmapCacheRoundTime:Long = 0
    }

    /**
     * The picture keeps its own size, scaled down to fit width × height when both are given.
     */
    constructor(manager:PanelManager,resPath: String, filePath:String,x:Float,y:Float,width:Float,height:Float):super(manager) {
        setResPath(resPath)
        _filePath = filePath
        this.x = x
        this.y = y
        val o = BitmapUtils.getImageOptions(filePath)
        var s = 1f
        if (width > 0 && height > 0 && (o.outWidth > width || o.outHeight > height)) {
            s = Math.min(width / o.outWidth, height / o.outHeight)
        }
        this.width = o.outWidth * s
        this.height = o.outHeight * s
    }

    constructor(manager: PanelManager,resPath: String, bitmap:ImageBitmap, x:Float, y:Float):super(manager) {
        setResPath(resPath)
        this.bitmap = bitmap
        // The picture is kept as a file in the note's resources, as an image read from a file is.
        _filePath = resPath + "/" + Utils.getUUID(8) + ".png"
        BitmapUtils.saveBitmapToPngFile(bitmap, _filePath)
        this.x = x
        this.y = y
        width = bitmap.width.toFloat()
        height = bitmap.height.toFloat()
    }

    private fun localRect(): Rect {
        return Rect(x, y, x + width, y + height)
    }

    override fun rect(): Rect {
        return moveMatrix.mapRect(localRect())
    }

    override fun intersect(rect: Rect): Boolean = PanelUtils.isRectImpact(rect, rect())

    /**
     * A transform's turn adds to the image's angle, by which the selector frames it.
     */
    override fun doTransform(shapeMatrix: ShapeMatrix) {
        angle += shapeMatrix.angle
        super.doTransform(shapeMatrix)
    }

    override fun undoTransform(shapeMatrix: ShapeMatrix) {
        angle -= shapeMatrix.angle
        super.undoTransform(shapeMatrix)
    }

    /**
     * The picture is kept in the note's resource directory under its file name, which is the
     * storage info; the stream holds the material record, the move matrix, the corner and the size.
     */
    override fun writeContent(output: NoteOutput): String? {
        panelManager?.let { save2(it, getNoteResourceFile(), false, false) }
        if (!writeObject(output)) return null
        saveMoveMatrix(output)
        Utils.writeToStream(x, output)
        Utils.writeToStream(y, output)
        Utils.writeToStream(width, output)
        Utils.writeToStream(height, output)
        return FileUtils.getFileName(_filePath)
    }

    override fun readContentV2(fin: NoteInput, info: MaterialStorageInfoShort?): Boolean {
        if (!readObject(fin)) return false
        setMoveMatrix(fin)
        val buf = ByteArray(4)
        x = Utils.readInputStreamFloat(fin, buf)
        y = Utils.readInputStreamFloat(fin, buf)
        width = Utils.readInputStreamFloat(fin, buf)
        height = Utils.readInputStreamFloat(fin, buf)
        _filePath = get_resPath() + "/" + (info?.i ?: "")
        return true
    }

    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        if (bitmap == null && _filePath.isNotEmpty()) {
            bitmap = BitmapUtils.getBitmapFromFile(_filePath)
        }
        val b = bitmap ?: return
        canvas.save()
        // page image to screen (x * scale - offset), after the image's own move matrix
        canvas.translate(-shapeMatrix.offsetX, -shapeMatrix.offsetY)
        canvas.scale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        canvas.concat(moveMatrix)
        val r = localRect()
        canvas.nativeCanvas.drawBitmap(b.asAndroidBitmap(), null, RectF(r.left, r.top, r.right, r.bottom), null)
        canvas.restore()
    }

    override fun free() {
        if (_filePath.isNotEmpty()) bitmap = null
    }

    /**
     * Lock state goes through AdvanceMaterial's implementation; isLocked names the same supertype
     * so a lock set here reads back there.
     */
    override fun setLocked(lock:Boolean) {
        super<AdvanceMaterial>.setLocked(lock)
    }

    override fun isLocked(): Boolean {
        return super<AdvanceMaterial>.isLocked()
    }

    val actualRectF: Rect
        get() = rect()

    override fun newInstance(manager: PanelManager):Material{
        return Image(manager)
    }

    constructor(manager: PanelManager):super(manager)

    /**
     * The four corners on screen, clockwise from the top-left.
     */
    fun getPoints(shape: ShapeMatrix): List<PointF> {
        val r = localRect()
        return listOf(r.left to r.top, r.right to r.top, r.right to r.bottom, r.left to r.bottom).map {
            val t = floatArrayOf(it.first, it.second)
            moveMatrix.mapPoints(t)
            PointF(t[0] * shape.scaleX - shape.offsetX, t[1] * shape.scaleY - shape.offsetY)
        }
    }
}
