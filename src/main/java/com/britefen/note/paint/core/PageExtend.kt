/*
 * Keeps a page's layers and its saved layer info in step, where each layer info records its part
 * of the page's flat material list as parallel `starts`/`ends` index ranges. `refreshLayers` and
 * `refreshLayersNoinit` split the materials into layers by those ranges, and `refresh` goes the
 * other way, rewriting the infos as one contiguous range per layer in layer order. The page-level
 * edits (add, show, rename, remove, merge) change the infos and layers together and save them with
 * `updateInfoToFile`. Remove and merge also store before and after snapshots in a
 * `LayerActionInfo` on the given action, which `restoreLayers` can put back. The `PanelManager`
 * wrappers run each edit on a new thread over every current page, hold `busy` while they work, fix
 * the current layer index and redraw.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.action.MergeLayerAction
import com.britefen.note.paint.action.RemoveLayerAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.PageInfo
import com.britefen.note.paint.misc.MaterialList
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.synchronized_
import com.obtenor.paint.core.PanelPagePageLayerDelegate.CleanInfo
import com.obtenor.paint.core.PanelPluginManager

/**
 * Builds fresh `PageLayer` objects from the page info. Each info gets a new UUID, so a layer
 * matched to an info by its old UUID no longer matches. With no layer infos, one default layer
 * holding every material is created, and it is saved only when `updateInfo` is set.
 */
internal fun Page.refreshLayers(allMaterials: List<Material> = this.allMaterials,
                                updateInfo: Boolean = true, canBeEmpty: Boolean = false) {
    val info = this.getPageInfo()
    val allLayers = this.getAllLayers()
    // Only the rebuild holds `materialLock`; the closing `refresh` call runs after the lock is
    // released.
    synchronized_(materialLock) {
        if (info.layerInfos.isNotEmpty()) {
            allLayers.clear()
            var noMaterialInLayer = true
            var lasterEnd = 0
            //按图层信息重新划分
            for (layerinfo in info.layerInfos) {
                val layer = PageLayer()
                //这里增加了PageInfo错误数据及其container中material为空数据的容错机制
                val maxSize = allMaterials.size
                // With an empty material list no range is read, so every layer comes out empty.
                if (allMaterials.isNotEmpty()) {
                    for (i in 0 until layerinfo.starts.size) {
                        val start = layerinfo.starts[i]
                        var end = layerinfo.ends[i]
                        // Empty or reversed ranges are skipped, and `end` is clamped to the list
                        // size. Example: 5 materials with starts [0,3] and ends [2,9] give
                        // materials 0–1 and 3–4.
                        if(end > start) {
                            if(end > maxSize) {
                                end = maxSize
                            }
                            if (start in 0..maxSize && end in 0..maxSize) {
                                noMaterialInLayer = false
                                if (allMaterials.size >= end) {
                                    layer.materials.addAll(allMaterials.subList(start, end))
                                } else {
                                    layer.materials.addAll(
                                        allMaterials.subList(start, allMaterials.size - 1)
                                    )
                                }
                                lasterEnd = end
                            }
                        }
                    }
                }
                layer.show = layerinfo.show
                layer.name = layerinfo.name
                // A new UUID is made on every rebuild and written back into the info, so the info
                // and the layer share it.
                layerinfo.layerUUID = Utils.uuid()
                layer.layerUUID = layerinfo.layerUUID
                allLayers.add(layer)
            }
            // When no range could be used and the materials are not empty, everything falls back
            // into the first layer unless `canBeEmpty` allows empty layers.
            if (!canBeEmpty && noMaterialInLayer && allMaterials.isNotEmpty()) {
                //图层分配失败，把所有元素都归入第一个图层
                val layer = allLayers.firstOrNull()
                layer?.materials?.addAll(allMaterials)
            } else {
                lasterEnd++
            }
        } else {
            //PageInfo的layerInfos为空时，需要创建一个默认图层
            allLayers.clear()
            // The default info covers the whole list as the single range [0, size).
            val layer = PageLayer("图层1")
            layer.materials.addAll(allMaterials)
            layer.show = true
            val layerInfo = PageInfo.LayerInfo()
            layerInfo.name = layer.name
            layerInfo.starts.add(0)
            layerInfo.ends.add(layer.materials.size)
            layerInfo.layerUUID = Utils.uuid()
            layer.layerUUID = layerInfo.layerUUID
            allLayers.add(layer)
            info.layerInfos.add(layerInfo)
            if (updateInfo) {
                updateInfoToFile()
            }
        }
    }
    // Checks the page's own materials but passes the argument list to `refresh`, which then
    // rewrites the infos from the new layers.
    if (this.allMaterials.isNotEmpty()) {
        refresh(allMaterials)
    }
}

