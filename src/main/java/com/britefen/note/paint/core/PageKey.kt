/*
 * Identifies a page together with a magic string, so two keys on one page are equal only if their
 * magic strings match; the one-argument constructor takes a fresh Utils.uuid() string.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.Utils

class PageKey(val page: Page, val magic:String) {

    constructor(page: Page) : this(page,  Utils.uuid().toString())

    override fun toString(): String {
        return page.toString()+"-"+magic
    }

    override fun equals(other: Any?): Boolean {
        if (other !is PageKey) return false
        if (page!=other.page) return false
        if (magic!=other.magic) return false
        return true
    }

    override fun hashCode(): Int {
        return  page.hashCode()*3+magic.hashCode()
    }

}
