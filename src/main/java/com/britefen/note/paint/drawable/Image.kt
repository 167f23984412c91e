package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.ImageBitmap

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.gson.PointF

class Image : Material, AdvanceMaterial {
    val filePath:String
        get() = ""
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

    constructor(manager:PanelManager,resPath: String, filePath:String,x:Float,y:Float,width:Float,height:Float):super(manager)

    constructor(manager: PanelManager,resPath: String, bitmap:ImageBitmap, x:Float, y:Float):super()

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
        get() = Rect()

    override fun newInstance(manager: PanelManager):Material{
        return Image(manager)
    }

    constructor(manager: PanelManager):super(manager)

    fun getPoints(shape: ShapeMatrix): List<PointF> {
       TODO("Not yet implemented")
    }
}
