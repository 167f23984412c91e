/*
 * Represents one note page: its PageInfo metadata, layers of materials, shape matrix, background
 * state, and load, dirty and free flags. A page file is read in two steps. loadInfo checks the
 * trailing flag, reads the shape matrix at the head and the page info at the offset in the footer,
 * then readContentV2 rebuilds the materials. writeContent writes the same layout back, and
 * updateInfoToFile rewrites only the page-info tail. loadedState keeps the info and content stages
 * as separate bits. Each content read calls freeCachesPages, which unloads other pages to stay
 * under a memory-based page limit; writeObject and readObject form a separate stream format.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.RemoveLayerAction
import com.britefen.note.paint.drawable.AudioRecorder
import com.britefen.note.paint.drawable.GifImage
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.gson.BackgroundAssist
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.MaterialInfoList
import com.britefen.note.paint.gson.MaterialStorageInfoShort
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.PageInfo
import com.britefen.note.paint.gson.PageStorageInfo
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.misc.MaterialList
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutPutStream
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.OcrPageOcrLableInfo
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.bytes
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.synchronized2
import com.britefen.note.paint.utils.synchronized_
import com.obtenor.paint.core.PanelPluginManager
import kotlin.math.abs

class Page {
  companion object {
    val IMAGE_DIR = "image"
    val suffix = ".p"
    /**
     * Written as the last four bytes of every page file by writeContent; loadInfo and
     * updateInfoToFile read it first and trust no footer offset unless it matches.
     */
    var FILE_FLAG = 0x1234

    /**
     * Resolves to "cust.p" inside the page's resPath directory; writeContent saves the custom
     * background page there and readContentV2 loads it back when backgroundMode is custom.
     */
    val customBackgroundFileName = "cust${suffix}"

    /**
     * The result has no layers and no loaded bits set; readContentV2 uses it as an empty holder
     * and then calls load on the custom background file.
     */
    fun createEmptyPage(panelManager: PanelManager?) : Page {
      val page = Page()
      page.manager = panelManager
      return page
    }

    fun getRecordsImagesFile(resPath: String) : String {
      return "${resPath}/$IMAGE_DIR/records"
    }

    fun getRecordsAudiosFile(resPath: String) : String {
      return "${resPath}/audio/records"
    }

    /**
     * For example, getPagePath("/notes", "abc") gives "/notes/abc.p"; assigning that to pagePath
     * then sets the id to "abc" and the resource directory to "/notes/abc".
     */
    fun getPagePath(resPath: String, id: String) : String {
      return "${resPath}/${id}${suffix}"
    }
  }

  private var DEBUG_OBJECT_SAVE = false

  /**
   * readContentV2 walks this list and refreshes the before and after material lists of every
   * RemoveLayerAction entry whose page is this one.
   */
  var layerActions = mutableListOf<Action>()

  var actionManager: ActionManager? = null

  var manager: PanelManager? = null

  var highLightIndex = 0

  val materialRect = Rect()

  /**
   * setDirty sets this to the opposite of the dirty flag, and a completed writeContent sets it to
   * true.
   */
  var onlyShapeMatrixDirty = false

  val _highLightRects = mutableListOf<OcrPageOcrLableInfo>()
  val highLightRects get() = _highLightRects

  /**
   * Replaced by a new key at every readContentV2 that has a manager; the same key is then handed
   * to the storage delegates and to each material's readContentV2.
   */
  var pageKey = PageKey(this)

  private var _updateUsn = true

  fun getShapeMatrix(manager: PanelManager): ShapeMatrix {
    return shapeMatrix
  }

  var customBackgroundPage: Page? = null
  var backgroundBitmap: ImageBitmap? = null

  private val imageBackground = ImageBackground()

  fun clearHighLight() {
    _highLightRects.clear()
  }

  fun addHighLights(rects: List<OcrPageOcrLableInfo>) {
    _highLightRects.addAll(rects)
  }

  /**
   * Values of 1 or less mean no cap in readContentV2, which then uses 10000000; a larger value
   * limits how many stored materials are read.
   */
  var maxLoadMaterialSize: Int = -1

  /**
   * Cleared by readContentV2 when the stored material count exceeds the cap; writeContent then
   * throws, so a page read in part cannot overwrite its full file.
   */
  private var canSavePage = true

  /**
   * Bounding box of the loaded materials: reset and grown in readContentV2 and readObject,
   * extended by unionRect, and used at the end of readContentV2 to check that content is on
   * screen.
   */
  private val rect = Rect()

  /**
   * Set by setFree and freeNow and cleared by load; writeContent refuses to save while it is set.
   */
  private var free = false

  var pages = mutableListOf<Page>()

  /**
   * Used only as the monitor that writeContent holds while it serializes layers and materials.
   */
  val materialLock = PageInfo()

  var name: String
    get() = info.name
    set(value) {
      // Renaming marks the page dirty, and setDirty may in turn load the page from pagePath if it
      // is not loaded.
      info.name = value
      setDirty(true)
    }

  /**
   * Replaced by loadInfo with the matrix parsed from the file head, then overwritten from
   * info.shapeMatrix when the stored info version is above 0.
   */
  private var shapeMatrix = ShapeMatrix()

  fun getMainShapeMatrix(): ShapeMatrix {
    return shapeMatrix
  }

  /**
   * Also serves as the lock object for load and loadInfo(path), so concurrent loads of one page
   * run one at a time.
   */
  var lastShapeMatrix = ShapeMatrix()

  internal var loadFailedPath: String? = null

  internal val layers = mutableListOf<PageLayer>()

  var tmpDocIndex = 0

  var tmpDoc: NoteDocument? = null

  /**
   * This path leaves manager null, so getPanelManager returns null and readContentV2 and
   * readObject return false until a manager is assigned.
   */
  constructor() {
    actionManager = ActionManager()
  }

  constructor(_manager: PanelManager) {
    // A side-panel manager that has an otherPanelManager is replaced by that other manager, so the
    // page is bound to the main panel.
    val parentManager = _manager.otherPanelManager

    manager = if (parentManager != null && _manager.isSidePanelManager()) {
      parentManager
    } else {
      _manager
    }

    actionManager = ActionManager()
    this.shapeMatrix = ShapeMatrix()

    // keep original document props
    val curPage = manager!!.currentPage

    // The default layer added here stays only when there is no current page; otherwise the layers
    // are cleared below before addNewPageLayer is called with curPage.
    this.addNewLayer(false)

    info.width = NoteInfo.A4_Page.width.toFloat()
    info.height = NoteInfo.A4_Page.height.toFloat()
    info.type = NoteInfo.PageType.paper

    // This default applies only without a current page, because the block below copies
    // backgroundGridMovable from curPage.
    info.backgroundGridMovable = manager!!.isDefaultBackgroundMovable()

    if (curPage != null) {
      info.limited = curPage.getPageInfo().limited
      info.backgroundGridMovable = curPage.getPageInfo().backgroundGridMovable
      info.backgroundAssist = curPage.getPageInfo().backgroundAssist
      info.setLockedLeftTop(curPage.getPageInfo().isLockedLeftTop)
      info.customBackgroundId = curPage.getPageInfo().customBackgroundId
      this.customBackgroundPage = curPage.customBackgroundPage
      info.width = curPage.getPageInfo().width
      info.height = curPage.getPageInfo().height

      // Image pages pass on their document and type; document pages pass them on only under the
      // condition below, else this page keeps the paper type set above.
      if (curPage.isImage()) {
        info.document = curPage.getPageInfo().document
        info.type = curPage.getPageInfo().type
      } else if (curPage.isDocument()) {
        // copy pdf page infos
        if (!manager!!.isOriginalPdfPage(curPage) && !curPage.getPageInfo().backgroundGridMovable) {
          // origin is set to false, so the copy carries the pdf page's docIndex and document
          // without being counted as that original page.
          info.docIndex = curPage.getPageInfo().docIndex
          info.origin = false
          info.type = curPage.getPageInfo().type
          info.document = curPage.getPageInfo().document
        }
      }

      layers.clear()
      addNewPageLayer(curPage, false)
    }

    info.noteVersion = manager!!.version
    // Each background value comes from the backgroundManager with curPage, which may be null, and
    // the !! throws NullPointerException if manager or its backgroundManager is null.
    info.backgroundColor = manager?.backgroundManager?.getBackgroundColor(curPage)!!
    info.backgroundGridColor = manager?.backgroundManager?.getBackgroundGridColor(curPage)!!
    info.backgroundMode = manager?.backgroundManager?.getBackgroundMode(curPage)!!
    info.backgroundGridInterval =
      manager?.backgroundManager?.getBackgroundGridInterval(curPage)!!

    if (curPage != null) {
      // A custom background is copied only when the resulting mode is custom and curPage has a
      // custom background page.
      if (info.backgroundMode == BackgroundType.custom.ordinal &&
        curPage.customBackgroundPage != null
      ) {
        // The copy constructor builds the new background page, its own customBackgroundPage is
        // cleared, and its layers are replaced by one layer.
        this.customBackgroundPage = Page(manager!!, curPage.customBackgroundPage!!)
        this.customBackgroundPage!!.customBackgroundPage = null

        this.customBackgroundPage!!.getAllLayers().clear()

        val layer = PageLayer()
        // The new layer holds the same Material instances as the source background page, not
        // copies, so edits to one show in the other.
        layer.materials.addAll(curPage.customBackgroundPage!!.allMaterials)
        this.customBackgroundPage!!.getAllLayers().add(layer)
      }
    }

    // Both loaded bits are set, so a later load() returns at once and never reads a page file for
    // this new page.
    this.setLoaded(true)
    this.setLoadedInfo(true)
  }

  /**
   * Creates an unsaved page with the same layout, size, lock, document and background settings as
   * from; background values are resolved by the backgroundManager against from.
   */
  constructor(_manager: PanelManager, from: Page) {
    val parentManager = _manager.otherPanelManager

    manager = if (parentManager != null && _manager.isSidePanelManager()) {
      parentManager
    } else {
      _manager
    }

    actionManager = ActionManager()

    // Called before any info is set, so addNewPageLayer sees this page's default PageInfo.
    addNewPageLayer(from, false)

    this.shapeMatrix = ShapeMatrix()

    info.backgroundAssist = from.getPageInfo().backgroundAssist
    info.noteVersion = manager!!.version
    info.backgroundColor = manager?.backgroundManager?.getBackgroundColor(from)!!
    info.backgroundGridColor = manager?.backgroundManager?.getBackgroundGridColor(from)!!
    info.backgroundMode = manager?.backgroundManager?.getBackgroundMode(from)!!

    info.backgroundGridMovable = manager!!.isDefaultBackgroundMovable()

    info.backgroundGridInterval =
      manager?.backgroundManager?.getBackgroundGridInterval(from)!!

    info.orientation = from.getPageInfo().orientation

    info.setLockedLeftTop(from.getPageInfo().isLockedLeftTop)
    info.limited = from.getPageInfo().limited

    info.width = from.getPageInfo().width
    info.height = from.getPageInfo().height
    info.customBackgroundId = from.getPageInfo().customBackgroundId

    info.document = from.getPageInfo().document
    info.type = from.getPageInfo().type

    // For image pages the bitmap is fetched from from's background path, so the copy shows the
    // same image without reading it from its own path.
    if (info.type == NoteInfo.PageType.image) {
      backgroundBitmap = imageBackground.getBitmap(from.getImageBackgroundPath())
    }

    this.setLoaded(true)
    this.setLoadedInfo(true)
  }

  fun getRealPageInfo(): PageInfo {
    return getPageInfo()
  }

  /**
   * Follows the order the file format needs: page info first (via loadInfo), then content under
   * the lock; returns true at once if content is already loaded.
   */
  fun load(pagePath: String): Boolean {
    if (isLoaded()) {
      return true
    }

    if (!isLoadedInfo()) {
      if (!loadInfo(pagePath)) {
        XLog.error("load page and load info failed")
        return false
      }
    }

    // loadInfo may have loaded the content on another thread, so this is checked again before
    // taking the lock and once more inside it.
    if (isLoaded()) {
      return true
    }

    var rst = false
    synchronized_(lastShapeMatrix) {
      if (isLoaded()) {
        rst = true
        return@synchronized_
      }
      this.pagePath = pagePath
      val f = File(this.pagePath)
      // A page whose info is loaded but whose file does not exist yet is treated as a new page:
      // loaded and clean, with nothing to read.
      if (!f.exists()) {
        if (isLoadedInfo()) {
          free = false
          setLoaded(true)
          setDirty(false)
          rst = true
          return@synchronized_
        }

        rst = false
        return@synchronized_
      }

      // readContentV2 decides the result; the stream is closed afterwards, but not when
      // readContentV2 throws.
      val input = NoteByteInputStream(this.pagePath)
      val rc = readContentV2(input)
      input.close()

      // Cleared even when readContentV2 fails, so a later writeContent is blocked only by the
      // loaded bit.
      free = false

      rst = rc
    }

    return rst
  }

  fun offset(x: Float, y: Float, manager: PanelManager) {
    getShapeMatrix(manager).offsetX = x
    getShapeMatrix(manager).offsetY = y
  }

  /**
   * Unloads pages from note.loadPages, from the oldest entry onward, when the count reaches a
   * limit; pages near the current page, or near checkIndex when it is 0 or more, are kept.
   */
  fun freeCachesPages(manager: PanelManager, checkIndex: Int) {
    val pages = manager.getCurrentPages()
    val loadPages = manager.note.loadPages
    val curIndex = loadPages.size
    val thisIndex = pages.indexOf(this)
    // Example: with one panel in fixed page mode the limit is 20; in non-fixed mode it is 5, or 3
    // above 700 and 2 above 1000 of getTotalUseMemory.
    var maxPages = if (PanelManager.openedPanels.size > 1) 15 else 20

    val total = PanelUtils.getTotalUseMemory(manager.context)
    if (!manager.isFixedPageMode) {
      maxPages = 5

      if (total > 700) {
        maxPages = 3
      }

      if (total > 1000) {
        maxPages = 2
      }
    }

    // Above 1150 the whole note pool is freed at once, apart from the page limit.
    if (total > 1150) {
      PanelManager.notePool.freeAllNow()
    }

    XLog.dbg("loadPages: $curIndex, this:$thisIndex, max: $maxPages, total: $total")

    // curIndex is read once before the loop, so the loop makes at most three passes, each starting
    // from index 0, 1 or 2 of a new snapshot of loadPages.
    val maxRetryCount = 3
    var retryCount = maxRetryCount
    var i = 0
    // Nothing is unloaded when this page is not among the manager's current pages, since thisIndex
    // is then -1.
    while (curIndex >= maxPages && thisIndex >= 0 && retryCount > 0) {
      i = maxRetryCount - retryCount
      val allPge = ArrayList<Page>(manager.note.loadPages)
      if (i >= allPge.size) {
        break
      }
      --retryCount

      if (allPge.size <= 0) {
        continue
      }

      // The inner loop moves past visible, loaded, dirty pages that are not current, and marks a
      // page as kept when it lies within diffScreenPageCount of checkIndex or of the current
      // index.
      var p = allPge[i]

      // 跳过可视范围内已加载的脏页
      val vps = manager.materialRender.allVisibilityPages()
      var free = true

      while (vps.contains(p)
        && i <= allPge.size
        && p.isLoaded()
        && p.isDirty()
        && p != manager.currentPage
      ) {
        ++i
        if (i in 0 until allPge.size) {
          p = allPge[i]
        } else {
          break
        }

        val tmpIndex = manager.getCurrentPages().indexOf(p)
        val currentIndex = manager.getCurrentPageIndex()
        // Example: maxPages 5 in non-fixed mode gives 2, and since 4 < 4 is false it stays 2; with
        // maxPages 2 it becomes (2 - 1) / 2 = 0.
        var diffScreenPageCount = if (manager.isFixedPageMode) 5 else 2
        if (maxPages - 1 < diffScreenPageCount * 2) {
          diffScreenPageCount = (maxPages - 1) / 2
        }

        if (checkIndex >= 0 && abs(checkIndex - tmpIndex) <= diffScreenPageCount) {
          free = false
          continue
        }

        if (abs(currentIndex - tmpIndex) <= diffScreenPageCount) {
          free = false
          continue
        }

        free = true
      }

      // Only a clean, loaded candidate can be unloaded; its distance to the current page is
      // checked again with a tighter window (4 in fixed mode, 1 otherwise).
      if (free && !p.isDirty() && p.isLoaded()) {
        val currentIndex = manager.getCurrentPageIndex()
        val tmpIndex = manager.pageIndexOf(p)
        // Example: maxPages 15 in fixed mode keeps 4, since 14 < 8 is false; with maxPages 2 it
        // drops to 0, so only the current page itself is protected.
        var diffScreenPageCount = if (manager.isFixedPageMode) 4 else 1
        if (maxPages - 1 < diffScreenPageCount * 2) {
          diffScreenPageCount = (maxPages - 1) / 2
        }

        if (abs(currentIndex - tmpIndex) > diffScreenPageCount && tmpIndex != currentIndex) {
          val scalex = p.getMainShapeMatrix().scaleX

          try {
            if (p.isLoaded() && p.isDirty()) {
              p.writeContent(NoteOutPutStream(p.pagePath, false))
            }
            // Both bits are cleared, so the next load of that page reads its info and content from
            // disk again; any exception here is ignored and the page stays listed.
            p.setLoadedInfo(false)
            p.setLoaded(false)
            p.free()
            manager.note.loadPages.remove(p)
          } catch (e: Exception) {
          }
        }
      }
    }

    // This page is registered as loaded after the pruning, so it is never its own candidate in
    // this call.
    if (thisIndex >= 0 && !manager.note.loadPages.contains(this)) {
      manager.note.loadPages.add(this)
    }
  }

  fun getRect(): Rect {
    return Rect()
  }

  fun isDocument(): Boolean {
    return info.type == NoteInfo.PageType.document
  }

  fun isCustom(): Boolean {
    return info.backgroundMode == BackgroundType.custom.ordinal
  }

  var isUpdateUsn : Boolean
    get() = _updateUsn
    set(update: Boolean) {
      _updateUsn = update
    }

  /**
   * Layout written: shape matrix string, each material's bytes, a MaterialInfoList string holding
   * each material's name, offset, length and info, the page info string, then a footer of four
   * ints. The last three are the materials offset, the info offset and FILE_FLAG, read back from
   * the end by readContentV2, loadInfo and updateInfoToFile. Returns null if any material returns
   * null; the bytes already written stay in out.
   */
  @Throws(Exception::class)
  fun writeContent(out: NoteOutput): PageStorageInfo? {
    val psInfo = PageStorageInfo()

    if (PanelConstants.DEBUG) {
      XLog.dbg("write page: ${getId()}")
    }

    // Pages read with a capped material count have canSavePage false, and saving them throws here.
    if (!canSavePage) {
      throw IllegalStateException("can not save page")
    }

    // A freed page has cleared materials; it is marked unloaded and refused, so an empty page
    // never replaces the stored one.
    if (isFree()) {
      setLoaded(false)
      throw Exception("save freed page: ${loadedState}")
    }

    val startTime = Utils.currentTime()
    val start = out.size()
    // The loaded and free checks are repeated under materialLock, since freeCachesPages or freeNow
    // may change them between the first check and taking the lock.
    val result = synchronized2(materialLock) {
      if (isFree() || !isLoaded()) {
        setLoaded(false)
        throw Exception("save unloaded page")
      }

      val manager = getPanelManager()
      manager?.let {
        PanelPluginManager.getPanelStorageDelegates().forEach { delegate ->
          delegate.beforeWritePageContent(manager, pageKey)
        }
      }

      // Materials from all layers are flattened into one list; each LayerInfo keeps its layer's
      // start and end range in that list, so the layers can be rebuilt from one material sequence.
      val materials = mutableListOf<Material>()
      info.layerInfos.clear()
      info.version = 1
      info.shapeMatrix.set(shapeMatrix)

      for (layer in layers) {
        val li = PageInfo.LayerInfo()

        val mStart = materials.size
        val mEnd = mStart + layer.materials.size

        // Example: layers with 3 and 2 materials give ranges [0, 3) and [3, 5).
        li.starts.add(mStart)
        li.ends.add(mEnd)
        li.show = layer.show
        li.name = layer.name
        li.layerUUID = layer.layerUUID
        materials.addAll(layer.materials)

        info.layerInfos.add(li)
      }

      if (XLog.DEBUT_TIME) {
        XLog.dbg("refreshLayers writeContent: ${Utils.currentTime() - startTime}")
      }

      // 先写入矩阵信息
      val shapeStr = Utils.gsonToString(shapeMatrix)
      val storageInfo = mutableListOf<MaterialStorageInfoShort>()

      Utils.writeOutputStreamString(out, shapeStr)

      // 写入定制页面
      var customStart = 0L
      var customInfoStart = 0L
      var customEnd = 0L
      // The custom background is saved to its own file only when that file is missing or the
      // background page is dirty, so unchanged backgrounds are not rewritten on every save.
      if (info.backgroundMode == BackgroundType.custom.ordinal &&
        customBackgroundPage != null
      ) {
        val customPagePath = "${this.resPath}/$customBackgroundFileName"
        val customFile = File(customPagePath)
        if (!customFile.exists() || customBackgroundPage!!.isDirty()) {
          customFile.parentFile?.mkdirs()

          // The saved background's mode is moved from custom to empty, so reading that file back
          // does not enter the custom-background branch of readContentV2 again.
          if (customBackgroundPage!!.info.backgroundMode ==
            BackgroundType.custom.ordinal
          ) {
            customBackgroundPage!!.info.backgroundMode = BackgroundType.empty.ordinal
          }

          val fout = NoteOutPutStream(customFile.absolutePath)
          try {
          // The background page gets its own pagePath; with resPath set to empty, its resPath
          // getter falls back to the directory of that path plus its id.
          customBackgroundPage!!.pagePath = customPagePath
          customBackgroundPage?.resPath = ""
          customBackgroundPage!!.writeContent(fout)
          } finally {
          fout.close()
          }
        }
      }

      // 页面数据写入
      var name: String
      var mstart = 0L
      var msi: MaterialStorageInfoShort? = null
      // Each material's offset and byte count are measured from out.size() around its writeContent
      // call, so out must report the total bytes written so far.
      for (m in materials) {
        name = m.getName().toString()

        mstart = out.size().toLong()
        m.setResPath(resPath)
        val info = m.writeContent(out)
        if (info == null) {
          return@synchronized2 null
        }

        // Short field names: n is the material name, s its start offset, c its byte length, and i
        // the info the material returned.
        msi = MaterialStorageInfoShort()
        msi.n = name
        msi.s = mstart
        msi.c = out.size().toLong() - mstart
        msi.i = info

        storageInfo.add(msi)
      }

      // 记录材质信息
      val materialsOffset = out.size().toInt()

      // materialsOffset is taken before this string is written, so the footer points to its start;
      // infoOffset likewise points to the start of the page info string.
      val materialInfoList = MaterialInfoList()
      materialInfoList.ms = storageInfo

      val infoStr = Utils.gsonToString(materialInfoList)
      Utils.writeOutputStreamString(out, infoStr)

      val infoOffset = out.size().toInt()

      // Every save of a page other than the one with id "cust" bumps usn by 1, unless
      // setDirty(false) has turned isUpdateUsn off since.
      if (!"cust".equals(info.id)) {
        if (isUpdateUsn) {
          info.usn = info.usn + 1
        }
      }

      info.date = Utils.currentTime()
      info.materialSize = materials.size

      val pageInfoStr = info.toString()
      Utils.writeOutputStreamString(out, pageInfoStr)
      // 文件尾：标记、材质信息偏移、页面信息偏移、文件标志
      Utils.writeToStream(85, out)
      // readContentV2 reads this int at length - 12, and loadInfo reads the info offset at length
      // - 8 and the flag at length - 4.
      Utils.writeToStream(materialsOffset, out)
      Utils.writeToStream(infoOffset, out)
      Utils.writeToStream(FILE_FLAG, out)

      if (XLog.DEBUT_TIME) {
        XLog.dbg("before flush: ${Utils.currentTime() - startTime}")
      }

      out.flush()

      if (XLog.DEBUT_TIME) {
        XLog.dbg("after flush: ${Utils.currentTime() - startTime}")
      }

      // start and count give the position and size of this page inside out, which matters when out
      // already holds other data; the custom background fields stay 0 here.
      psInfo.start = start.toLong()
      psInfo.count = (out.size() - start).toLong()
      psInfo.customBackgroundStart = customStart
      psInfo.customBackgroundEnd = customEnd
      psInfo.customBackgroundInfoStart = customInfoStart

      onlyShapeMatrixDirty = true

      XLog.dbg("write page: ${Utils.currentTime() - startTime} , ${pagePath}")

      psInfo
    }

    return result
  }

  fun free() {
  }

  fun isFree(): Boolean {
    return free
  }

  fun setFree(free: Boolean) {
    this.free = free
  }

  /**
   * Empty when there is no custom background; otherwise the custom background id and the
   * background page's usn joined by "-", so a save that bumps the usn changes the id.
   */
  val customPageId: String
    get() {
      if (customBackgroundPage == null) {
        return ""
      }

      return "${info.customBackgroundId}-${customBackgroundPage?.usn}"
    }

  /**
   * Both pages need a custom background page; they match only when ids and background usn values
   * are equal.
   */
  fun isSameCustomBackground(other: Page): Boolean {
    if (other.customBackgroundPage != null && customBackgroundPage != null) {
      val otherInfo = other.customBackgroundPage!!.getPageInfo()
      val currentInfo = customBackgroundPage!!.getPageInfo()

      return other.customPageId == customPageId &&
        otherInfo.usn == currentInfo.usn
    }
    return false
  }

  fun loadInfo(): Boolean {
    return loadInfo(this.pagePath)
  }

  fun getAllLayers(): MutableList<PageLayer> {
    return this.layers
  }

  fun getLayer(index: Int): PageLayer? {
    return if (index >= 0 && index < this.layers.size) {
      this.layers[index]
    } else {
      null
    }
  }

  /**
   * Uses the manager's current layer index when it is within range; otherwise, or without a
   * manager, falls back to the first layer, and returns null when there are no layers.
   */
  fun getCurrentLayer(): PageLayer? {
    val manager = getPanelManager() ?: return if (layers.isEmpty()) {
      null
    } else {
      layers[0]
    }

    val index = manager.getCurrentLayerIndex()
    return if (index >= 0 && index < this.layers.size) {
      this.layers[index]
    } else {
      if (layers.isEmpty()) {
        null
      } else {
        layers[0]
      }
    }
  }

  fun getCurrentLayerMaterials(): MutableList<Material> {
    return getCurrentLayer()?.materials ?: mutableListOf()
  }

  /**
   * A new MaterialList is built on every access, in layer order, so callers may change it without
   * touching the layers.
   */
  val allMaterials: MaterialList<Material>
    get() {
      val materials = MaterialList<Material>()
      for (layer in layers) {
        materials.addAll(layer.materials)
      }

      return materials
    }

  /**
   * Rewrites only the page info at the end of the existing file, leaving the shape matrix and
   * material bytes in place; returns false when info is not loaded, the file is missing or I/O
   * fails.
   */
  fun updateInfoToFile(): Boolean {
    if (!isLoadedInfo()) {
      return false
    }

    try {
      val current = Utils.currentTime()
      val path = pagePath
      val file = File(path)
      if (!file.exists()) {
        return false
      }

      var fp: NoteByteInputStream? = null
      var raFile: NoteOutPutStream? = null
      try {
        fp = NoteByteInputStream(path, false, false)
        raFile = NoteOutPutStream(path, true, true)

        val count = fp.length()
        fp.seek(count - 4)
        val buf = ByteArray(4)
        val flag = Utils.readInputStreamInt(fp, buf)
        // When the trailing int is not FILE_FLAG nothing is written, yet the method still returns
        // true.
        if (flag == FILE_FLAG) {
          // 读取文件尾，只重写页面信息部分
          fp.seek(count - 16)
          // The four footer ints are read back in order: the marker, the materials offset, and the
          // info offset, which is where the old page info starts.
          val remain = Utils.readInputStreamInt(fp, buf)
          val materialsOffset = Utils.readInputStreamInt(fp, buf)
          val infoCount = Utils.readInputStreamInt(fp, buf)
          fp.close()
          fp = null

          // The file is cut back to the info offset and the new info is written there, as a length
          // from Utils.intToByteArray followed by the bytes, then the same footer ints.
          raFile.setLength(infoCount.toLong())
          raFile.seek(infoCount.toLong())

          // materialSize and the shape matrix are refreshed from memory, and version 1 makes
          // loadInfo apply the stored matrix on the next read.
          info.materialSize = allMaterials.size
          info.version = 1
          info.shapeMatrix.set(shapeMatrix)

          val infoString = Utils.gsonToString(info)
          val bytes = infoString.bytes()
          raFile.write(Utils.intToByteArray(bytes.size))
          raFile.write(bytes)
          raFile.write(Utils.intToByteArray(remain))
          raFile.write(Utils.intToByteArray(materialsOffset))
          raFile.write(Utils.intToByteArray(infoCount))
          raFile.write(Utils.intToByteArray(FILE_FLAG))
          raFile.close()

          XLog.dbg("update to file: ${Utils.currentTime() - current}")
        }
      } catch (e: Exception) {
        XLog.error("updatePageInfo: $path", e)
        return false
      } finally {
        try {
          fp?.close()
          raFile?.close()
        } catch (e: Exception) {
        }
      }
      return true
    } catch (e: Exception) {
      XLog.error("Page.saveInfo", e)
      return false
    }
  }

  /**
   * When the page file exists, an empty document gets a new random 8-character name with a .png
   * suffix, so this getter can change info. The path is then the bg folder beside the page file;
   * otherwise the bg folder under resPath, or "" when resPath does not exist.
   */
  fun getImageBackgroundPath(): String {
    var path = File(this.pagePath)
    if (path.exists()) {
      if (info.document.isEmpty()) {
        info.document = "${Utils.getUUID(8)}.png"
      }
      return "${path.parent}/bg/${info.document}"
    }

    path = File(this.resPath)
    if (!path.exists()) {
      return ""
    }

    return "${path.absolutePath}/bg/${info.document}"
  }

  var documentPath: String
    get() {
      return info.document
    }
    set(doc) {
      info.document = doc
    }

  var usn: Long
    get() = info.usn
    set(usn) {
      info.usn = usn
    }

  var version: Int
    get() = this.info.noteVersion
    set(version) {
      this.info.noteVersion = version
    }

  /**
   * A bitmap that exists and is not recycled is kept; only a missing or recycled one is fetched
   * again from the background path.
   */
  fun reloadImageBackground() {
    if (backgroundBitmap != null) {
      if (!backgroundBitmap!!.isRecycled()) {
        return
      }
    }

    backgroundBitmap = imageBackground.getBitmap(getImageBackgroundPath())
  }

  fun releaseImageBackground() {
    imageBackground.releaseBitmap(getImageBackgroundPath())
    backgroundBitmap = null
  }

  fun backgroundColor(): Int {
    // Document pages take the note's documentColor when note info is set; every other page uses
    // its own backgroundColor.
    return if (isDocument() and (getNoteInfo() != null)) {
      getNoteInfo()!!.documentColor
    } else {
      info.backgroundColor
    }
  }

  fun backgroundGridAlpha(): Int {
    // Keeps only the top byte of the grid color in place, so it can be ORed back onto a new RGB
    // value.
    return info.backgroundGridColor and 0xFFFFFF.inv()
  }

  fun getBackgroundGridAlpha(): Int {
    // Converts the alpha byte to a percentage: 0x80 = 128 gives 128 * 100 / 255 = 50.
    return (info.backgroundGridColor shr 24 and 0xFF) * 100 / 255
  }

  fun backgroundGridColor(): Int {
    return info.backgroundGridColor
  }

  fun backgroundGridInterval(): Int {
    return info.backgroundGridInterval
  }

  fun backgroundMode(): Int {
    return info.backgroundMode
  }

  fun isBackgroundGridMovable(): Boolean {
    return info.backgroundGridMovable
  }

  /**
   * The grid keeps its alpha byte, while its RGB part is taken from the grid color that
   * Utils.calculateGridColor computes for the new background color.
   */
  fun setPageBackgroundColor(color: Int) {
    info.documentColor = color
    info.backgroundColor = color

    val ga = backgroundGridAlpha()
    info.backgroundGridColor =
      ga or (0xFFFFFF and Utils.calculateGridColor(color))
  }

  fun setPageBackgroudGridColor(gc: Int) {
    info.backgroundGridColor = gc
  }

  /**
   * alpha is a percentage clamped to 0..100 and scaled to a byte: 50 becomes 50 * 255 / 100 = 127,
   * which getBackgroundGridAlpha reads back as 49.
   */
  fun setBackgroundGridLineColorAlpha(alpha: Int) {
    var a = alpha
    var rgb = backgroundGridColor() and 0xFFFFFF
    if (a < 0) {
      a = 0
    } else if (a > 100) {
      a = 100
    }

    a = a * 255 / 100
    rgb = rgb or (a shl 24)

    setPageBackgroudGridColor(rgb)
  }

  fun setPageBackgroudGridInterval(interval: Int) {
    info.backgroundGridInterval = interval
  }

  fun setPageBackgroudMode(mode: Int) {
    info.backgroundMode = mode
  }

  fun setPageBackgroundGridMovable(m: Boolean) {
    info.backgroundGridMovable = m
  }

  /**
   * Only the path without a PageStorageInfo reads anything: it clears the info bit, reloads the
   * info from fin, then reads the content; a non-null storage info gives false.
   */
  internal fun readContent(fin: NoteByteInputStream, pageStorageInfo: PageStorageInfo?): Boolean {
    var error = ""

    if (pageStorageInfo == null) {
      setLoadedInfo(false)

      if (!loadInfo(fin)) {
        return false
      }
      return readContentV2(fin)
    }
    return false
  }

  internal fun readContentV2(fin: NoteByteInputStream): Boolean {
    val start = Utils.currentTime()

    var error = ""
    try {
      // Other pages may be unloaded here before this one is read, and the storage delegates are
      // told before any material is created.
      getPanelManager()?.let {
        freeCachesPages(it, it.updateSetPageIndex)
        pageKey = PageKey(this)
        PanelPluginManager.getPanelStorageDelegates().forEach { delegate ->
          delegate.beforeReadPageContent(it, pageKey)
        }
      }

      // The custom background is loaded from its own file only when the page uses custom mode and
      // that file exists.
      if (info.backgroundMode == BackgroundType.custom.ordinal) {
        val customPagePath = "${this.resPath}/$customBackgroundFileName"
        val f = File(customPagePath)
        if (f.exists()) {
          customBackgroundPage = createEmptyPage(getPanelManager())
          customBackgroundPage?.load(customPagePath)
        }
      }

      if (info.type == NoteInfo.PageType.image) {
        val f = File(this.getImageBackgroundPath())
        if (f.exists()) {
          try {
            backgroundBitmap = imageBackground.getBitmap(f.absolutePath)
          } catch (e: Exception) {}
        }
      }

      var count = fin.length()
      var buf = ByteArray(4)

      // 读取材质信息
      fin.seek(count - 12)
      // The materials offset is the third int from the end, per the footer written by
      // writeContent.
      val materialsOffset = Utils.readInputStreamInt(fin, buf)
      fin.seek(materialsOffset.toLong())

      val str = Utils.readInputStreamString(fin)

      val data = Utils.stringToGson(str, MaterialInfoList())

      if (data == null) {
        throw IllegalStateException("read MaterialInfoList failed")
      }

      var m: Material? = null
      var i = 0
      val materialInfos = data

      val imageRes = mutableListOf<String>()
      val audioRes = mutableListOf<String>()

      rect.setEmpty()

      val materials = MaterialList<Material>()

      val manager = getPanelManager() ?: return false

      // Entries of the materials list are read through toShort; a name with no known material
      // class is skipped, and a failed read is logged but the material is still added.
      for (msInfo in materialInfos.materials!!) {
        i++

        fin.seek(msInfo.start)
        error = msInfo.name.toString()

        val cls =
          PanelObjects.findMaterialClass(msInfo.name.toString()) ?: continue

        m = cls.newInstance(manager)
        m.setResPath(resPath)
        m.panelManager = manager

        // When immediate is off, each material is created with setImmediate(false) while it reads
        // and set back to true afterwards.
        if (!immediate) {
          m.setImmediate(false)
        }

        if (!m.readContentV2(
            fin = fin,
            info = msInfo.toShort(),
            pageKey = pageKey
          )
        ) {
          XLog.error("Material: ${msInfo.name} read failed")
        }

        if (m is Image) {
          imageRes.add(FileUtils.getFileName(m.filePath))
        }

        if (m is GifImage) {
          imageRes.add(FileUtils.getFileName(m.getFillPath()))
        }

        if (m is AudioRecorder) {
          audioRes.add(FileUtils.getFileName(m.audioPath))
        }

        m.setImmediate(true)
        materials.add(m)

        rect.union(m.rect())
      }

      val size = materialInfos.ms.size

      XLog.dbg("####@ $size")

      var sameCount = 0
      i = 0

      // Example: with maxLoadMaterialSize 100 and 150 stored entries, canSavePage becomes false
      // and the loop stops after the 101st material is added, since i then exceeds 100.
      val maxSize = if (maxLoadMaterialSize > 1) maxLoadMaterialSize else 10000000
      if (maxSize < size) {
        canSavePage = false
      } else {
        canSavePage = true
      }

      val t = Utils.currentTime()
      var readFailed = false
      // In this loop a missing class, a failed read or an exception skips the entry and sets
      // readFailed, which also stops the unused-file cleanup below.
      for (msInfo in materialInfos.ms) {
        try {
          fin.seek(msInfo.s)
          error = msInfo.n

          val cls = PanelObjects.findMaterialClass(msInfo.n)
          if (cls == null) {
            readFailed = true
            continue
          }

          m = cls.newInstance(manager)

          XLog.dbg("read: ${msInfo.n}, ${m.getName()}, ${m is Pen}")

          m.setResPath(resPath)
          m.panelManager = getPanelManager()

          if (!immediate) {
            m.setImmediate(false)
          }

          if (!m.readContentV2(
              fin = fin, info = msInfo,
              pageKey = pageKey
            )
          ) {
            XLog.error("Material: ${msInfo.n} read failed")
            readFailed = true
            continue
          }

          if (m is Image) {
            imageRes.add(FileUtils.getFileName(m.filePath))
          }

          if (m is GifImage) {
            imageRes.add(FileUtils.getFileName(m.getFillPath()))
          }

          if (m is AudioRecorder) {
            audioRes.add(FileUtils.getFileName(m.audioPath))
          }

          m.setImmediate(true)

          materials.add(m)
          i++

          rect.union(m.rect())

          if (i > maxSize) {
            break
          }
        } catch (e: Exception) {
          XLog.error("read material: ${e.message}")
          readFailed = true
          continue
        }
      }

      val t2 = Utils.currentTime()

      // 把最新的材质补充到动作里面
      for (action in layerActions) {
        // Remove-layer actions for this page get the freshly read materials as their before state,
        // and after refreshLayers the rebuilt full list as their after state, so undo and redo
        // refer to these instances.
        if (action is RemoveLayerAction) {
          for (la in action.list) {
            if (la.page == this) {
              la.beforeMaterials.clear()
              la.beforeMaterials.addAll(materials)
            }
          }
        }
      }

      refreshLayers(materials, true, false)

      // 应用到回退操作
      for (action in layerActions) {
        if (action is RemoveLayerAction) {
          for (la in action.list) {
            if (la.page == this) {
              la.afterMaterials.clear()
              la.afterMaterials.addAll(allMaterials)
            }
          }
        }
      }

      val t3 = Utils.currentTime()

      XLog.dbg(
        "after : ${allMaterials.size}, ${t3 - t2}, ${t2 - t}"
      )

      // The names of deleted files are appended to the records files under image and audio,
      // keeping a record of what the cleanup removed.
      var file = File("$resPath/$IMAGE_DIR")
      var recordFile = Page.getRecordsImagesFile(this.resPath)
      var recordContent = ""
      // Unreferenced png/jpeg files in the image directory are deleted, but only when at least one
      // material was read in the loop above (i > 0) and every stored material was read. An empty,
      // partial or failed read therefore does not wipe images.
      if (file.exists() && i > 0 && canSavePage && !readFailed) {
        val arr = file.listFiles()
        if (arr != null) {
          for (f in arr) {
            val name = f.name
            if (!imageRes.contains(name) &&
              (name.endsWith("png")
                || name.endsWith("jpeg"))
            ) {
              XLog.dbg("delete image unused: ${f.name}")
              f.delete()
              recordContent += """
                    
                    ${f.name}
                    """.trimIndent()
            }
          }
        }
      }

      if (recordContent.length != 0) {
        FileUtils.checkAndCreateParent(File(recordFile))
        FileUtils.appendToFile(recordFile, recordContent)
      }

      // 有不需要的音频，记录未使用资源，方便统一清理
      file = File("$resPath/audio")
      recordFile = Page.getRecordsAudiosFile(this.resPath)
      recordContent = ""
      // Every file in the audio directory not referenced by an AudioRecorder is deleted, with the
      // same guard as the images.
      if (file.exists() && i > 0 && canSavePage && !readFailed) {
        val arr = file.listFiles()
        if (arr != null) {
          for (f in arr) {
            val name = f.name
            // The audio records file lies inside the audio directory, so it is excluded by path;
            // the image records file is never matched, since only png and jpeg names are deleted
            // there.
            if (!audioRes.contains(name) && f.absolutePath != File(recordFile).absolutePath) {
              XLog.dbg("delete audio unused: ${f.absolutePath}")
              f.delete()
              recordContent += """
                        
                        ${f.name}
                        """.trimIndent()
            }
          }
        }
      }

      if (recordContent.length != 0) {
        FileUtils.checkAndCreateParent(File(recordFile))
        FileUtils.appendToFile(recordFile, recordContent)
      }

      // 检查页面内容是否在屏幕范围内，如果不在，需要把页面调整一下
      val note = getNoteInfo()
      // Only for unlimited pages or notes not in fixed page mode: the screen rectangle is mapped
      // into page coordinates, and when the content bounds do not meet it at all, the view is
      // offset to the scaled top-left of the content.
      if (!getPageInfo().limited ||
        (note != null && !PanelManager.isFixedPageMode(note))
      ) {
        getPanelManager()?.let {
          val rect = Rect(0, 0, it.width, it.height)
          it.rectToImagePos(rect, shapeMatrix)

          if (!this.rect.contains(rect)) {
            if (this.rect.intersect(rect) == null) {
              val x = this.rect.left * shapeMatrix.scaleX
              val y = this.rect.top * shapeMatrix.scaleY
              this.offset(x, y, it)
            }
          }
        }
      }

    } catch (e: Exception) {
      XLog.error("read page content failed: ${e.message}")
      XLog.errorCurrent(e)
      return false
    }

    // Both bits are set only on success; any exception above returns false with the loaded bits
    // unchanged.
    setLoaded(true)
    setLoadedInfo(true)

    if (XLog.DEBUT_TIME) {
      XLog.dbg("# read page: ${Utils.currentTime() - start}, ${isLoadedInfo()}, ${pagePath}")
    }

    return true
  }

  fun unionRect(rc: Rect) {
    rect.union(rc)
  }

  private var shapeMatrix2: ShapeMatrix? = null

  /**
   * Returns false without error when the file is missing; the read runs under the same lock as
   * load.
   */
  fun loadInfo(path: String): Boolean {
    var hasFile = true
    var rst = false
    synchronized_(lastShapeMatrix) {
      if (!File(path).exists()) {
        hasFile = false
      }

      if (hasFile) {
        val input = NoteByteInputStream(path)
        rst = loadInfo(input)
        input.close()
      }
    }
    return rst
  }

  fun loadInfo(fin: NoteInput): Boolean {
    try {
      val buf = ByteArray(4)
      // Info that is already loaded is never re-read, so after setPageInfo or new PageInfo values
      // a caller must clear the info bit to reload from disk.
      val isLoaded = isLoadedInfo()
      if (isLoaded) {
        val m = getPanelManager()
        if (m != null) {
          XLog.dbg("  page index: ${m.getCurrentPages().indexOf(this)}")
        }
        return true
      }

      // The trailing flag is checked before any offset is used, so a truncated or foreign file
      // returns false instead of seeking to garbage.
      fin.seek(fin.length() - 4)
      val flag = Utils.readInputStreamInt(fin, buf)
      if (flag != FILE_FLAG) {
        XLog.dbg(" page file wrong flag: ${getId()}")
        return false
      }

      // 文件开头为矩阵信息
      fin.seek(0L)
      // The shape matrix string sits at offset 0; it is used only when the info version is 0,
      // since a positive version replaces it below.
      val shapeStr = Utils.readInputStreamString(fin)
      val obj = Utils.stringToGson(shapeStr, ShapeMatrix())
      if (obj != null) {
        shapeMatrix = obj
      }

      fin.seek(fin.length() - 8)
      val infoOffset = Utils.readInputStreamInt(fin, buf)
      fin.seek(infoOffset.toLong())
      val infoStr = Utils.readInputStreamString(fin)
      val o = Utils.stringToGson(infoStr, PageInfo())
      if (o != null) {
        this.info = o
        // A grid alpha below 10 percent is raised to 50 percent, so a stored grid that is almost
        // invisible is shown again.
        if (getBackgroundGridAlpha() < 10) {
          setBackgroundGridLineColorAlpha(50)
        }
      }

      // Any stored positive size marks the page as limited.
      if (getPageInfo().width > 0f && getPageInfo().height > 0f) {
        getPageInfo().limited = true
      }

      // For document notes whose page background is not pdf, a missing width or height gets the A4
      // size.
      if (getPageInfo().backgroundMode != BackgroundType.pdf.ordinal) {
        getNoteInfo()?.let {
          if (it.type == NoteInfo.NoteType.document) {
            val info = getPageInfo()
            if (info.width <= 0f) {
              info.width = NoteInfo.A4_Page.width.toFloat()
            }
            if (info.height <= 0f) {
              info.height = NoteInfo.A4_Page.height.toFloat()
            }
          }
        }
      }

      setLoadedInfo(true)

      if (this.info.version > 0) {
        shapeMatrix.set(this.info.shapeMatrix)
      }
      return true
    } catch (e: Exception) {
      XLog.error("read page info failed: ${e.message}")
      return false
    }
  }

  var rNoteInfo: NoteInfo? = null

  /**
   * Setting note info also sets limited from whether the note is in fixed page mode; null only
   * clears the reference.
   */
  fun setNoteInfo(info: NoteInfo?) {
    if (info == null) {
      rNoteInfo = null
      return
    }

    rNoteInfo = info
    this.info.limited = PanelManager.isFixedPageMode(info)
  }

  fun getNoteInfo(): NoteInfo? {
    return rNoteInfo
  }

  internal fun getPanelManager(): PanelManager? {
    return manager
  }

  // 加载流程
  private var loadedState = 0
  /**
   * The two bits are separate: for example, state 3 after setLoaded(false) becomes 1, so
   * isLoadedInfo stays true and load() skips straight to the content.
   */
  private val LOAD_INFO = 1
  private val LOAD_CONTENT = 2

  fun resetLoad() {
    loadedState = 0
  }

  fun isLoaded(): Boolean {
    return (loadedState.and(LOAD_CONTENT)) != 0
  }

  fun setLoadedInfo(loaded: Boolean) {
    loadedState = if (loaded) {
      loadedState.or(LOAD_INFO)
    } else {
      loadedState.and(LOAD_INFO.inv())
    }
  }

  fun isLoadedInfo(): Boolean {
    return (loadedState.and(LOAD_INFO)) != 0
  }

  fun setLoaded(loaded: Boolean) {
    loadedState = if (loaded) {
      loadedState.or(LOAD_CONTENT)
    } else {
      loadedState.and(LOAD_CONTENT.inv())
    }
  }

  private var info = PageInfo()

  fun getInfo(): PageInfo {
    return info
  }

  fun getPageInfo(): PageInfo {
    return info
  }

  private var _dirty = false

  fun isDirty(): Boolean {
    return _dirty
  }

  /**
   * Clearing the flag also turns off the usn bump for later saves. Marking a page dirty while it
   * is freeing or unloaded first waits for the freeing to end, up to 300 calls of Utils.sleep(10),
   * and then loads it so the edit has content to join.
   */
  fun setDirty(dirty: Boolean) {
    _dirty = dirty
    onlyShapeMatrixDirty = !dirty

    if (!dirty) {
      isUpdateUsn = false
    }

    if (dirty && (freeing.get() || !isLoaded())) {
      try {
        var t = 300
        while (freeing.get() && t > 0) {
          Utils.sleep(10)
          --t
        }

        load(pagePath)
      } catch (e: Exception) {
        XLog.errorCurrent(e)
      }
    }
  }

  fun rect(): Rect {
    return Rect()
  }

  fun getId(): String {
    return getPageInfo().id
  }

  private val freeing = AtomicBoolean(false)

  // 是否立即
  private var immediate = true
  fun getImmediate(): Boolean {
    return immediate
  }

  fun setImmediate(t: Boolean) {
    immediate = t
  }

  private var _resPath: String = ""

  // 资源相关
  fun get_resPath() : String{
    return this._resPath
  }

  fun set_resPath(path: String) {
    this._resPath = path
  }

  /**
   * When no own resource path is set, or it equals the note directory, the path is the page file's
   * directory plus the page id: "/notes/abc.p" gives "/notes/abc".
   */
  var resPath: String
    get() = if (_resPath.isEmpty() ||
      File(_resPath).absolutePath.equals(File(PanelManager.NOTE_FILE_DIR).absolutePath)) {
      FileUtils.getParentPath(pagePath) + "/" + getId()
    } else {
      _resPath
    }
    set(path) {
      _resPath = path
    }

  fun getDocumentIndex() : Int {
    // Gives -1 when docIndex is null.
    return getPageInfo().docIndex ?: -1
  }

  var freePageNow: Boolean = false

  /**
   * Unloads the page at once, dropping its materials; the next load reads the page file again.
   */
  fun freeNow() {
    // Only the content bit is cleared; the info bit and the layer objects remain, so load() skips
    // loadInfo, and writeContent refuses to save until a load clears the free flag.
    setLoaded(false)
    setFree(true)
    for (layer in layers) layer.materials.clear()
  }

  /**
   * Stream layout: NOTE_NCC_FLAG, material count, then for each material its name string and
   * object, an end marker of -1, the shape matrix, and finally either the board background color
   * int (older note versions) or the page info string.
   */
  fun writeObject(out: NoteOutput): Boolean {
    try {
      out.write(PanelManager.NOTE_NCC_FLAG)
      val materials = ArrayList<Material>(this.allMaterials)

      val size = materials.size
      out.write(Utils.intToByteArray(size))
      var name: String? = ""
      var m: Material? = null
      actionManager!!.actionStack

      XLog.dbg("write version: ${info.noteVersion}")

      if (DEBUG_OBJECT_SAVE) {
        XLog.dbg("materials = $size")
      }

      for (i in 0..<size) {
        m = materials[i]

        if (DEBUG_OBJECT_SAVE) {
          XLog.dbg(" write m:$m")
        }

        if (m != null) {
          // write shallow class name
          if (info.noteVersion < Version.newNoteInfoStruct.value) {
            name = m.getName().toString()
          } else {
            // Older note versions store the material's own getName; newer ones use the name
            // PanelObjects maps to the material, which readObject passes back to
            // findMaterialClass.
            name = PanelObjects.findMaterialName(m)
          }

          Utils.writeOutputStreamString(out, name!!)

          // write object
          m.writeObject(out)
        }
      }

      val endFlag = -1
      out.write(Utils.intToByteArray(endFlag))

      // page info
      this.shapeMatrix.writeObject(out)

      if (info.noteVersion < Version.newNoteInfoStruct.value) {
        val manager = getPanelManager()
        if (manager != null) {
          out.write(Utils.intToByteArray(manager.backgroundManager.boardBackgroundColor))
        } else {
          out.write(Utils.intToByteArray(0))
        }
      } else {
        Utils.writeOutputStreamString(out, info.toString())
      }
    } catch (e: Exception) {
      XLog.error("write material failed:" + Utils.getStackTrace(e))
      return false
    }
    return true
  }

  private fun oldReadObject(fin: NoteInput): Boolean {
    // Older note versions end the object with the board color int instead of the page info.
    info.backgroundColor = Utils.readInputStreamInt(fin, ByteArray(4))
    return true
  }

  fun readObject(fin: NoteInput): Boolean {
    // Reads what writeObject writes, in the same order.
    try {
      // Any unknown material class, failed material read or missing -1 end marker stops the read
      // with false, and the page then stays unloaded.
      val flag = ByteArray(PanelManager.NOTE_NCC_FLAG.size)
      fin.read(flag)
      if (!PanelUtils.compareBytes(PanelManager.NOTE_NCC_FLAG, flag)) {
        XLog.error("read page object: wrong flag")
        return false
      }
      val buf = ByteArray(4)
      val size = Utils.readInputStreamInt(fin, buf)
      val manager = getPanelManager() ?: return false
      val materials = MaterialList<Material>()
      rect.setEmpty()
      for (i in 0..<size) {
        val name = Utils.readInputStreamString(fin)
        val cls = PanelObjects.findMaterialClass(name)
        if (cls == null) {
          XLog.error("read page object: unknown material $name")
          return false
        }
        val m = cls.newInstance(manager)
        m.setResPath(resPath)
        m.panelManager = manager
        if (!immediate) {
          m.setImmediate(false)
        }
        if (!m.readObject(fin)) {
          XLog.error("Material: $name read failed")
          return false
        }
        m.setImmediate(true)
        materials.add(m)
        rect.union(m.rect())
      }
      if (Utils.readInputStreamInt(fin, buf) != -1) {
        XLog.error("read page object: no end flag")
        return false
      }
      this.shapeMatrix.readObject(fin)

      // The format is chosen from the noteVersion already in info before the read, so the caller
      // must set version first; the parsed PageInfo then replaces info but keeps that noteVersion.
      if (version < Version.newNoteInfoStruct.value) {
        if (!oldReadObject(fin)) {
          return false
        }
      } else {
        val noteVersion = version
        val o = Utils.stringToGson(Utils.readInputStreamString(fin), PageInfo())
        if (o != null) {
          this.info = o
        }
        version = noteVersion
      }
      refreshLayers(materials, true, false)
    } catch (e: Exception) {
      XLog.error("read material failed:" + Utils.getStackTrace(e))
      return false
    }
    setLoaded(true)
    setLoadedInfo(true)
    return true
  }

  fun setPageInfo(info: PageInfo) {
    this.info = info
  }

  fun isImage(): Boolean {
    return info.type == NoteInfo.PageType.image
  }

  /**
   * Resets the page to a single-layer paper page with a line background and no document or custom
   * background; only limited notes get the A4 size here.
   */
  fun initEmptyPaper(type: NoteInfo.NoteType) {
    info.origin = false
    info.docIndex = -1
    info.document = ""
    info.type = NoteInfo.PageType.paper
    info.backgroundAssist = BackgroundAssist.nothing
    info.backgroundMode = BackgroundType.line.ordinal
    customBackgroundPage = null

    getAllLayers().clear()
    info.layerInfos.clear()
    addNewLayer(false)

    if (type == NoteInfo.NoteType.limited) {
      info.width = NoteInfo.A4_Page.width.toFloat()
      info.height = NoteInfo.A4_Page.height.toFloat()
    }
  }

  var pagePath: String = ""
    set(value) {
      field = value
      // Setting the path also sets the page id from the file name without suffix and points the
      // resource directory at a folder of that id beside the file.
      info.id = FileUtils.getFileNameWithoutSuffix(value)

      _resPath = "${FileUtils.getParentPath(value)}/${info.id}"
    }
}
