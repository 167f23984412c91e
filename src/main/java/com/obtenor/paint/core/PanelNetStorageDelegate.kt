package com.obtenor.paint.core

import com.britefen.note.paint.core.NetSyncManager

/**
 * 存储网络
 */
interface PanelNetStorageDelegate {

    /**
     * 获取页面资源目录名字
     */
    fun getPageResDirName(): String

    /**
     * 上传页面回调
     */
    fun onPageUpload(
        netSyncManager: NetSyncManager,
        localResPath: String,
        remoteResPath: String,
        force: Boolean
    ): PluginResult

    /**
     * 下载页面回调
     */
    fun onPageDownload(
        netSyncManager: NetSyncManager,
        localResPath: String,
        remoteResPath: String,
        force: Boolean
    ): PluginResult
}
