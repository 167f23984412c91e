/*
 * Keeps a process-wide registry, as a Kotlin object, mapping names to one prototype instance of
 * each Material and Action type. init registers the built-in material types, each under the name
 * its own getName() returns. Actions enter only through addActionMap, keyed by their name
 * property. Lookups run from a name to its instance (findMaterialClass, findActionClass) and back
 * from an instance to its key by comparing names. Both maps are public var HashMaps, and a later
 * registration under an existing name replaces the earlier entry.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.action.Action
import com.britefen.note.paint.drawable.BezierTool
import com.britefen.note.paint.drawable.CircleTool
import com.britefen.note.paint.drawable.FunPen
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.ShapeMaterial
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.drawable.pen.MarkFunPen
import com.britefen.note.paint.drawable.polygon.ConePolygon
import com.britefen.note.paint.drawable.polygon.CubePolygon
import com.britefen.note.paint.drawable.polygon.CylinderPolygon
import com.britefen.note.paint.drawable.polygon.FrustumPolygon
import com.britefen.note.paint.drawable.polygon.HalfSpherePolygon
import com.britefen.note.paint.drawable.polygon.PyramidPolygon
import com.britefen.note.paint.drawable.polygon.RhombusPolygon
import com.britefen.note.paint.drawable.polygon.SpherePolygon
import com.britefen.note.paint.drawable.polygon.SquareFrustumPolygon
import com.britefen.note.paint.drawable.polygon.TrapeziumPolygon
import com.britefen.note.paint.drawable.polygon.TriangularPrismPolygon
import com.britefen.note.paint.drawable.polygon.TriangularPyramidPolygon
import com.britefen.note.paint.drawable.shapes.AxisTool
import com.britefen.note.paint.drawable.shapes.EllipseTool
import com.britefen.note.paint.drawable.shapes.WaveTool
import com.britefen.note.paint.utils.XLog

object PanelObjects {
    /**
     * Keyed by the material's getName() at the moment of registration; being a var, the whole map
     * can also be replaced from outside this object.
     */
    var sMaterialsMaps: MutableMap<String, Material> = HashMap()
    var sActionsMaps: MutableMap<String, Action> = HashMap()


    /**
     * Duplicate names overwrite, so the last instance added under a name wins; each call is logged
     * through XLog.test.
     */
    fun addMaterialMap(cls: Material) {
        XLog.test { "addMaterialMap: ${cls.getName()}, $cls" }
        sMaterialsMaps[cls.getName()] = cls
    }

    /**
     * Takes a nullable name so callers can test unchecked input directly; a HashMap lookup with
     * null is legal and returns false unless a null key was stored.
     */
    fun hasMaterialName(name:String?):Boolean{
        return sMaterialsMaps.containsKey(name)
    }

    fun hasActionName(name:String?):Boolean{
        return sActionsMaps.containsKey(name)
    }


    fun addActionMap(cls: Action) {
        sActionsMaps[cls.name] = cls
    }

    /**
     * Null exactly when the name was never registered; the containsKey check gives the same result
     * as a plain get here.
     */
    fun findMaterialClass(name: String): Material? {
        return if (sMaterialsMaps.containsKey(name)) sMaterialsMaps[name] else null
    }

    fun findActionClass(name: String): Action? {
        return if (sActionsMaps.containsKey(name)) sActionsMaps[name] else null
    }

    /**
     * Walks the key and value iterators of the same HashMap in step, which keep matching order,
     * and returns the first key whose action has the same name as cls, or an empty string when
     * none matches. Matching is by name, not identity. When every entry came in through
     * addActionMap, the key found is cls.name itself.
     */
    fun findActionName(cls: Action): String {
        val cName = cls.name
        var index = 0
        val keys = sActionsMaps.keys.iterator()
        val values = sActionsMaps.values.iterator()
        while (values.hasNext()) {
            val key = keys.next()
            val nextCls = values.next()
            if (cName == nextCls.name)
                return key
            index ++
        }
        return ""
    }

    /**
     * Same in-step search over the material map, comparing getName() values, so a different
     * instance of an already-registered type still finds its key; returns an empty string when
     * nothing matches.
     */
    fun findMaterialName(cls: Material): String {
        val cName = cls.getName()
        var index = 0
        val keys = sMaterialsMaps.keys.iterator()
        val values = sMaterialsMaps.values.iterator()
        while (values.hasNext()) {
            val key = keys.next()
            val nextCls = values.next()
            if (cName == nextCls.getName())
                return key
            index ++
        }
        return ""
    }

    /**
     * Set by the first init so later calls return early; because it is a public var, clearing it
     * lets init register fresh instances over the old entries.
     */
    var inited = false

    /**
     * Logs on every call, even when already initialised, then registers one new instance of each
     * built-in material type; the map keys come from those instances' getName() values.
     */
    fun init() {
        XLog.info("PanelObjects init")
        if (inited)
            return
        inited = true
        addMaterialMap(Pen())
        addMaterialMap(FunPen())
        addMaterialMap(ShapeMaterial())
        addMaterialMap(ConePolygon())
        addMaterialMap(CubePolygon())
        addMaterialMap(CylinderPolygon())
        addMaterialMap(FrustumPolygon())
        addMaterialMap(HalfSpherePolygon())
        addMaterialMap(PyramidPolygon())
        addMaterialMap(RhombusPolygon())
        addMaterialMap(SpherePolygon())
        addMaterialMap(SquareFrustumPolygon())
        addMaterialMap(TrapeziumPolygon())
        addMaterialMap(TriangularPrismPolygon())
        addMaterialMap(TriangularPyramidPolygon())
        addMaterialMap(MultiText())
        addMaterialMap(MarkFunPen())
        addMaterialMap(ShapeTool())
        addMaterialMap(BezierTool())
        addMaterialMap(CircleTool())
        addMaterialMap(EllipseTool())
        addMaterialMap(WaveTool())
        addMaterialMap(AxisTool())
        addMaterialMap(Image())
    }
}
