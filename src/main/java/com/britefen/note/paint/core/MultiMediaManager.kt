/*
 * Holds the panel manager for multimedia handling and defines the start, stop, pause and click
 * interface for media items. The click handler does nothing, and isMultiMedia always returns
 * false, so PageDrawer adds nothing to drawedMaterials through it.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.Material

open class MultiMediaManager {
    val panelManager: PanelManager

    constructor(panelManager: PanelManager){
        this.panelManager = panelManager
    }

    fun handleOnClicked(panelManager: PanelManager, m:MultiMedia){}

    interface MultiMedia {
        fun start();
        fun stop();
        fun pause();
        fun onClicked();
    }

    class Audio{
        companion object{
            fun updateAudioUUID(absolutePath:String){

                TODO("Not yet implemented")
            }
        }
    }

     companion object{
        fun isMultiMedia(material: Material): Boolean{
            return false
        }
     }
}
