/*
 * Runs a manual self-check of the storage helpers and logs each outcome through XLog.dbg instead
 * of asserting. It writes mixed primitives and a string to a file and reads them back in order. It
 * round-trips NoteUserData through kotlinx JSON and Gson and reads note metadata from an .ncc
 * file. It also renames a page, saves it and reloads it to check that the name persisted.
 */
package com.britefen.note.paint.storage

import com.britefen.note.paint.core.Page
import com.britefen.note.paint.gson.NoteUserData
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.encode
import com.britefen.note.paint.utils.string
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import unnamed.getCurrentPanelManager

fun File.Companion.unitTest()
{
    val root = currentRootDirectory().absolutePath
    val testFile = root + "/1.txt"
    val file = File(testFile)
    val inputStream  = file.inputStream()
    XLog.dbg("file size: ${inputStream?.length()}")
    inputStream?.close()

    val bytes  = "ABC".encode()
    XLog.dbg("ABC: ${bytes.string()}")

    val f = 1.23f
    val i = 122
    val si = -522
    val s = "HelloTest"
    val l = 123456789L

    // The write order here (float, int, string, negative int, long) must match the read order
    // below, because the reads take values one after another from the same stream.
    val out = NoteOutPutStream(file.absolutePath)
    Utils.writeToStream(f,out)
    Utils.writeToStream(i,out)
    Utils.writeOutputStreamString(out,s)
    Utils.writeToStream(si,out)
    Utils.writeToStream(l,out)

    out.close()

    val inputStream1  = file.inputStream()
    XLog.dbg("file size: ${inputStream1?.length()}")
    inputStream1?.close()

    val input = NoteByteInputStream(file.absolutePath)

    // The four-byte buffer serves both the float and the int reads, and the long read gets eight
    // bytes.
    val fByte = ByteArray(4)
    val lByte = ByteArray(8)

    var readF = Utils.readInputStreamFloat(input, fByte)
    XLog.dbg("read: ${readF == f}, $readF")
    var readI = Utils.readInputStreamInt(input, fByte)
    XLog.dbg("read: ${readI == i}, $readI")
    var readS = Utils.readInputStreamString(input)
    XLog.dbg("read: ${readS == s}, $readS")
    // This second int read should give -522, which checks that a negative int survives the round
    // trip.
    readI = Utils.readInputStreamInt(input, fByte)
    XLog.dbg("read: ${readI == si}, $readI")
    var readL = Utils.readInputStreamLong(input, lByte)
    XLog.dbg("read: ${readL == l}, $readL")

    input.close()


    // json test

    XLog.dbg("##################### json test")

    val config = NoteUserData()
    config.autoCenter = true

    val userData : String = Json.encodeToString<NoteUserData>(config)
    XLog.dbg("userData: $userData")

    var userData2 : String = Utils.gsonToString(config)
    XLog.dbg("userData: $userData2")

    val userDataPath = "${currentRootDirectory().absolutePath}/user.json"

    val userDataStr = Utils.readFromFile(userDataPath)
    XLog.dbg("userJson: $userDataStr")

    // ignoreUnknownKeys lets the decode skip JSON keys that NoteUserData does not declare instead
    // of throwing, but malformed JSON still throws.
    var info = Json{
        ignoreUnknownKeys  = true
    }.decodeFromString<NoteUserData>(userDataStr)

    XLog.dbg("data: ${info.averageTouchSize}")

    XLog.dbg(" _____________ ${NoteUserData::class}")

    val userData3 = Utils.stringToGson<NoteUserData>(userDataStr, NoteUserData())
    userData3?.let{
        XLog.dbg("data: $it")
        if (it is NoteUserData) {
            XLog.dbg("A: ${it.averageTouchSize}")
        }
    }


    // NoteInfo test

    XLog.dbg("####################### NoteInfo test")

    val nccPath = "${currentRootDirectory().absolutePath}/1.ncc"
    val noteInfo = NoteFileUtils.getNoteInfo(nccPath)

    noteInfo?.let{
        if(it.id.isEmpty())
        {
            XLog.dbg("info false")
        }
        XLog.dbg("info: ${it.id}, ${it.name}")
    }?:kotlin.run{
        XLog.dbg("info null: false")
    }

    // The same .ncc path is read again as storage info, and its md5 and the sizes of both page
    // collections are logged.
    val noteStorageInfo = NoteFileUtils.getNoteStorageInfo(File(nccPath))

    noteStorageInfo?.let{
        XLog.dbg("NoteStorageInfo: ${it.md5}, ${it.pages.size}, ${it.pageList.size}")
    }?:kotlin.run{
        XLog.dbg("NoteStorageInfo null: false")
    }

    // Page test

    XLog.dbg("####################### Page test")

    val pagePath = "${currentRootDirectory().absolutePath}/3.p"

    var _p = Page()
    _p.manager = getCurrentPanelManager()
    _p.pagePath = pagePath
    _p.loadInfo()
    val pageInfo =  Utils.gsonToString(_p.getPageInfo())
    XLog.dbg("pageInfo: $pageInfo")

    XLog.dbg("page: ${_p.getId()}, ${_p.getPageInfo().name}, ${_p.isLoadedInfo()}")

    // A random name from getUUID(5) is stored in the page info and saved, so the reload below can
    // tell a persisted change from the old value.
    val rndName = Utils.getUUID(5)
    _p.getPageInfo().name = rndName
    _p.updateInfoToFile()

    // A new Page with the same manager and path reloads from the file, so the name comparison
    // below checks what was written rather than the object in memory.
    _p = Page()
    _p.manager = getCurrentPanelManager()
    _p.pagePath = pagePath
    _p.loadInfo()

    val pageInfo1 =  Utils.gsonToString(_p.getPageInfo())
    XLog.dbg("pageInfo: $pageInfo1")

    XLog.dbg("page: ${_p.getId()}, ${_p.getPageInfo().name}, ${_p.isLoadedInfo()}")
    XLog.dbg("updateInfoToFile: ${_p.getPageInfo().name == rndName}")

    // The full page is then loaded from the same path, and the result is not logged.
    _p.load(pagePath)

}