//按图层信息把材料重新分配到已有的图层对象中
internal fun Page.refreshLayersNoinit(layerList: ArrayList<PageLayer>,
                                      allMaterials: List<Material> = this.allMaterials,
                                      isRefresh: Boolean = true,
                                      updateInfo: Boolean = true,
                                      canBeEmpty: Boolean = false) {
    // Unlike `refreshLayers`, this keeps the caller's layer objects and their UUIDs. The page's
    // layer list is rebuilt in info order from the layers whose UUID matches an info. Layers with
    // no matching info drop out of the page, and an info with no matching layer contributes
    // nothing.
    val info = this.getPageInfo()
    val allLayers = this.getAllLayers()
    if (info.layerInfos.isNotEmpty()) {
        allLayers.clear()
        var noMaterialInLayer = true
        var lasterEnd = 0
        //按图层信息重新划分
        for (layerinfo in info.layerInfos) {
            for (layer in layerList) {
                if(layer.layerUUID == layerinfo.layerUUID) {
                    // The old contents are cleared so a layer holds only what the current ranges
                    // give it.
                    layer.materials.clear()
                    //这里增加了PageInfo错误数据及其container中material为空数据的容错机制
                    val maxSize = allMaterials.size
                    if (allMaterials.isNotEmpty()) {
                        for (i in 0 until layerinfo.starts.size) {
                            val start = layerinfo.starts[i]
                            val end = layerinfo.ends[i]
                            // There is no clamping here, so a range ending past the list size is
                            // skipped whole rather than cut short.
                            if((end > start
                                    && start in 0..maxSize
                                    && end in 0..maxSize)) {
                                noMaterialInLayer = false
                                if (allMaterials.size >= end) {
                                    layer.materials.addAll(allMaterials.subList(start, end))
                                } else {
                                    layer.materials.addAll(
                                        allMaterials.subList(start, allMaterials.size - 1)
                                    )
                                }
                                lasterEnd = end
                            }
                        }
                    }
                    allLayers.add(layer)
                }
            }
        }
        // Here no layer may have matched, so `firstOrNull` can be null and the fallback then does
        // nothing.
        if (!canBeEmpty && noMaterialInLayer && allMaterials.isNotEmpty()) {
            //图层分配失败，把所有元素都归入第一个图层
            val layer = allLayers.firstOrNull()
            layer?.materials?.addAll(allMaterials)
        } else {
            lasterEnd++
        }
    } else {
        //PageInfo的layerInfos为空时，需要创建一个默认图层
        allLayers.clear()
        val layer = PageLayer("图层1")
        layer.materials.addAll(allMaterials)
        layer.show = true
        val layerInfo = PageInfo.LayerInfo()
        layerInfo.name = layer.name
        layerInfo.starts.add(0)
        layerInfo.ends.add(layer.materials.size)
        layerInfo.layerUUID = Utils.uuid()
        layer.layerUUID = layerInfo.layerUUID
        allLayers.add(layer)
        info.layerInfos.add(layerInfo)
        if (updateInfo) {
            updateInfoToFile()
        }
    }
    // `isRefresh` lets a caller reassign materials without the infos being rewritten afterwards.
    if (this.getAllLayers().isNotEmpty() && isRefresh) {
        refresh(allMaterials)
    }
}

/**
 * Rewrites every layer info from the layers' current contents. Example: layers holding 3, 0 and 2
 * materials get [0,3), [3,3) and [3,5). An empty argument list returns at once and leaves the
 * infos untouched. `mtls` only collects the layer contents to measure the running offset and to
 * test for emptiness.
 */
