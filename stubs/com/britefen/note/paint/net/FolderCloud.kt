/*
 * Maps each NetSyncManager call onto plain java.io.File work below root/cloudPath, where leading
 * slashes are stripped from remote paths and each returned NetItem uses its forward-slash path
 * relative to that folder as both path and id.
 */
package com.britefen.note.paint.net

import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.NetSyncManager
import com.britefen.note.paint.storage.File

/**
 * Stand-in for the cloud service (the remote store behind NetSyncManager / ECloudManager), which
 * can't be had here. The remote store is a folder on this machine: [root]/cloudPath. Remote paths
 * are relative to that folder, as the callers pass them ("a.ncc", "pathinfo/pathinfo.json"), and
 * every call does the file work on it.
 */
class FolderCloud(val root: java.io.File) : NetSyncManager() {
    private val base get() = java.io.File(root, cloudPath)
    private fun remote(path: String) = java.io.File(base, path.trimStart('/', '\\'))

    private fun item(f: java.io.File) = NetItem().apply {
        path = f.relativeTo(base).invariantSeparatorsPath
        name = f.name
        displayname = f.name
        id = path
        isDirectory = f.isDirectory
        length = if (f.isDirectory) 0 else f.length()
        modified = f.lastModified()
        creation = modified
    }

    override fun getCloudName(): String = "folder"

    override fun isConnected(context: Context?): Boolean = base.isDirectory || base.mkdirs()

    override fun listItemsFromNet(relativePath: String): List<NetItem> =
        remote(relativePath).listFiles()?.map { item(it) } ?: ArrayList()

    override fun listItemsDeep(relativePath: String): List<NetItem> {
        val dir = remote(relativePath)
        return if (dir.isDirectory) dir.walkTopDown().drop(1).map { item(it) }.toList() else ArrayList()
    }

    override fun listNotesDeep(relativePath: String): List<NetItem> = listItemsDeep(relativePath)

    override fun getItemFromNet(relativePath: String): NetItem? = remote(relativePath).takeIf { it.exists() }?.let { item(it) }

    override fun itemIsEqualDirPath(item: NetItem, path: String): Boolean = item.path == path.trim('/')

    override fun existFile(relativePath: String): Boolean = remote(relativePath).exists()

    override fun existFile(relativePath: String, items: List<NetItem>?): Boolean = existFile(relativePath)

    override fun createDirectory(relativePath: String): Boolean = remote(relativePath).let { it.isDirectory || it.mkdirs() }

    override fun uploadFile(relativePath: String, file: File): Boolean {
        val from = java.io.File(file.absolutePath)
        if (!from.isFile) return false
        from.copyTo(remote(relativePath), true)
        return true
    }

    override fun downloadFile(relativePath: String, file: File): Boolean {
        val from = remote(relativePath)
        if (!from.isFile) return false
        from.copyTo(java.io.File(file.absolutePath), true)
        return true
    }

    override fun deleteFile(relativePath: String): Boolean = remote(relativePath).deleteRecursively()

    override fun move(relativePath: String, toPath: String): Boolean {
        val to = remote(toPath)
        to.parentFile?.mkdirs()
        return remote(relativePath).renameTo(to)
    }

    override fun hasCopy(): Boolean = true

    override fun copy(relativePath: String, toPath: String): Boolean =
        remote(relativePath).let { it.exists() && it.copyRecursively(remote(toPath), true) }
}
