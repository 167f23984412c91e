/*
 * Pastes deep copies of materials onto the current page as one undoable step, and keeps the whole
 * material list from before and after. Each source is written to a byte stream and read back into
 * a fresh instance of the prototype registered under its name. The copy then gets a new id, its
 * resources moved to the page, the shared offset applied, and is added to the manager. Undo and
 * redo swap the target list between the two snapshots. Only ids are saved, so linkMaterial must
 * run after readObject to turn them back into objects.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.MultiMediaManager
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PanelObjects
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.storage.NoteByteOutputStream
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

class PasteAction() : Action() {
    /**
     * The before and after lists are snapshots of the manager's material list taken around the
     * paste; undo and redo restore them wholesale.
     */
    var mBeforeMaterials: ArrayList<Material> = ArrayList()
    var mAfterMaterials: ArrayList<Material> = ArrayList()
    private var mNewMaterials: ArrayList<Material> = ArrayList()
    val newMaterials: List<Material>
        get() {
            return mNewMaterials;
        }
    constructor(
        panelManager: PanelManager,
        materials: List<Material>,
        resPath: String?,
    ) : this() {
        mBeforeMaterials.clear();
        mBeforeMaterials.addAll(panelManager.materials);
        val newMasterials = ArrayList<Material>();
        val page = panelManager.currentPage;
        // With no current page nothing is copied, and mNewMaterials and mAfterMaterials stay
        // empty.
        if (page == null) {
            return;
        }
        for(m in materials) {
            try {
                val out = NoteByteOutputStream(8192);
                if (resPath != null) {
                    // A non-null resPath is also set on the source material itself, not only on
                    // the copy.
                    m.setResPath(resPath);
                }
                // ShapeTool and MultiMedia round-trip through writeContent and readContentV2, and
                // all others through writeObject and readObject; the branch below must pick the
                // matching reader.
                if(m is ShapeTool || m is MultiMediaManager.MultiMedia) {
                    m.writeContent(out);
                } else {
                    m.writeObject(out);
                }
                var prototype: Material? = PanelObjects.sMaterialsMaps.get(m.getName())
                if (prototype == null) {
                    XLog.dbg("can not found ${m.getName()}");
                    // A material whose name has no registered prototype is logged and left out of
                    // the paste.
                    continue;
                }

                var n: Material = prototype.newInstance(panelManager);

                n.setManager(panelManager);
                val input = NoteByteInputStream(out.toByteArray());
                n.setResPath(resPath ?: m.get_resPath());
                if(m is ShapeTool || m is MultiMediaManager.MultiMedia) {
                    n.readContentV2(input, null);
                } else {
                    n.readObject(input);
                }

                n.moveResPath(page.resPath); //调整目录
                // The copy holds only this action in its action list, so none of the source's
                // actions carry over.
                n.getActions().clear();
                n.getActions().add(this);
                val id = Material.generateId(panelManager);
                n.id = id;

                newMasterials.add(n);
                // Every copy in one paste gets the same offset, because the shared matrix only
                // advances after the loop.
                n.doTransform(mOffsetShapeMatrix);
                panelManager.materialManager.addMaterial(n);
                n.setManager(panelManager);
                out.close();
                input.close();

            } catch (e: Exception) {
                // A failure on one material is logged, and the loop goes on with the next.
                XLog.error("PasteAction writeObject: " + Utils.getStackTrace(e));
            }
        }
        this.mNewMaterials = newMasterials;
        // Adding 50 on each paste cascades repeated pastes: after a reset the first lands at
        // 200,200, the next at 250,250, then 300,300.
        mOffsetShapeMatrix.offsetY = mOffsetShapeMatrix.offsetY+50.0f;
        mOffsetShapeMatrix.offsetX = mOffsetShapeMatrix.offsetX+50.0f;
        mAfterMaterials.clear();
        mAfterMaterials.addAll(panelManager.materials)
    }

    override fun doAction(manager: PanelManager, material: Material) {
    }

    override fun undo(manager: PanelManager): Rect {
        val ms = getTargeMaterials(manager);
        ms?.clear();
        ms?.addAll(mBeforeMaterials)
        return Rect()
    }

    override fun redo(manager: PanelManager): Rect {
        val ms = getTargeMaterials(manager)
        ms?.clear();
        ms?.addAll(mAfterMaterials)
        return Rect()

    }

    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        return false
    }

    //读取材质的id
    override fun readObject(input: NoteInput): Boolean {
        // After the base data, reads a 4-byte count and that many 4-byte ids for the before list,
        // then the same for the after list; any short read returns false.
        super.readObject(input)
        var ret = 0;
        val buf = ByteArray(4);
        var index = 0;

        mBeforeMaterialIdList = ArrayList()
        mAfterMaterialIdList = ArrayList()

        ret = input.read(buf);
        if (ret != buf.size) {
            return false;
        }
        var size = Utils.byteArrayToInt(buf);
        for (i in 0..size - 1) {
            ret = input.read(buf);
            if (ret != buf.size) {
                return false;
            }
            index = Utils.byteArrayToInt(buf)
            mBeforeMaterialIdList!!.add(index)
        }
        ret = input.read(buf);
        if (ret != buf.size) {
            return false;
        }
        size = Utils.byteArrayToInt(buf);
        for (i in 0..size - 1) {
            ret = input.read(buf);
            if (ret != buf.size) {
                return false;
            }
            index = Utils.byteArrayToInt(buf)
            mAfterMaterialIdList!!.add(index)
        }
        return true
    }

    //保存材质的id
    override fun writeObject(out: NoteOutput): Boolean {
        super.writeObject(out);
        var size = mBeforeMaterials.size;
        out.write(Utils.intToByteArray(size));
        for (i in 0..size - 1) {
            out.write(Utils.intToByteArray(mBeforeMaterials.get(i).id));
        }
        size = mAfterMaterials.size;
        out.write(Utils.intToByteArray(size));
        for (i in 0..size - 1) {
            out.write(Utils.intToByteArray(mAfterMaterials.get(i).id));
        }
        return true
    }

    private var mBeforeMaterialIdList: MutableList<Int>? = null;
    private var mAfterMaterialIdList: MutableList<Int>? = null;
    /**
     * Returns the after list followed by the before-list materials not already in it, so each
     * material appears once.
     */
    fun getAllMaterials(): List<Material> {
        val ms = ArrayList<Material>();
        ms.addAll(mAfterMaterials)
        for (m in mBeforeMaterials) {
            if (!ms.contains(m)) {
                ms.add(m);
            }
        }
        return ms;
    }

    /**
     * Must follow readObject, since the id lists are null until then; matches are added in the
     * order of lists, and a material in both lists goes into both.
     */
    override fun linkMaterial(lists: List<Material>) {
        for (m in lists) {
            val id = m.id
            if (mAfterMaterialIdList!!.contains(id)) {
                mAfterMaterials.add(m);
            }
            if (mBeforeMaterialIdList!!.contains(id)) {
                mBeforeMaterials.add(m);
            }
        }

    }

    companion object {
        var mOffsetShapeMatrix: ShapeMatrix = ShapeMatrix();
        fun resetOffsetShapeMatrix() {
            // Resets the offset shared by every PasteAction, since the matrix lives in the
            // companion object.
            mOffsetShapeMatrix.offsetY = 200.0f;
            mOffsetShapeMatrix.offsetX = 200.0f;
        }
    }
}
