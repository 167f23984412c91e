/*
 * Erases whole drawing materials that a touch stroke crosses and records the result as an undoable
 * action. onTouch starts a stroke on ACTION_DOWN by copying the page's materials. On each later
 * move it tests the segment from the previous point against the materials, removing hits at once
 * or marking them selected so they are removed on ACTION_UP; with continuous fixed pages the same
 * test runs on the pages reached through iterateContinuousPages. Per-page before and after copies
 * in beforeRemoveMaps and afterRemoveMaps are what undo and redo put back into the layer at
 * layerIndex. Plugin delegates from PanelPluginManager are asked whether each material may be
 * erased, and are told when a stroke starts, about each crossing erase, about the final removal
 * set, and about undo and redo.
 */
package com.britefen.note.paint.action

import androidx.compose.ui.graphics.Path
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Mode
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PageLayer
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.core.iterateContinuousPages
import com.britefen.note.paint.drawable.EraseMaterial
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.ShapeMaterial
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.storage.Storeable
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.obtenor.paint.core.EraseState
import com.obtenor.paint.core.PanelPluginManager

class EraseMaterialAction : EraseAction() {
    /**
     * Per page index, a copy of the current layer's materials taken before this action's first
     * removal on that page; undo copies these back, and calcRemovedMap compares them with
     * afterRemoveMaps.
     */
    private val beforeRemoveMaps = HashMap<Int, MutableList<Material>>()
    /**
     * Per page index, the layer's materials after the latest removal on that page; redo copies
     * these back.
     */
    private val afterRemoveMaps = HashMap<Int, MutableList<Material>>()
    /**
     * Per page index, materials hit while removal is deferred (isRemoveAfterUp or a Pending plugin
     * answer); they stay selected during the stroke and join the removal set on ACTION_UP. Cleared
     * at each stroke start.
     */
    internal val mRemoveAfterUpMaps = HashMap<Int, MutableList<Material>>()

    private val mWorkedRect = Rect()
    /**
     * Down position in screen coordinates, unlike mLastX/mLastY, which hold the previous point in
     * image coordinates of the current page.
     */
    private var mDownX = 0f
    private var mDownY = 0f
    internal var mLastX = 0f
    internal var mLastY = 0f
    /**
     * Created on the first touch; it collects the stroke points, draws the trail, and on ACTION_UP
     * supplies the per-page materials its trail covers.
     */
    var erase: EraseMaterial? = null
        private set
    /**
     * Set once any material is hit during the stroke or the final removal map is non-empty; on
     * ACTION_UP it decides between recording this action and, with isEraseBack, switching panels
     * back to PAINT.
     */
    internal var mHasErase = false
    /**
     * Non-null only while a stroke is active: created on ACTION_DOWN, it holds materials removed
     * from the current page, and it is cleared and nulled on an ACTION_UP that erased something.
     * While it is null, any event goes to the stroke-start branch of onTouch.
     */
    private var mRemovedMaterials: ArrayList<Material>? = null
    /**
     * True when the other panel manager shows the current page among its continuous pages, so that
     * panel is redrawn after a successful erase.
     */
    internal var drawOtherPanelManager = false

    fun setShapeMaterials(ms: List<ShapeMaterial>?) {}

    /**
     * Replaces the manager's material list with the after-stroke copy.
     */
    override fun doAction(manager: PanelManager, material: Material) {
		manager.materials.clear()
        manager.materials.addAll(mAfterMaterials)
	}

    /**
     * For each page in beforeRemoveMaps, restores the layer at layerIndex to its pre-erase copy;
     * pages that are gone or lack that layer index are skipped. The removed map passed to plugins
     * comes from the stored copies, not the layers. Always returns an empty rect.
     */
    override fun undo(manager: PanelManager): Rect {
        val rect = Rect()
        var allUpdateAll = true
        val removedMap = calcRemovedMap(beforeRemoveMaps, afterRemoveMaps)
        for(key in beforeRemoveMaps.keys){
            if(key != manager.getCurrentPageIndex()) allUpdateAll = true
            val p = manager.getPage(key) ?: continue
            val layers = p.getAllLayers()
            if(layerIndex >= 0 && layerIndex < layers.size) {
                val layer = layers[layerIndex]
                layer.materials.clear()
                val mm = beforeRemoveMaps[key]!!
                // addAll copies the elements into the layer's own list, so later edits to the
                // layer leave the stored copy unchanged.
                layer.materials.addAll(mm)
            }
        }
        // Notify plugins for undo
        handlePluginsForUndo(manager, layerIndex, removedMap)
        rect.setEmpty()
        return rect
    }

