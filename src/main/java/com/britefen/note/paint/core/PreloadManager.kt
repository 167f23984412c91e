/*
 * Groups page preload and PDF cache calls, each acting for the PanelManager passed in at
 * construction.
 */
package com.britefen.note.paint.core

class PreloadManager(val panelManager: PanelManager) {

    fun setPreloadRange(count: Int) {
    }
    
    fun preloadPageCache(
        index: Int
    ) {
    }
    
    fun preloadPdfToMemory(pis: PageInScreen, any: Any) {
    }
    
    fun setPdfCacheSize(size: Float) {
    }
    
    fun clearPrealoadIndex() {
    }
    
    fun checkAndClearPdfCache(notePath: String, oldNotePath: String) {
    }
}
