/*
 * showToast accepts a context and a message and does nothing with them.
 */
package com.britefen.note.paint.utils

class ToastUtils {

    companion object {
        fun showToast(c: Any?, message: Any?) {
        }
    }
}
