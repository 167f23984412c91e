package com.britefen.note.paint.core

import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.notefile.CloudResult

/**
 * 表示该类表示监听画板的修改
 */
open class OnNoteChangedListener {

    /**
     * 选中模式改变
     * @param manager  页面管理器
     * @param old      原选中状态
     * @param current  当前选中状态
     */
    open fun onSelectionChanged(manager: PanelManager, old: Boolean, current: Boolean) {}

    /**
     * 笔记同步结束
     * @param path 同步笔记的路径
     * @param result 同步结果
     */
    open fun onNoteSyncEnd(path: String, result: CloudResult) {}

    /**
     * 云端自动上传
     * @param manager  页面管理器
     * @param notePath  笔记路径
     */
    open fun onCloudAutoUpload(manager: PanelManager, notePath: String) {}

    /**
     * 云同步开始
     */
    open fun onCloudSyncStart() {}

    /**
     * 用户登录
     */
    open fun onCloudSyncLogin() {}

    /**
     * 用户登出
     */
    open fun onCloudSyncLogout() {}

    /**
     * 自动上传笔记
     */
    open fun onAutoUploadNotes() {}

    /**
     * 云同步进度
     * @param process       云同步进度
     * @param count         笔记数量
     * @param noteName      当前同步笔记名称
     */
    open fun onCloudProgress(process: Int, count: Int, noteName: String) {}

    /**
     * 通知开始创建笔记
     * @param manager 笔记管理器
     * @param notePath 笔记路径
     * @param isDocument 是否是文档
     */
    open fun onNewNote(manager: PanelManager, notePath: String, isDocument: Boolean) {}

    /// region 笔记变化
    /**
     * 笔记切换前
     * @param manager 页面管理器
     * @param newPath 新笔记路径
     */
    open fun beforeNoteChanged(manager: PanelManager, newPath: String?) {}

    /**
     * 工作模式变化
     * @param manager  页面管理器
     * @param mode     工作模式
     */
    open fun onWorkModeChanged(manager: PanelManager, mode: PanelManager.WorkMode) {}

    /**
     * 笔记路径更改
     * @param manager 页面管理器
     * @param path 笔记路径
     */
    open fun onNotePathChanged(manager: PanelManager, path: String?) {}

    /**
     * 笔记存盘后的Callback
     * @param manager  页面管理器
     * @param notePath    笔记路径
     * @param noteInfo    笔记信息
     */
    open fun afterNoteSaved(manager: PanelManager, notePath: String, noteInfo: NoteInfo) {}

    /**
     * 笔记大小改变
     * @param manager  页面管理器
     */
    open fun onSizedChanged(manager: PanelManager) {}

    /**
     * 页面更新
     * @param manager  页面管理器
     * @param page     页面
     * @param index    页码
     */
    open fun onNotePageInfoChanged(manager: PanelManager, page: Page?, index: Int) {}

    /**
     * 页面移除
     * @param manager 页面管理器
     * @param index   页码
     * @param page 页面
     */
    open fun onPageDeleted(manager: PanelManager, index: Int, page: Page?) {}

    /**
     * 笔记内容更改
     * @param manager  页面管理器
     */
    open fun onNoteContentChanged(manager: PanelManager) {}

    /**
     * 只读状态更改
     * @param manager  页面管理器
     */
    open fun onOnlyReadChanged(manager: PanelManager) {}

    /**
     * 临时页面更改
     * @param index    页码
     * @param manager  页面管理器
     */
    open fun onTempPageChanged(index: Int, manager: PanelManager) {}
    /// endregion

    /// region 页面
    /**
     * 笔记移动
     * @param manager 页面管理器
     */
    open fun onShapeMatrixMoving(manager: PanelManager) {}

    /**
     * 笔记移动
     * @param manager 页面管理器
     */
    open fun onShapeMatrixMoved(manager: PanelManager) {}
    /// endregion

    /// region 同步
    /**
     * 云同步结束
     * @param result 结果
     * @param updateLocal  是否更新本地
     */
    open fun onCloudSyncEnd(result: Boolean, updateLocal: Boolean) {}

    /**
     * 没有密码时需要提供密码给笔记面板
     * @param manager  页面管理器
     * @param tryTime  第几次尝试
     * @return 密码
     */
    open fun needNotePassword(manager: PanelManager, tryTime: Int): String? {
        // By default no password is supplied. An override returns one, and tryTime counts attempts
        // so it can give up after repeated failures by returning null.
        return null
    }

    /**
     * Every callback in this class defaults to a no-op. Subclasses override only the events they
     * need, and adding a callback here breaks no existing listener.
     */
    open fun startGenerateIndex() {}

    /**
     * 没有密码时需要提供PDF密码
     * @return 密码
     */
    open fun needPdfPassword(manager: PanelManager, tryTime: Int): String? {
        // By default no PDF password is supplied. As with needNotePassword, an override may use
        // tryTime to stop after repeated failed attempts.
        return null
    }/// endregion
}