fun Page.refresh(allMaterials: List<Material>) {
    if (allMaterials.isEmpty()) {
        return
    }
    val mtls = MaterialList<Material>()
    val info = this.getPageInfo()
    info.layerInfos.clear()
    val alllayers = this.getAllLayers()
    for (l in alllayers) {
        val layerInfo = PageInfo.LayerInfo()
        val mStart = mtls.size
        val mEnd = mStart + l.materials.size
        layerInfo.starts.add(mStart)
        layerInfo.ends.add(mEnd)
        layerInfo.show = l.show
        layerInfo.name = l.name
        layerInfo.layerUUID = l.layerUUID
        mtls.addAll(l.materials)
        info.layerInfos.add(layerInfo)
    }
    // If every layer was empty, all materials go into the first layer and its info becomes [0,
    // size). The other infos keep their empty ranges.
    if (mtls.isEmpty()) { //这里处理图层中都没有材料的情况，把所有材料归入第一个图层
        alllayers.getOrNull(0)?.let {
            it.materials.addAll(allMaterials)
            info.layerInfos.getOrNull(0)?.let { layerInfo ->
                layerInfo.starts.clear()
                layerInfo.starts.add(0)
                layerInfo.ends.clear()
                layerInfo.ends.add(it.materials.size)
            }
        }
    }
}

/**
 * An index that is out of range is ignored on the info and on the layer list alike. The info is
 * written only when the page file already exists.
 */
fun Page.showLayer(show: Boolean, layersIndex: Int) {
    if (!this.isLoadedInfo()) {
        loadInfo()
    }
    val info = this.getPageInfo()
    info.layerInfos.getOrNull(layersIndex)?.show = show
    this.getAllLayers().getOrNull(layersIndex)?.show = show
    if (File(pagePath).exists()) {
        updateInfoToFile()
    }
}

/**
 * The name uses the info count plus one, so with two infos the new layer is "图层3". After a
 * deletion this can repeat an existing name. The new info has no ranges, so a later
 * `refreshLayers` gives it no materials. The save needs both `updateInfo` and an existing page
 * file.
 */
fun Page.addNewLayer(updateInfo: Boolean = true): PageLayer? {
    if (updateInfo && !this.isLoadedInfo()) {
        loadInfo()
    }
    val info = this.getPageInfo()
    val layerNameIndex = info.layerInfos.size + 1
    val layerName = "图层$layerNameIndex"
    val layerInfo = PageInfo.LayerInfo()
    layerInfo.name = layerName
    val layer = PageLayer(layerName)
    layer.layerUUID = Utils.uuid()
    layerInfo.layerUUID = layer.layerUUID
    info.layerInfos.add(layerInfo)
    this.getAllLayers().add(layer)
    if (updateInfo) {
        if (File(pagePath).exists()) {
            updateInfoToFile()
        }
    }
    return layer
}

/**
 * Replaces this page's layers and infos with copies of the other page's layer names and show
 * flags. The copies get fresh UUIDs and carry no materials or ranges.
 */
fun Page.addNewPageLayer(page: Page, updateInfo: Boolean = true) {
    if (updateInfo && !this.isLoadedInfo()) {
        loadInfo()
    }
    this.getAllLayers().clear()
    getPageInfo().layerInfos.clear()
    //这里不要直接把图层添加进去了，而是要在源头分配完成新的layerUUID之后再添加
    for (pagelayer in page.getAllLayers()) {
        val name = pagelayer.name
        val show = pagelayer.show
        //这里要创建一个新的PageLayer而不能直接把原先Page对应的pageLayer添加进来
        val layer = PageLayer()
        layer.name = name
        layer.show = show
        val layerInfo = PageInfo.LayerInfo()
        layerInfo.name = name
        layerInfo.show = show
        layer.layerUUID = Utils.uuid()
        layerInfo.layerUUID = layer.layerUUID
        getAllLayers().add(layer)
        getPageInfo().layerInfos.add(layerInfo)
    }
    if (updateInfo) {
        updateInfoToFile()
    }
}

/**
 * The info and the materials are loaded first, because the ranges of each removed layer are read
 * out of `allMaterials`. Those materials are passed to every plugin clean delegate as `CleanInfo`
 * entries tagged with the layer index.
 */