    private fun handlePluginsForUndo(manager: PanelManager, layerIndex: Int, removedMap: Map<Int, List<Material>>) {
        // Hook for plugins
        PanelPluginManager.getEraseMaterialDelegates().forEach { delegate ->
            delegate.onEraseUndo(manager, this, layerIndex, removedMap)
        }
    }

    /**
     * Mirror of undo: puts each recorded page's layer at layerIndex back to its after-erase copy
     * and tells plugins, passing the same before-minus-after map that undo passes.
     */
    override fun redo(manager: PanelManager): Rect {
        val rect = Rect()
        var allUpdateAll = true
        val removedMap = calcRemovedMap(beforeRemoveMaps, afterRemoveMaps)
        for(key in afterRemoveMaps.keys){
            if(key != manager.getCurrentPageIndex()) allUpdateAll = true
            val p = manager.getPage(key) ?: continue
            val layers = p.getAllLayers()
            if(layerIndex >= 0 && layerIndex < layers.size) {
                val layer = layers[layerIndex]
                layer.materials.clear()
                val mm = afterRemoveMaps[key]!!
                layer.materials.addAll(mm)
            }
        }
        // Notify plugins for redo
        handlePluginsForRedo(manager, layerIndex, removedMap)
        rect.setEmpty()
        return rect
    }

    private fun handlePluginsForRedo(manager: PanelManager, layerIndex: Int, removedMap: Map<Int, List<Material>>) {
        PanelPluginManager.getEraseMaterialDelegates().forEach { delegate ->
            delegate.onEraseRedo(manager, this, layerIndex, removedMap)
        }
    }


    /**
     * 计算每个页被删除的Materials
     * @return 返回的Map key是页号，Value是被删除的Materials
     */
    private fun calcRemovedMap(
        beforeRemoveMaps: Map<Int, List<Material>?>,
        afterRemoveMaps: Map<Int, List<Material>?>
    ): MutableMap<Int, MutableList<Material>> {
        val removedMap = HashMap<Int, MutableList<Material>>()
        var removed: MutableList<Material>?
        for(key in beforeRemoveMaps.keys) {
            val before = beforeRemoveMaps[key]
            var after = afterRemoveMaps[key]
            if(before == null) continue
            // A missing after list means nothing on that page survived, so all of its before
            // materials count as removed.
            if(after == null) after = ArrayList()
            // Example: before [a, b, c] and after [b] give removed [a, c]. Pages found only in
            // afterRemoveMaps are left out.
            removed = ArrayList(before)
            removed.removeAll(after)
            removedMap[key] = removed
        }
        return removedMap
    }

    /**
     * Both setters store a copy, so later changes to the caller's list do not reach this action.
     */
    override var beforeMaterials: ArrayList<Material>
        get() = super.beforeMaterials
        set(ms) {
            mBeforeMaterials = ArrayList(ms)
        }

    override var afterMaterials: ArrayList<Material>
        get() = super.afterMaterials
        set(ms) {
            mAfterMaterials = ArrayList(ms)
        }

    /**
     * True for any material when no stroke is active; during a stroke, true only for materials
     * already removed from the current page.
     */
    fun deleteMaterial(material: Material): Boolean {
        return if (mRemovedMaterials == null) true else mRemovedMaterials!!.contains(material)
    }

