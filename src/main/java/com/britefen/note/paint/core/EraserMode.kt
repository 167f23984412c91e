package com.britefen.note.paint.core

// 橡皮擦模式
enum class EraserMode {
    /**
     * Renaming a constant changes its name() and valueOf() lookup.
     */
    all,             // 不管什么类型全都删除
    onlyPen,      // 只删除非背景的笔记
    onlyMark // 只删除背景的笔记
}