fun Page.removeLayers(indexes: ArrayList<Int>, action: RemoveLayerAction): RemoveLayerAction {
    if (!this.isLoadedInfo()) {
        loadInfo()
    }
    val actioninfo = LayerActionInfo()
    actioninfo.loaded = isLoaded()
    val hasPage = File(pagePath).exists()
    if (hasPage && !this.isLoaded()) {
        load(pagePath)
    }
    // These snapshots are taken before anything changes, so the action can later restore the
    // earlier state.
    actioninfo.beforeLayerInfoList.addAll(getPageInfo().layerInfos)
    actioninfo.beforeMaterials.addAll(allMaterials)
    actioninfo.page = this
    val remove = ArrayList<PageInfo.LayerInfo>()
    for (i in indexes) {
        // Out-of-range indexes are skipped; duplicates are not filtered.
        if (i !in 0 until getPageInfo().layerInfos.size) {
            continue
        }
        val delMaterialList = arrayListOf<Material>()
        if(allMaterials != null) {
            val allMaterials = allMaterials
            val maxSize = allMaterials.size
            for(j in 0 until getPageInfo().layerInfos[i].starts.size) {
                val start = getPageInfo().layerInfos[i].starts[j]
                val end = getPageInfo().layerInfos[i].ends[j]
                if(end > start && start in 0..maxSize && end in 0..maxSize) {
                    if (allMaterials.size >= end) {
                        delMaterialList.addAll(allMaterials.subList(start, end))
                    } else {
                        delMaterialList.addAll(allMaterials.subList(start, allMaterials.size - 1))
                    }
                }
            }
            //增加思维导图整理信息
            val mindCleanInfos = arrayListOf<CleanInfo>()
            for(j in 0 until delMaterialList.size) {
                val cleanInfo = CleanInfo(i,
                    delMaterialList[j])
                mindCleanInfos.add(cleanInfo)
            }
            actioninfo.MindMapCleanInfos.addAll(mindCleanInfos)
            val manager = this.manager
            manager?.let {
                for(cleanD in PanelPluginManager.getPageLayerCleanDelegates()) {
                    cleanD.onCleanLayerActionDo(manager, this, action, mindCleanInfos)
                }
            }
        }
        // Infos are only collected during the loop and removed after it, so each index still
        // refers to its original position while the loop runs.
        remove.add(getPageInfo().layerInfos[i])
    }
    getPageInfo().layerInfos.removeAll(remove)
    if (hasPage) {
        updateInfoToFile()
    }
    actioninfo.beforeLayers.clear()
    val beforelayers = this.getAllLayers()
    actioninfo.beforeLayers.addAll(beforelayers)
    val layerlist = ArrayList<PageLayer>(beforelayers)
    val info = getPageInfo()
    // When loaded, the remaining layers are refilled by UUID and `refresh` packs their ranges.
    // Example: A [0,2), B [2,5), C [5,6), delete B gives A [0,2) and C [2,3). With no infos left,
    // an empty material list is passed, so the page ends up with one empty default layer.
    if(isLoaded()) {
        if (info.layerInfos.size == 0) {
            this.refreshLayersNoinit(layerlist, ArrayList<Material>(), canBeEmpty = true)
        } else {
            this.refreshLayersNoinit(layerlist, canBeEmpty = true)
        }
    }
    //移除已删除图层信息对应的图层
    for(layerinfo in remove) {
        beforelayers.removeAll { layer -> layer.layerUUID == layerinfo.layerUUID }
    }
    actioninfo.AfterLayers.clear()
    actioninfo.AfterLayers.addAll(beforelayers)
    // `allMaterials` is not shortened here, so the after-snapshot still holds the removed layers'
    // materials.
    actioninfo.afterMaterials.addAll(allMaterials)
    actioninfo.afterLayerInfoList.addAll(info.layerInfos)
    action.list.add(actioninfo)
    layerActions.add(action)
    return action
}

/**
 * Returns null for an empty index list, or when the info is not loaded and no page file exists.
 * All chosen layers merge into the one with the smallest index.
 */
