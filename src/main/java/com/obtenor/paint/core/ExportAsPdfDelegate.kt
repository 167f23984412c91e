package com.obtenor.paint.core

import com.britefen.note.paint.core.PanelManager

/**
 * pageIndexes is passed as a MutableList, so a delegate may edit the pages chosen for export.
 */
interface ExportAsPdfDelegate {

    /**
     * 导出PDF之前触发
     *
     * @param pdfFilePath PDF文件路径
     * @param pageIndexes 要导出的页面index
     */
    fun beforePdfExport(manager:PanelManager,pdfFilePath: String, pageIndexes: MutableList<Int>): PluginResult
}
