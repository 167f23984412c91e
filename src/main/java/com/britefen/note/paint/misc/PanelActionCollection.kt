/*
 * Collects the note panel's event entry points: instance handlers bound to the PanelManager given
 * at construction, and companion handlers that take a manager or a Context on each call.
 * eventAction returns at once when its manager is null.
 */
package com.britefen.note.paint.misc

import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.PanelManager

class PanelActionCollection(private val manager: PanelManager) {

    fun eventSaveNote(){
    }

    fun eventSaveImage(){
    }

    fun eventSavePdf(){
    }

    fun eventShareQR(){
    }

    fun eventChangeBg(){
    }

    fun eventSetMode(){
    }

    fun eventInsertText(){
    }

    fun eventInsertImage(){
    }

    fun eventSenByEmail(){
    }

    fun eventOpenNote(){
    }

    fun eventAddPage(){
    }

    fun eventDeletePage(){
    }

    companion object{
        fun eventZoomWrite(manager: PanelManager){
        }

        fun eventAction(manager: PanelManager?,action: String?){
            if(manager == null) return
        }

        fun eventShowPay(context: Context?){
        }

        fun eventPayDone(context: Context?){
        }

    }

}