fun Page.mergeLayers(layersIndex: ArrayList<Int>, action: MergeLayerAction): MergeLayerAction? {
    if(layersIndex.isEmpty()){
        return null
    }
    if(!this.isLoadedInfo()){
        if(!File(pagePath).exists()){
            return null
        }else{
            loadInfo()
        }
    }
    val actioninfo = LayerActionInfo()
    actioninfo.page = this
    val info = getPageInfo()
    val allMaterials = this.allMaterials
    actioninfo.addBeforeLayerInfoList(info.layerInfos)
    actioninfo.beforeMaterials.addAll(allMaterials)
    var forwardIndex = layersIndex[0]
    for (i in layersIndex) {
        if (i < forwardIndex) {
            forwardIndex = i
        }
    }
    if (forwardIndex in 0 until info.layerInfos.size) {
        val resultLayerInfo = info.layerInfos[forwardIndex]
        val remove = ArrayList<PageInfo.LayerInfo>()
        for (i in layersIndex) {
            if (i == forwardIndex) {
                continue
            }
            // Ranges are appended in index order. Example: merging [2,0] with info 0 = [0,3) and
            // info 2 = [5,6) gives info 0 starts [0,5] and ends [3,6].
            info.layerInfos.getOrNull(i)?.let {
                //合并图层信息
                resultLayerInfo.starts.addAll(it.starts)
                resultLayerInfo.ends.addAll(it.ends)
                remove.add(it)
            }
        }
        info.layerInfos.removeAll(remove)
        updateInfoToFile()
        actioninfo.beforeLayers.clear()
        val beforelayers = this.getAllLayers()
        actioninfo.beforeLayers.addAll(beforelayers)
        val layerlist = ArrayList<PageLayer>(beforelayers)
        if(isLoaded()) {
            // The target layer is refilled from all of its combined ranges, and `refresh` then
            // collapses its info into a single range.
            this.refreshLayersNoinit(layerlist)
        }
        val removelayers = ArrayList<PageLayer>()
        for(layerinfo in remove){
            for (layer in beforelayers) {
                if (layer.layerUUID == layerinfo.layerUUID) {
                    removelayers.add(layer)
                }
            }
            // `removelayers` accumulates across the loop, so each pass removes every matched layer
            // so far.
            beforelayers.removeAll(removelayers.toSet())
        }
        actioninfo.AfterLayers.clear()
        actioninfo.AfterLayers.addAll(beforelayers)
    }
    // Recorded even when the smallest index is out of range; the before and after snapshots are
    // then the same.
    actioninfo.addAfterLayerInfoList(info.layerInfos)
    actioninfo.afterMaterials.addAll(allMaterials)
    action.list.add(actioninfo)
    return action
}

/**
 * Puts back one side of a recorded layer edit: the layer infos, then the layers filled from the
 * materials by those infos' ranges.
 */
internal fun Page.restoreLayers(layerInfos: List<PageInfo.LayerInfo>, layers: List<PageLayer>, materials: List<Material>) {
    // The given layers must carry the UUIDs of `layerInfos`; otherwise they are dropped. The
    // default `isRefresh` means the infos are rewritten from the refilled layers once the call
    // finishes.
    getPageInfo().layerInfos.clear()
    getPageInfo().layerInfos.addAll(layerInfos)
    refreshLayersNoinit(ArrayList(layers), materials)
}

/**
 * Unlike `showLayer`, this saves the info without checking that the page file exists.
 */
fun Page.editLayerName(name: String, index: Int) {
    if (!this.isLoadedInfo()) {
        loadInfo()
    }
    getPageInfo().layerInfos.getOrNull(index)?.let {
        it.name = name
    }
    this.getAllLayers().getOrNull(index)?.let {
        it.name = name
    }
    updateInfoToFile()
}

/**
 * Runs the merge on a new thread with one shared `MergeLayerAction` for every current page. It
 * moves the current layer to the smallest merged index. `addAction = false` lets `closeLayers`
 * merge without an undo entry.
 */
fun PanelManager.mergeLayers(indexes: ArrayList<Int>, addAction: Boolean = true) {
    if (indexes.isEmpty()) {
        return
    }
    val layersIndex = ArrayList<Int>()
    // The indexes are copied, so the worker thread does not see later changes to the caller's
    // list.
    layersIndex.addAll(indexes)
    Utils.runInNewThread {
        busy = true
        var forwardIndex = layersIndex[0]
        for (i in layersIndex) {
            if (i < forwardIndex) {
                forwardIndex = i
            }
        }
        val action = MergeLayerAction(null)
        action.mergeForwardIndex = forwardIndex
        for (p in getCurrentPages()) {
            p.mergeLayers(layersIndex, action)
        }
        //当前图层切换到所选的最小图层索引
        var minLayersIndex = forwardIndex
        for (i in indexes) {
            if (i < minLayersIndex) {
                minLayersIndex = i
            }
        }
        setCurrentLayerIndex(minLayersIndex)
        if (addAction) {
            this.addAction(currentPage, action)
        }
        reDraw()
        // `busy` is cleared and listeners are told on the UI thread only after the redraw.
        Utils.runInUIThread {
            busy = false
            layerChangedListener?.onLayerChanged()
        }
    }
}

/**
 * Before any work runs on another thread, each chosen layer's materials on the current page are
 * sent through the plugin `beforePageLayerClean` delegates. Each delegate receives the list
 * returned by the one before it.
 */
