/*
 * Device and touch queries live on the companion, so callers need no instance. isAccelerate and
 * isPad return fixed answers, and doTouch and touchUp return at once.
 */
package com.britefen.note.paint.utils

open class PaintView {

    companion object{

        /**
         * These fields back is4k, is648 and is828; Kotlin lets a property and a function share a
         * name.
         */
        private  var is4k:Boolean=false;
        private  var is648:Boolean=false;
        private var is828:Boolean=false

        fun isAccelerate():Boolean{
            return false;
        }

        fun doTouch(x: Float, y: Float, action: androidx.compose.ui.input.pointer.PointerEventType, historyW: Int) {
            return
        }

        fun touchUp() {
            return
        }

        fun isPad(): Boolean {
            return  true
        }

        fun is4k(): Boolean {
            return is4k
        }

        fun is828(): Boolean {
            return  is828
        }

        fun is648(): Boolean {
            return is648
        }
    }
}
