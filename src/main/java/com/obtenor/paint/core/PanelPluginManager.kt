/*
 * Keeps process-wide registries of panel plugins in a companion object, so every caller shares one
 * set no matter how many PanelPluginManager instances exist. Materials and actions go straight to
 * PanelObjects, while each delegate kind has its own list with register, unregister and get
 * functions that panel code reads when it dispatches events. Some getters return the live backing
 * list and others a toList snapshot, which matters if a callback registers or unregisters a
 * delegate while a caller iterates. Storage delegates get afterPathsChanged as soon as they
 * register, and net-storage delegates also record their page resource directory name in a side
 * map.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.action.Action
import com.britefen.note.paint.core.PanelObjects
import com.britefen.note.paint.drawable.Material

/**
 * 所有插件的管理类，插件需要先注册
 */
class PanelPluginManager {

    companion object {

        /**
         * 注册新的 material
         */
        fun registerMaterial(material: Material) {
            // Nothing is stored locally here; duplicates and lookup depend entirely on
            // PanelObjects.addMaterialMap.
            PanelObjects.addMaterialMap(material)
        }

        /**
         * 注册新的 action
         */
        fun registerAction(action: Action) {
            // Like registerMaterial, the action is only forwarded to PanelObjects, and this
            // manager has no matching unregister function for it.
            PanelObjects.addActionMap(action)
        }

        /**
         * 处理画板事件的插件
         */
        private val panelTouchDelegates = mutableListOf<PanelTouchDelegate>()

        /**
         * Returns the backing list itself behind a read-only type. A caller iterating it must not
         * register or unregister touch delegates during the loop, or the ArrayList iterator throws
         * ConcurrentModificationException.
         */
        fun getPanelTouchDelegates(): List<PanelTouchDelegate> {
            return panelTouchDelegates
        }

        /**
         * add does not check for duplicates. Registering the same delegate twice puts it in the
         * list twice, and one unregister call removes only the first copy, so the delegate is
         * still dispatched once.
         */
        fun registerPanelTouchDelegate(delegate: PanelTouchDelegate) {
            panelTouchDelegates.add(delegate)
        }

        fun unregisterPanelTouchDelegate(delegate: PanelTouchDelegate) {
            panelTouchDelegates.remove(delegate)
        }


        private val panelDragDropDelegate = mutableListOf<PanelDragDropDelegate>()

        fun getDragDropDelegates(): List<PanelDragDropDelegate> {
            // Copies with toList, so a loop over the result is not affected if a delegate
            // unregisters itself mid-loop; each call allocates one new list.
            return panelDragDropDelegate.toList()
        }

        fun registerDragDropDelegate(delegate: PanelDragDropDelegate) {
            panelDragDropDelegate.add(delegate)
        }

        fun unregisterDragDropDelegate(delegate: PanelDragDropDelegate) {
            panelDragDropDelegate.remove(delegate)
        }


        /**
         * 渲染事件插件
         */
        private val panelRenderDelegates = mutableListOf<PanelRenderDelegate>()

        fun getPanelRenderDelegates(): List<PanelRenderDelegate> {
            return panelRenderDelegates
        }

        fun registerPanelRenderDelegate(delegate: PanelRenderDelegate) {
            panelRenderDelegates.add(delegate)
        }

        fun unregisterPanelRenderDelegate(delegate: PanelRenderDelegate) {
            panelRenderDelegates.remove(delegate)
        }


        /**
         * 存储相关的路径插件
         */
        private val panelStorageDelegates = mutableListOf<PanelStorageDelegate>()

        /**
         * Live list, so a delegate added later by registerPanelStorageDelegate shows up at once to
         * anyone holding a reference returned earlier.
         */
        fun getPanelStorageDelegates(): List<PanelStorageDelegate> {
            return panelStorageDelegates
        }

        fun registerPanelStorageDelegate(delegate: PanelStorageDelegate) {
            panelStorageDelegates.add(delegate)
            // The delegate is added before the callback, so it is already in
            // getPanelStorageDelegates() if afterPathsChanged reads that list. A delegate that
            // registers late still gets an initial path notification.
            delegate.afterPathsChanged()
        }

        fun unregisterPanelStorageDelegate(delegate: PanelStorageDelegate) {
            panelStorageDelegates.remove(delegate)
        }


        /**
         * 网络存储相关的插件
         */
        private val panelNetStorageDelegates = mutableListOf<PanelNetStorageDelegate>()

        fun getPanelNetStorageDelegates(): List<PanelNetStorageDelegate> {
            return panelNetStorageDelegates.toList()
        }

        /**
         * Maps each registered net-storage delegate to the directory name it reported at
         * registration. The name is never read again, so if a delegate's getPageResDirName result
         * changes, its old entry stays until it is registered again. Keys rely on the delegate's
         * equals and hashCode.
         */
        private val pageResDirNameOfNetStorageDelegate = mutableMapOf<PanelNetStorageDelegate, String>()

        /**
         * 获取插件绑定的 page 资源目录名
         */
        fun getPageResDirNamesOfNetStorageDelegate(): List<String> {
            // mutableMapOf keeps insertion order, so names come out in registration order. Two
            // delegates that report the same name give that name twice.
            return pageResDirNameOfNetStorageDelegate.values.toList()
        }

        fun registerPanelNetStorageDelegate(delegate: PanelNetStorageDelegate) {
            // getPageResDirName is called once, before the delegate joins the list. Registering
            // the same delegate twice overwrites its single map entry but adds a second list
            // entry, leaving map size 1 and list size 2.
            val pageResDirName = delegate.getPageResDirName()
            pageResDirNameOfNetStorageDelegate[delegate] = pageResDirName
            panelNetStorageDelegates.add(delegate)
        }

        fun unregisterPanelNetStorageDelegate(delegate: PanelNetStorageDelegate) {
            // Continuing that example, one unregister removes the map entry completely but only
            // one list entry, leaving map size 0 and list size 1. The delegate is still
            // dispatched, but its directory name is no longer listed.
            pageResDirNameOfNetStorageDelegate.remove(delegate)
            panelNetStorageDelegates.remove(delegate)
        }


        /**
         * 选中相关的插件
         */
        private val panelSelectDelegates = mutableListOf<PanelSelectDelegate>()

        /**
         * Live list with the same iteration rule as getPanelTouchDelegates, so selection callbacks
         * should not change the select registry while a caller loops over it.
         */
        fun getPanelSelectDelegates(): List<PanelSelectDelegate> {
            return panelSelectDelegates
        }

        fun registerSelectDelegate(delegate: PanelSelectDelegate) {
            panelSelectDelegates.add(delegate)
        }

        fun unregisterSelectDelegate(delegate: PanelSelectDelegate) {
            panelSelectDelegates.remove(delegate)
        }


        /**
         * 清理相关的插件
         */
        private val panelPageCleanDelegates = mutableListOf<PanelPageCleanDelegate>()

        /**
         * Snapshot copy; changes to the registry after this call do not appear in the returned
         * list.
         */
        fun getPageCleanDelegates(): List<PanelPageCleanDelegate> {
            return panelPageCleanDelegates.toList()
        }

        fun registerPageCleanDelegate(delegate: PanelPageCleanDelegate) {
            panelPageCleanDelegates.add(delegate)
        }

        fun unregisterPageCleanDelegate(delegate: PanelPageCleanDelegate) {
            panelPageCleanDelegates.remove(delegate)
        }


        private val panelEraseMaterialDelegate = mutableListOf<PanelEraseMaterialDelegate>()

        fun getEraseMaterialDelegates(): List<PanelEraseMaterialDelegate> {
            return panelEraseMaterialDelegate.toList()
        }

        fun registerEraseMaterialDelegate(delegate: PanelEraseMaterialDelegate) {
            panelEraseMaterialDelegate.add(delegate)
        }

        fun unregisterEraseMaterialDelegate(delegate: PanelEraseMaterialDelegate) {
            panelEraseMaterialDelegate.remove(delegate)
        }


        /**
         * 删除相关的插件
         */
        private val panelDeleteDelegate = mutableListOf<PanelDeleteDelegate>()

        fun getDeleteDelegates(): List<PanelDeleteDelegate> {
            return panelDeleteDelegate.toList()
        }

        fun registerDeleteDelegate(delegate: PanelDeleteDelegate) {
            panelDeleteDelegate.add(delegate)
        }

        fun unregisterDeleteDelegate(delegate: PanelDeleteDelegate) {
            panelDeleteDelegate.remove(delegate)
        }


        /**
         * OverPages 相关的插件
         */
        private val panelOverPagesDelegates = mutableListOf<PanelOverPagesDelegate>()

        fun getPanelOverPagesDelegates(): List<PanelOverPagesDelegate> {
            return panelOverPagesDelegates.toList()
        }

        fun registerOverPagesDelegate(delegate: PanelOverPagesDelegate) {
            panelOverPagesDelegates.add(delegate)
        }

        fun unregisterOverPagesDelegate(delegate: PanelOverPagesDelegate) {
            panelOverPagesDelegates.remove(delegate)
        }


        /**
         * 渲染选择菜单的插件
         */
        private val panelSelectMenuDelegates = mutableListOf<PanelSelectMenuDelegate>()

        /**
         * From here through getPanelBoardOverlayComposeDelegates, every getter returns the live
         * backing list rather than a copy, with the same iteration rule as getPanelTouchDelegates.
         */
        fun getPanelSelectMenuDelegates(): List<PanelSelectMenuDelegate> {
            return panelSelectMenuDelegates
        }

        fun registerSelectMenuDelegate(delegate: PanelSelectMenuDelegate) {
            panelSelectMenuDelegates.add(delegate)
        }

        fun unregisterSelectMenuDelegate(delegate: PanelSelectMenuDelegate) {
            panelSelectMenuDelegates.remove(delegate)
        }


        private val panelContentMenuDelegate = mutableListOf<PanelContentMenuDelegate>()

        fun getPanelContentMenuDelegates(): List<PanelContentMenuDelegate> {
            return panelContentMenuDelegate
        }

        fun registerContentMenuDelegate(delegate: PanelContentMenuDelegate) {
            panelContentMenuDelegate.add(delegate)
        }

        fun unregisterContentMenuDelegate(delegate: PanelContentMenuDelegate) {
            panelContentMenuDelegate.remove(delegate)
        }


        private val panelAreaMenuDelegate = mutableListOf<PanelAreaMenuDelegate>()

        fun getPanelAreaMenuDelegates(): List<PanelAreaMenuDelegate> {
            return panelAreaMenuDelegate
        }

        fun registerAreaMenuDelegate(delegate: PanelAreaMenuDelegate) {
            panelAreaMenuDelegate.add(delegate)
        }

        fun unregisterAreaMenuDelegate(delegate: PanelAreaMenuDelegate) {
            panelAreaMenuDelegate.remove(delegate)
        }


        private val panelTextSelectMenuDelegate = mutableListOf<PanelTextSelectMenuDelegate>()

        fun getPanelTextSelectMenuDelegates(): List<PanelTextSelectMenuDelegate> {
            return panelTextSelectMenuDelegate
        }

        fun registerTextSelectMenuDelegate(delegate: PanelTextSelectMenuDelegate) {
            panelTextSelectMenuDelegate.add(delegate)
        }

        fun unregisterTextSelectMenuDelegate(delegate: PanelTextSelectMenuDelegate) {
            panelTextSelectMenuDelegate.remove(delegate)
        }


        private val panelBoardOverlayComposeDelegate = mutableListOf<BoardOverlayComposeDelegate>()

        fun getPanelBoardOverlayComposeDelegates(): List<BoardOverlayComposeDelegate> {
            return panelBoardOverlayComposeDelegate
        }

        fun registerBoardOverlayComposeDelegate(delegate: BoardOverlayComposeDelegate) {
            panelBoardOverlayComposeDelegate.add(delegate)
        }

        fun unregisterBoardOverlayComposeDelegate(delegate: BoardOverlayComposeDelegate) {
            panelBoardOverlayComposeDelegate.remove(delegate)
        }


        /**
         * A plain shared property that starts empty and is replaced by whole-list assignment. It
         * is separate from the ToolsMenuDelegate registry below, so registering or removing a
         * delegate leaves it unchanged.
         */
        var toolsMenuUserActions: List<ToolsMenuDelegate.UserAction> = listOf()

        private val toolsMenuDelegate = mutableListOf<ToolsMenuDelegate>()

        /**
         * From here to the end, every getter returns a toList snapshot rather than the backing
         * list.
         */
        fun getToolsMenuDelegate(): List<ToolsMenuDelegate> {
            return toolsMenuDelegate.toList()
        }

        fun registerToolsMenuDelegate(delegate: ToolsMenuDelegate) {
            toolsMenuDelegate.add(delegate)
        }

        fun unregisterToolsMenuDelegate(delegate: ToolsMenuDelegate) {
            toolsMenuDelegate.remove(delegate)
        }


        private val penBoxDelegate = mutableListOf<PenBoxDelegate>()

        fun getPenBoxDelegate(): List<PenBoxDelegate> {
            return penBoxDelegate.toList()
        }

        fun registerPenBoxDelegate(delegate: PenBoxDelegate) {
            penBoxDelegate.add(delegate)
        }

        fun unregisterPenBoxDelegate(delegate: PenBoxDelegate) {
            penBoxDelegate.remove(delegate)
        }


        private val exportAsPdfDelegate = mutableListOf<ExportAsPdfDelegate>()

        fun getExportAsPdfDelegate(): List<ExportAsPdfDelegate> {
            return exportAsPdfDelegate.toList()
        }

        fun registerExportAsPdfDelegate(delegate: ExportAsPdfDelegate) {
            exportAsPdfDelegate.add(delegate)
        }

        fun unregisterExportAsPdfDelegate(delegate: ExportAsPdfDelegate) {
            exportAsPdfDelegate.remove(delegate)
        }


        /**
         * 图层相关的插件
         */
        private val panelPageLayerCleanDelegates = mutableListOf<PanelPagePageLayerDelegate>()

        /**
         * The list holds PanelPagePageLayerDelegate instances; register adds to it and unregister
         * removes the first entry equal to the argument.
         */
        fun getPageLayerCleanDelegates(): List<PanelPagePageLayerDelegate> {
            return panelPageLayerCleanDelegates.toList()
        }

        fun registerPageLayerCleanDelegate(delegate: PanelPagePageLayerDelegate) {
            panelPageLayerCleanDelegates.add(delegate)
        }

        fun unregisterPageLayerCleanDelegate(delegate: PanelPagePageLayerDelegate) {
            panelPageLayerCleanDelegates.remove(delegate)
        }


        /**
         * 分屏相关的插件
         */
        private val splitWindowDelegate = mutableListOf<SplitWindowDelegate>()

        fun getSplitWindowDelegates(): List<SplitWindowDelegate> {
            return splitWindowDelegate.toList()
        }

        fun registerSplitWindowDelegate(delegate: SplitWindowDelegate) {
            splitWindowDelegate.add(delegate)
        }

        /**
         * remove drops only the first equal entry. If the delegate was never registered, remove
         * returns false, and that result is ignored here.
         */
        fun unregisterSplitWindowDelegate(delegate: SplitWindowDelegate) {
            splitWindowDelegate.remove(delegate)
        }
    }

}