    //----------------------------------------------------------------
    // 事件处理函数
    //----------------------------------------------------------------
    /**
     * 触摸事件处理
     */
    override  fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        // The move loop below walks this list from its last index to its first.
        val materials = manager.materials
		val currentPage = manager.currentPage
        val currentPageIndex = manager.getCurrentPageIndex()
        val currentLayerIndex = manager.getCurrentLayerIndex()
        val action = event.actionMasked
		// Extra pointers going down or up are consumed without erasing; other multi-pointer events
		// still use only pointer 0.
		if (event.pointerCount != 1) {
            if (action == PanelEvent.ACTION_POINTER_DOWN || action == PanelEvent.ACTION_POINTER_UP) {
                return true
            }
        }
        var dx: Float
        var dy: Float
		val x = event.getX(0)
        val y = event.getY(0)
        // dx/dy are the touch point in image coordinates of the current page; x/y stay in screen
        // coordinates for the erase trail.
        dx = manager.toImagePosX(x)
        dy = manager.toImagePosY(y)
        if (erase == null) {
			erase = EraseMaterial(manager)
		}
		// Moves and ups continue a stroke only while mRemovedMaterials is set; otherwise the event
		// falls to the else branch and starts a new stroke.
		if (action != PanelEvent.ACTION_DOWN && mRemovedMaterials != null) {
            if (action == PanelEvent.ACTION_MOVE) {
                // Moves shorter than one image unit from the previous point are dropped, and
                // mLastX/mLastY stay unchanged, so small steps add up until they pass the
                // threshold.
                if (Utils.pointDistance(mLastX, mLastY, dx, dy) < 1) {
                    return true
				}
			}
			erase!!.addPoint(x, y, action)
			erase!!.drawPoint(manager, x, y)
            var workedPath = Path()
            val rect = Rect()
            val size = materials.size
            var material: Material
            // Bounding box of the segment from the previous to the current point, with coordinates
            // truncated to whole numbers, used as a cheap reject before the exact crossing test.
            val actionRect = PanelUtils.buildRect(mLastX.toInt().toFloat(), mLastY.toInt().toFloat(), dx.toInt().toFloat(), dy.toInt().toFloat())
            var isPad = false

            var eraseCheckState: EraseState

            val ctime = Utils.currentTime()
            val updateRect = Rect()
            for (mindex in size - 1 downTo 0) {
                material = materials[mindex]
                // Selected materials are skipped; that includes ones already marked for deferred
                // removal, so each is queued once per stroke.
                if (material.isSelected()) {
                    continue
                }
                // The first delegate whose answer is not Ignore decides. Ignore and Pending still
                // need the material to be valid, not an EraseMaterial, and erasable by the
                // manager; other answers skip those checks.
                eraseCheckState = canCrossingEraseForPlugins(manager,
                    currentPage!!, currentLayerIndex, material)

                if (eraseCheckState == EraseState.CanNotErase) {
                    continue
                }
                if (eraseCheckState == EraseState.Ignore || eraseCheckState == EraseState.Pending) {
                    if (!material.isValid() || !(material !is EraseMaterial && manager.canBeErased(material))) {
                        continue
                    }
                }
                if (!material.intersect(actionRect)) {
                    continue
                }
                if (!material.isCross(mLastX, mLastY, dx, dy)) {
                    continue
                }


                // Removal is immediate unless the manager defers it or a plugin answered Pending;
                // deferred hits are kept per page and shown selected until ACTION_UP.
                if (!manager.isRemoveAfterUp() && eraseCheckState != EraseState.Pending) {
                    manager.materialManager.removeMaterial(material)
                    if (mRemovedMaterials != null) {
                        mRemovedMaterials!!.add(material)
                    }
                    updateRect.union(material.rect())
                    handlePluginsOnCrossingErase(manager, currentPage!!, currentLayerIndex, material)
                } else {
                    var removeList = mRemoveAfterUpMaps[currentPageIndex]
                    if (removeList == null) {
                        removeList = ArrayList()
                        mRemoveAfterUpMaps[currentPageIndex] = removeList
                    }
                    if (!removeList.contains(material)) {
                        removeList.add(material)
                    }
                    material.setSelected(true)
                    erase!!.draw(manager.canvas, manager.shapeMatrix)
                }
				mHasErase = true
			}
            // With continuous fixed pages, the same segment is tested against the current layer of
            // each page visited here; hits are collected per page and removed after the visit.
            if (manager.isContinuousFixedPages()) {
                val removeMaps = HashMap<Int, MutableList<Material>>()
                val currentSm = manager.shapeMatrix
				manager.iterateContinuousPages(manager.getCurrentPageIndex(), true, currentSm, true, true) { page, sm, pageIndex ->
					val selects = ArrayList<Material>()
					val siteMatrix = ShapeMatrix(manager.shapeMatrix)
					// The previous point goes from current-page image coordinates to screen with
					// currentSm, then into this page's image coordinates with sm; the current
					// point goes straight from screen through sm.
					val mLastX = manager.toImagePosX(manager.toScreenPosX(this.mLastX, currentSm), sm)
					val mLastY = manager.toImagePosY(manager.toScreenPosY(this.mLastY, currentSm), sm)
					val dx = manager.toImagePosX(event.getX(), sm)
					val dy = manager.toImagePosY(event.getY(), sm)
					val rect = PanelUtils.buildRect(mLastX.toInt().toFloat(), mLastY.toInt().toFloat(), dx.toInt().toFloat(), dy.toInt().toFloat())
					val layerIndex = page.getAllLayers().indexOf(page.getCurrentLayer())
						val ms = page.getCurrentLayerMaterials()
					var eraseCheckState: EraseState
						// Unlike the loop above, this check neither tests isValid nor excludes
						// EraseMaterial.
						for(m in ms) {
							if(m.isSelected()) continue

                            eraseCheckState = canCrossingEraseForPlugins(manager, page, layerIndex, m)

                            if (eraseCheckState == EraseState.CanNotErase) {
                                continue
                            } else if (eraseCheckState == EraseState.Ignore || eraseCheckState == EraseState.Pending) {
                                if(!manager.canBeErased(m)) continue
                            }
							if(!m.intersect(rect)) continue
							if(!m.isCross(mLastX, mLastY, dx, dy)) continue

							if(manager.isRemoveAfterUp() || eraseCheckState == EraseState.Pending) {
								var removeList = mRemoveAfterUpMaps[pageIndex]
								if(removeList == null) {
									removeList = ArrayList()
									mRemoveAfterUpMaps[pageIndex] = removeList
								}
								if(!removeList.contains(m)) {
									removeList.add(m)
								}
								m.setSelected(true)
							} else {
								selects.add(m)
								mHasErase = true

								// The rect goes to screen with this page's matrix and back through
								// the manager's own conversion, so updateRect stays in the current
								// page's image space.
								val r = m.rect()
								manager.rectToScreenPos(r, sm)
								manager.rectToImagePos(r)
								updateRect.union(r)

								handlePluginsOnCrossingErase(manager, page, layerIndex, m)
							}
						}
					// Removal waits until the loop over ms ends, so ms is not changed while being
					// iterated.
					if(!selects.isEmpty()) {
						removeMaps[pageIndex] = selects
					}
					false
				}

                // Apply pages material change
                for (pageIndex in removeMaps.keys) {
                    val p: Page?
                    val materials: List<Material>?
                    p = manager.getPage(pageIndex)
                    materials = removeMaps[pageIndex]
                    if (p != null && materials != null) {
                        // Only the first removal on a page in this action stores the before copy,
                        // so undo returns to the state before the stroke; the after copy is
                        // refreshed every time.
                        if (!beforeRemoveMaps.containsKey(pageIndex)) {
                            val ms = ArrayList(p.getCurrentLayerMaterials())
                            beforeRemoveMaps[pageIndex] = ms
                        }
                        p.setDirty(true)
                        p.getCurrentLayerMaterials().removeAll(materials)

                        val ms = ArrayList(p.getCurrentLayerMaterials())
                        afterRemoveMaps[pageIndex] = ms
                    }
                }
            }
            // Redraws the touched area with padding, then draws the erase trail again on top.
            if (!updateRect.isEmpty) {
                manager.reDrawWidthPadding(updateRect)
                erase!!.draw(manager.canvas, manager.shapeMatrix)
            }
            if (action == PanelEvent.ACTION_UP) {
                // Starts from the materials under the erase trail, then adds each page's deferred
                // hits not already there; e.g. trail [a, b] plus deferred [b, c] gives [a, b, c].
                val mergedMaps = erase?.eraseMaterials(manager) ?: HashMap()
                for(pageIndex in mRemoveAfterUpMaps.keys) {
                    val listAfterUp = mRemoveAfterUpMaps[pageIndex]
                    if (listAfterUp != null && !listAfterUp.isEmpty()) {
                        var removedMaterials: MutableList<Material>? = mergedMaps[pageIndex]
                        if (removedMaterials == null) {
                            removedMaterials = ArrayList()
                            mergedMaps.put(pageIndex, removedMaterials)
                        }

                        removedMaterials.addAll(listAfterUp - removedMaterials)
                    }
                }

                // Deferred materials lose their selected mark whether or not plugins keep them in
                // the removal set.
                if (!mRemoveAfterUpMaps.isEmpty()) {
                    for (pageIndex in mRemoveAfterUpMaps.keys) {
                        val removeList = mRemoveAfterUpMaps[pageIndex]
                        if (removeList != null && !removeList.isEmpty()) {
                            for (m in removeList) {

                                m.setSelected(false)
                            }
                        }
                    }
                }
                // Each delegate gets the original merged map and the last delegate's result is
                // used; with no delegates the merged map is used as is.
                val removeMaps = handlePluginsBeforeUpErase(manager, currentLayerIndex, mergedMaps)

                // Applies the final removal map page by page with the same rule: before copy on
                // first removal, after copy refreshed each time.
                if (removeMaps.size > 0) {
                    mHasErase = true
                    val currentRemoveList: List<Material>? = removeMaps[currentPageIndex]
                    if (currentRemoveList != null && mRemovedMaterials != null) {
                        mRemovedMaterials!!.addAll(currentRemoveList)
                    }

                    var materials: List<Material>?
                    var p: Page?
                    for(pageIndex in removeMaps.keys) {
						p = manager.getPage(pageIndex)
						if(p == null) continue
                        materials = removeMaps[pageIndex]
                        if (!beforeRemoveMaps.containsKey(pageIndex)) {
                            val ms = ArrayList(p.getCurrentLayerMaterials())
                            beforeRemoveMaps[pageIndex] = ms
                        }
						p.setDirty(true)
						if(materials != null) {
							val ms = materials
							p.getCurrentLayerMaterials().removeAll(ms)
						}
                        val ms = ArrayList(p.getCurrentLayerMaterials())
                        afterRemoveMaps[pageIndex] = ms
                    }
                }

                handlePluginsOnUpErase(manager, currentLayerIndex, removeMaps)

                // The action is recorded only if something was erased; mAfterMaterials, emptied at
                // stroke start, receives the current layer's remaining materials.
                if (mHasErase) {
                    if (currentPage != null) {
                        currentPage.setDirty(true)
                        this.layerIndex = currentLayerIndex
                        if (mAfterMaterials != null && currentPage != null) {
                            val ms = currentPage.getCurrentLayerMaterials()
                            mAfterMaterials.addAll(ms)
                        }
                    }
                    manager.addAction(currentPage, this)
                    // The current page's entries become the stroke-start copy of manager.materials
                    // and the after list; these are this action's own lists, not copies.
                    beforeRemoveMaps[currentPageIndex] = mBeforeMaterials
                    afterRemoveMaps[currentPageIndex] = mAfterMaterials
                    for(key in afterRemoveMaps.keys) {
                        val materials = afterRemoveMaps[key]!!
                    }

                    // Ends the stroke, so later non-down events restart through the else branch.
                    if (mRemovedMaterials != null) {
                        val removedMaterials = mRemovedMaterials
						removedMaterials!!.clear()
                        mRemovedMaterials = null
                    }
                    val pm = manager.otherPanelManager
                    if (drawOtherPanelManager && pm != null) {
                        pm.reDraw()
                    }
                } else {
                    // A stroke that erased nothing switches all panels back to PAINT when
                    // isEraseBack is set; mRemovedMaterials stays set here, so further moves
                    // continue the same stroke.
                    if (manager.isEraseBack) {
                        manager.setAllPanelMode(Mode.PAINT)
                    }
                }
            }
            // Saved only after the segment is handled, so the next move tests from this point.
            mLastX = dx
            mLastY = dy
            return true
        } else {
            // Stroke start: reset both copies, store the current materials as the before state,
            // and begin the trail at the down point.
            mLastX = dx
            mLastY = dy
            mDownX = x
            mDownY = y
			if (mBeforeMaterials != null) {
				mBeforeMaterials!!.clear()
			} else {
				mBeforeMaterials = ArrayList()
			}
			mBeforeMaterials!!.clear()
			mAfterMaterials!!.clear()
			mBeforeMaterials!!.addAll(manager.materials)
            erase!!.addPoint(x, y, PanelEvent.ACTION_DOWN)
            mRemovedMaterials = ArrayList()
            mRemoveAfterUpMaps.clear()
            // drawOtherPanelManager becomes true only if the other panel manager reaches the
            // current page while going through its continuous pages; the lambda returns true once
            // that page is found.
            val pm = manager.otherPanelManager
            if (pm != null) {
                val page = manager.currentPage
				drawOtherPanelManager = false
				pm.iterateContinuousPages(pm.getCurrentPageIndex(), true, pm.shapeMatrix, true, false) { p, _, _ ->
                    if (p == page) {
						drawOtherPanelManager = true
						true
					} else {
						false
					}
				}
			} else {
				drawOtherPanelManager = false
			}

            // Notify plugins EraseStart
            handleEraseStartForPlugins(manager)
        }
		return true
    }

    /**
     * Touch sample that is written to and read from note storage in a fixed binary layout.
     */
    class EventData : Storeable {
        var id: Int = 0
        var action: Int = 0
        var x: Float = 0f
        var y: Float = 0f
        var pressure: Float = 0f
        var size: Float = 0f
        var touchMajor: Float = 0f
        var touchMinor: Float = 0f
        var time: Long = 0
        /**
         * Set to the current time when written, and to the stored value when read.
         */
        var at: Long = 0

        constructor() {

        }

        constructor(action: Int, x: Float, y: Float) : super() {
            this.action = action
            this.x = x
            this.y = y
        }

        override fun toString(): String {
            return "time=" + time + ",id=" + id + ",action=" + action + ",x=" + x + ",y=" + y + ",pressure=" + pressure + ",size=" + size
        }

        /**
         * Layout: 4-byte version id, id, action, 8-byte time, six floats (x, y, pressure, size,
         * touchMajor, touchMinor), then the 8-byte write time; readObject reads in the same order.
         */
        @Throws(Exception::class)
        fun writeObject(out: NoteOutput): Boolean {
            out.write(Utils.intToByteArray(serialVersionUID.toInt()))
            out.write(Utils.intToByteArray(id))
            out.write(Utils.intToByteArray(action))
            out.write(Utils.longToByteArray(time))
            out.write(Utils.floatToByte(x))
            out.write(Utils.floatToByte(y))
            out.write(Utils.floatToByte(pressure))
            out.write(Utils.floatToByte(size))
            out.write(Utils.floatToByte(touchMajor))
            out.write(Utils.floatToByte(touchMinor))
            // Stamps at with the write time as it is written.
            out.write(Utils.longToByteArray(Utils.currentTime().also { at = it }))
            return true
        }

        @Throws(Exception::class)
        fun readObject(input: NoteInput): Boolean {
            // A 4-byte buffer for ints and floats and an 8-byte buffer for longs, reused across
            // fields.
            val buf = ByteArray(4)
            val buf2 = ByteArray(8)
            // Skips the stored version id
            input.read(buf)
            id = Utils.readInputStreamInt(input, buf)
            action = Utils.readInputStreamInt(input, buf)
            time = Utils.readInputStreamLong(input, buf2)
            x = Utils.readInputStreamFloat(input, buf)
            y = Utils.readInputStreamFloat(input, buf)
            pressure = Utils.readInputStreamFloat(input, buf)
            size = Utils.readInputStreamFloat(input, buf)
            touchMajor = Utils.readInputStreamFloat(input, buf)
            touchMinor = Utils.readInputStreamFloat(input, buf)

            at = Utils.readInputStreamLong(input, buf2)
            return false
        }

    }

    /**
     * Called at every stroke start, after the stroke state is reset.
     */
    private fun handleEraseStartForPlugins(manager: PanelManager) {
        PanelPluginManager.getEraseMaterialDelegates().forEach{
            it.onEraseStart(manager, this)
        }
    }

    /**
     * Returns the first answer other than Ignore in delegate order, or Ignore when no delegate is
     * registered or all of them ignore.
     */
    private fun canCrossingEraseForPlugins(manager: PanelManager, page: Page, layerIndex: Int, material: Material): EraseState {
        for (delegate in PanelPluginManager.getEraseMaterialDelegates()) {
            val checkState = delegate.canErasedOnCrossing(manager, page, layerIndex, material)
            if (checkState != EraseState.Ignore)
                return checkState
        }

        return EraseState.Ignore
    }

    /**
     * Called for each material removed immediately during a move, on any page.
     */
    private fun handlePluginsOnCrossingErase(manager: PanelManager, page: Page, layerIndex: Int, material: Material) {
        PanelPluginManager.getEraseMaterialDelegates().forEach{
            it.onCrossingErase(manager, this, page, layerIndex, material)
        }
    }

    private fun handlePluginsBeforeUpErase(manager: PanelManager, layerIndex: Int, removingMap: Map<Int, List<Material>>): Map<Int, List<Material>> {
        var removeMap = removingMap
        for(delegate in PanelPluginManager.getEraseMaterialDelegates()){
            removeMap = delegate.beforeUpErase(manager, this, layerIndex, removingMap)
        }
        return removeMap
    }

    /**
     * Called on each ACTION_UP that ends an active stroke, even when the removal map is empty.
     */
    private fun handlePluginsOnUpErase(manager: PanelManager, layerIndex: Int, removedMap: Map<Int, List<Material>>) {
        PanelPluginManager.getEraseMaterialDelegates().forEach{
            it.onUpErase(manager, this, layerIndex, removedMap)
        }
    }
}