fun PanelManager.deleteLayers(indexes: ArrayList<Int>) {
    val currentPage = this.currentPage
    if (currentPage == null || indexes.isEmpty()) {
        return
    }
    val layersIndex = ArrayList<Int>()
    layersIndex.addAll(indexes)
    //思维导图图层删除时机前置时机操作
    var mindCleanInfos : List<CleanInfo>
    var tempInfo : MutableList<Material>? = null
    var cleanInfos : ArrayList<CleanInfo> = arrayListOf()
    for(index in indexes) {
        val info = this.currentPage?.getLayer(index)
        tempInfo = info?.materials
        if(tempInfo != null) {
            for(tmpInfo in tempInfo!!) {
                val cleanInfo = CleanInfo(index, tmpInfo)
                cleanInfos.add(cleanInfo)
            }
        }
        mindCleanInfos = cleanInfos
        val manager = currentPage.manager
        manager?.let {
            for(cleanD in PanelPluginManager.getPageLayerCleanDelegates()) {
                mindCleanInfos = cleanD.beforePageLayerClean(manager, currentPage, index, mindCleanInfos)
            }
        }
        // The same list is reused for the next index, so it is emptied after each pass.
        cleanInfos.clear()
    }

    Utils.runInNewThread {
        try {
            busy = true
            val action = RemoveLayerAction(null)
            val beforeLayer = currentPage.getCurrentLayer()
            for (p in getCurrentPages()) {
                if (!p.isLoadedInfo() && !File(p.pagePath).exists()) {
                    continue
                } else {
                    // Packs each page's infos into contiguous ranges that match its layers before
                    // `removeLayers` reads them.
                    p.refresh(p.allMaterials)
                }
                p.removeLayers(layersIndex, action)
            }
            if (isSelected) {
                unselectAll()
                //编辑材料缓存区清除
                clearAreaSelectAction()
                reDraw()
            }
            // If the current layer was deleted, the first layer becomes current. Otherwise the
            // previous layer object is looked up again by identity, falling back to 0.
            if (indexes.contains(getCurrentLayerIndex())) {
                setCurrentLayerIndex(0)
            } else {
                if(beforeLayer != null) {
                    val nowLayerIndex = currentPage.getAllLayers().indexOf(beforeLayer)
                    if (nowLayerIndex >= 0) {
                        setCurrentLayerIndex(nowLayerIndex)
                    } else {
                        setCurrentLayerIndex(0)
                    }
                } else {
                    setCurrentLayerIndex(0)
                }
            }
            reDraw()
            layerChangedListener?.onLayerChanged()
            addAction(currentPage, action)
        } catch (e: Exception) {
            return@runInNewThread
        } finally {
            busy = false
        }
    }
}

/**
 * The selection is cleared on the calling thread before the worker starts. Pages whose info is not
 * loaded and that have no file are skipped.
 */
fun PanelManager.showLayer(show: Boolean, layersIndex: Int) {
    unselectAll()
    Utils.runInNewThread {
        busy = true
        for (p in getCurrentPages()) {
            if (!p.isLoadedInfo() && !File(p.pagePath).exists()) {
                continue
            }
            p.showLayer(show, layersIndex)
        }
        busy = false
        reDraw()
    }
}

/**
 * Every current page is renamed, with no skip check and no redraw.
 */
fun PanelManager.editLayerName(name: String, index: Int) {
    Utils.runInNewThread {
        busy = true
        for (p in getCurrentPages()) {
            p.editLayerName(name, index)
        }
        busy = false
    }
}

/**
 * Flattens the current page into one layer. Hidden layers are made visible on every page first,
 * then all indexes are merged into layer 0 with no undo entry. Example: three layers with layer 1
 * hidden show layer 1, then merge [0,1,2].
 */
fun PanelManager.closeLayers() {
    val currentPage = this.currentPage
    if (currentPage == null || currentPage.getAllLayers().size <= 1) {
        return
    }
    val indexes = ArrayList<Int>()
    val hiddenIndexes = ArrayList<Int>()
    for(i in currentPage.getAllLayers().indices) {
        indexes.add(i)
        val layer = currentPage.getAllLayers()[i]
        if(!layer.show) {
            hiddenIndexes.add(i)
        }
    }
    if (hiddenIndexes.isNotEmpty()) {
        unselectAll()
    }
    Utils.runInNewThread {
        busy = true
        for (i in hiddenIndexes) {
            for (p in getCurrentPages()) {
                if (!p.isLoadedInfo() && !File(p.pagePath).exists()) {
                    continue
                }
                p.showLayer(true, i)
            }
        }
        // `mergeLayers` starts its own thread, so the merge finishes after this worker returns.
        mergeLayers(indexes, false)
    }
}
