/*
 * Lists the interaction modes a canvas can be in, such as painting, erasing, zooming and
 * selecting.
 */
package com.britefen.note.paint.core

/**
 * 操作类型
 */
enum class Status {
    paint, erase, erase_size, zoom, move, nc, selection, erase_material, force_erase_size, zoom_move_selector, draw_shape,
    /**文档操作.用户拖动文档选区*/
    doc_select,
    /**页内区域选中*/
    area_select,
    /**插入空间区域*/
    insert_space,
}
