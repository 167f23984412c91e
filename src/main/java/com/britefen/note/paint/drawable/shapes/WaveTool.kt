/*
 * Draws a wavy line between the tool's first two points, with wavelength and amplitude
 * proportional to the stroke width. generalWavePoints steps from the first point toward the second
 * in half-wavelengths, emitting one WigglePoint per step on alternating sides. draw chains these
 * into cubic curves, maps the path and stroke width through a matrix built from moveMatrix, this
 * tool's shapeMatrix and the passed view ShapeMatrix, and strokes it. Nothing is drawn unless
 * exactly two points exist.
 */
package com.britefen.note.paint.drawable.shapes

import android.graphics.Color
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.transform
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.getAlphaAbs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

//波浪线样式特征：幅度大小与笔宽成正比关系
open class WaveTool : ShapeTool {

    constructor() {
        isBuilding = false
    }

    constructor(manager: PanelManager) : super(manager) {
        isBuilding = false
    }

    /**
     * isBottom always reads false and ignores assignments.
     */
    override val isMark = false
    override var isBottom: Boolean get() = false; set(b) {}

    /**
     * Direction from p1 to p2 in radians (−π..π).
     */
    fun calculateAngle(p1: PointF, p2: PointF): Double {
        return atan2((p2.y - p1.y).toDouble(), (p2.x - p1.x).toDouble())
    }
    /**
     * For stroke width 3: wavelength 20, amplitude 12, control-arm length sqrt(5²+6²)·0.57 ≈ 4.45,
     * tilt atan2(6,5) ≈ 0.876 rad.
     */
    fun generalWavePoints( ):List<WigglePoint>{
        val p1=points.first()
        val p2=points.get(1);

        val distance=Utils.pointDistance(p1,p2);
        val angle = calculateAngle(p1,p2);

        val waveStrokeWidth:Float=getStrokeWidth();
        val waveWavelength:Float=waveStrokeWidth*20.0f/3; val waveAmplitude:Float=waveStrokeWidth*12.0f/3; val curveSquaring:Double=0.57;

        // waveLength equals waveWavelength; the count only sets how many half-waves fit. Distance
        // 100 gives 5 waves, loop 0..9, ten half-waves; 5.3 also gives 0..9, so the last anchor
        // can stop short of the second point.
        val howManyGeneralWaves=distance/ waveWavelength;
        val waveLength = distance / howManyGeneralWaves;

        val bcpLength = sqrt(((waveLength/4.0)*(waveLength/4.0))+((waveAmplitude/2.0)*(waveAmplitude/2.0))) *curveSquaring;
        val bcpInclination = calculateAngle( PointF( 0f,0f), PointF((waveLength/4).toFloat(),(waveAmplitude/2).toFloat()));
        val flx = ArrayList<WigglePoint>();

        // inout flips each step so consecutive half-waves bulge to opposite sides.
        var flxPt1=p1; var flxPt2: PointF; var bcpOutAngle2: Double; var inout=1;
        for (i: Int in 0..(howManyGeneralWaves*2 - 1).toInt()){
            bcpOutAngle2 = angle+inout*bcpInclination
            val bcpOut2 = PointF((flxPt1.x + cos(bcpOutAngle2) * bcpLength).toFloat(),(flxPt1.y + sin(bcpOutAngle2) * bcpLength).toFloat())

            flxPt2 = PointF((flxPt1.x + cos(angle) * waveLength/2).toFloat(),(flxPt1.y + sin(angle) * waveLength/2).toFloat())
            // Incoming arm points back along the line at π − tilt; the next outgoing arm continues
            // in the same direction, so joins are smooth.
            val bcpInAngle2 = angle+inout*(Math.PI - bcpInclination)
            val bcpIn2 = PointF((flxPt2.x + cos(bcpInAngle2) * bcpLength).toFloat(),(flxPt2.y + sin(bcpInAngle2) * bcpLength).toFloat())
            flx.add(WigglePoint( bcpOut2, bcpIn2, flxPt2))
            inout *= -1;
            flxPt1 = flxPt2
        }

        return flx;
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix, darken: Boolean) {
        // generalWavePoints reads points[0] and points[1], so this guard also keeps it in range.
        val points= ArrayList(this.points)
        if (points.size != 2) {
            return
        }
        val shapeScaleX = shape.scaleX
        val shapeScaleY = shape.scaleY

        val translateTmp = Matrix()

        // Applied in order: moveMatrix, this shape's scale then offset, then the view's scale with
        // its offset removed.
        val m = Matrix()
        m.postConcat(moveMatrix)

        translateTmp.reset()
        val mShapeMatrix = shapeMatrix
        translateTmp.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        translateTmp.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        m.postConcat(translateTmp)

        // 取消屏幕移动和缩放
        translateTmp.reset()
        translateTmp.setTranslate(-shape.offsetX,-shape.offsetY)
        translateTmp.preScale(shapeScaleX, shapeScaleY)
        m.postConcat(translateTmp)


        var p: Paint = getPaint(m);
        val sourcePath =getPath(true);
        sourcePath.transform(m)


        // Stroke thickness is scaled by the same matrix, so it follows zoom with the path.
        var sizeScalar = m.mapRadius(getStrokeWidth())
        p.strokeWidth = sizeScalar

        // Butt caps only for a square tool with exactly two points.
        if (square==true&&pointSize()==2){
            p.strokeCap = StrokeCap.Butt
        }else {
            p.strokeCap = StrokeCap.Round
        }
        p.alpha = getAlphaAbs(alpha)
        if (points.size == 2) {
            val paint = Paint()
            paint.setColor(Color.BLUE)
            paint.strokeWidth = 4f
            paint.style = PaintStyle.FILL

            val sourcePath2 = Path()
            val waves = generalWavePoints();
            if (waves.isNotEmpty()) {
                // Built in untransformed point coordinates, then mapped by m before drawing.
                sourcePath2.moveTo(points.first().x,points.first().y);

                for (i: Int in 0..waves.size-1 ){
                    if(waves.getOrNull(i)!=null){
                        val wave=waves[i];
                        sourcePath2.cubicTo(
                            wave.bcpOut.x,wave.bcpOut.y,
                            wave.bcpIn.x,wave.bcpIn.y,
                            wave.anchor.x,wave.anchor.y
                        )
                    }
                }
                sourcePath2.transform(m)
                canvas.drawPath(sourcePath2, p)
             }
            return

        }
    }

    override fun drawToPdf(
        canvas: PdfContentByte,
        height: Float,
        shape: ShapeMatrix,
        page: Page
    ) {

    }

    /**
     * Fresh tool bound to manager; no points or styling are copied.
     */
    override fun newInstance(manager: PanelManager): Material {
        return WaveTool(manager)
    }
}
