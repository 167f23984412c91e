/*
 * Declares cloud sync operations as open members with do-nothing defaults. These operations list,
 * fetch, upload, download, move, copy and delete items by relative path. By default, lists come
 * back empty, lookups return null, and every Boolean operation reports false. Overriding them
 * supplies real behaviour, so callers must treat false as failure or absence.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.net.NetItem
import com.britefen.note.paint.storage.File

open class NetSyncManager {
    var context: Context? = null
    open fun getCloudName():String{
        return "cloudName"
    }

    open fun listItemsFromNet(relativePath: String):List<NetItem>{
        return ArrayList()
    }
    open fun listItemsDeep(relativePath: String):List<NetItem>{
        return ArrayList()
    }

    open fun listNotesDeep(relativePath: String):List<NetItem>{
        return ArrayList()
    }

    open fun getItemFromNet(relativePath: String):NetItem?{
        return null
    }

    open fun getItems():List<NetItem>?{
        return null
    }
    open fun itemIsEqualDirPath(item: NetItem, path:String):Boolean{return false}

    open fun uploadFile(relativePath: String, file:File):Boolean{
        return false
    }

    open fun createDirectory(relativePath: String):Boolean{
        return false;
    }
    /**
     * Defaults to the cloud name, so overriding getCloudName also changes this value.
     */
    open fun getUserUUID(): String {
        return getCloudName();
    }

    open fun existFile(relativePath: String):Boolean{
        return false;
    }
    /**
     * The default ignores both the path and the given item list and returns false.
     */
    open fun existFile(relativePath: String, items:List<NetItem>?):Boolean{
        return false;
    }

    open fun isConnected(context:Context?):Boolean{
        return false
    }

    open fun move(relativePath: String, toPath: String):Boolean{
        return false
    }

    open fun hasCopy():Boolean{
        return false
    }
    open fun copy(relativePath: String, toPath: String):Boolean{
        return false
    }

    open fun deleteFile(relativePath: String):Boolean{
        return false
    }

    open fun downloadFile(relativePath: String,
                         file:File):Boolean{
        return false
    }

    open fun syncUpload(){
    }

    open fun syncDownload(){
    }

    var userName: String = ""

    companion object {
        /**
         * Remote root folder path, shared through the companion.
         */
        const val cloudPath = "/享做笔记5"
    }
}
