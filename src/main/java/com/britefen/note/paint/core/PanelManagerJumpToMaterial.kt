/*
 * Moves this panel to a link target named by note id, page id and material id, optionally with a
 * page position, outline points or a fixed render matrix. The search runs in order through the
 * pages of the note shown here, then the other opened panels, then a jump-linker listener, and
 * finally the note files on disk, which are restored into this panel. Each successful branch sets
 * result before it returns. The finally block then either shows a not-found toast or pushes the
 * location saved before the jump onto noteLocationStack. The busy flag stays set for the whole
 * search.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Paint
import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteLocation
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.ocr.OcrManager
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.drawRect
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.getColor

/**
 * Returns true when the target was found or handed to another panel or listener. onFound receives
 * the matching page and material before any page switch, and its return value decides whether the
 * view actually moves. Its noteInfo argument is null for the current note and is the file's note
 * info for a note on disk.
 */
fun PanelManager.jumpToMaterial(noteId: String, pageId: String, materialId: Int, directly: Boolean = false, shapeMatrix: ShapeMatrix? = null, position: PointF? = null, points: List<PointF>? = null, onFound: ((panel: PanelManager, noteInfo: NoteInfo?, page: Page, material: Material) -> Boolean)? = null): Boolean {
    var result = false
    // Remember where we are now so the jump can be undone from the location stack
    val locationInfo = NoteLocation()
    // added decides whether finally pushes locationInfo. It is cleared when the current note has
    // no id, and on branches where another panel or the listener takes over the jump.
    var added = true
    val currentP = currentPage
    if (currentP != null) {
        locationInfo.noteId = note.noteInfo.id
        if (locationInfo.noteId.isEmpty()) {
            added = false
        } else {
            locationInfo.pageId = currentP.getId()
            locationInfo.shapeMatrix.set(this.shapeMatrix)
            // For example, noteName "Math" and an unnamed page at index 2 give the name "Math-3".
            locationInfo.name = noteName + "-" + (if (currentP.name.isNullOrEmpty()) getCurrentPageIndex() + 1 else currentP.name)
        }
    }
    try {
        XLog.dbg("jumpToMaterial: $noteId, $pageId, $materialId")
        this.busy = true
        // Target is in the note shown here. If no page matches pageId this returns false, and
        // other panels or files are not searched.
        if (noteId == note.noteInfo.id) {
            //在当前笔记中查找
            val pages = getCurrentPages()
            val size = pages.size
            for (i in 0 until size) {
                val p = pages[i]
                if (p != null && p.getId() == pageId) {
                    // Page info must be loaded before getShapeMatrix and getPageInfo are used
                    // below.
                    if (!p.isLoadedInfo()) {
                        p.loadInfo()
                    }
                    try {
                        // A position jump is handled entirely in this block, and materialId and
                        // shapeMatrix are ignored.
                        if (position != null) {
                            var redrawAll = false
                            val currentPageIndex = this.getCurrentPageIndex()
                            XLog.dbg("target page: $i, $currentPageIndex")
                            // In fixed page mode the page needs a reload when it is not the
                            // current index, or when it is current but the renderer does not list
                            // it among the visible pages. Otherwise only a change of index
                            // triggers a reload.
                            val needToReLoad = if (isFixedPageMode) {
                                if (i == this.getCurrentPageIndex()) {
                                    !materialRender.allVisibilityPages().any { it == p }
                                } else {
                                    true
                                }

                            } else {
                                i != currentPageIndex
                            }
                            if (needToReLoad) {
                                // redrawAll records that a full re-render is still owed after this
                                // quiet page switch.
                                this.pageManager.setPage(i, false, false, false)
                                redrawAll = true
                            }
                            // A copy of the page matrix taken before any move, used to test
                            // whether the outline is already on screen.
                            val sm = ShapeMatrix(p.getShapeMatrix(this))
                            val rect = if (points != null) OcrManager.pointsToRect(points) else null
                            if (rect != null) {
                                rectToScreenPos(rect, sm)
                            }
                            val screenV = Rect(0, 0, width, height)
                            // The view moves only when no outline was given or the outline lies
                            // fully outside the screen. For example, an outline spanning screen x
                            // 1500..1600 on a 1080-wide view triggers locatePosition, while a
                            // partly visible one leaves the view as it is. The last argument is
                            // true only in fixed mode when the page is narrower than the screen.
                            if (rect == null || (!screenV.contains(rect) && !Rect.intersects(rect, screenV))) {
                                locatePosition(position.x, position.y, isFixedPageMode && toScreenWidth(p.getPageInfo().width) < width)
                                // After locatePosition the pending full re-render is dropped, and
                                // the cached fixed bitmaps are cleared instead.
                                redrawAll = false
                                clearHasFixedBitmap()
                                clearFixedBitmap()
                            }
                            if (redrawAll) {
                                this.reRenderAll(true)
                            }
                            if (points != null) {
                                // The highlight runs on a new thread after 100 ms when a full
                                // re-render was started, otherwise after 10 ms.
                                Utils.runInNewThread(if (redrawAll) {
                                    100L
                                } else {
                                    10L
                                }) {
                                    // The page matrix is read again because locatePosition may
                                    // have changed it since the copy above. The points are
                                    // converted from page to screen coordinates with the fresh
                                    // matrix.
                                    sm.set(p.getShapeMatrix(this))
                                    val list = ArrayList<PointF>()
                                    for (pp in points) {
                                        val pt = PointF()
                                        pt.x = toScreenPosX(pp.x, sm)
                                        pt.y = toScreenPosY(pp.y, sm)
                                        list.add(pt)
                                    }

                                    highlightPoints(list, 200, PanelConstants.FLAG_COLOR)
                                }

                            }

                            result = true
                            return true
                        }

                        // A materialId of 0 means a page-level jump, and an explicit shapeMatrix
                        // also skips the material search.
                        if (materialId == 0 || shapeMatrix != null) {
                            this.pageManager.setPage(i)
                            var redraw = false
                            if (shapeMatrix != null) {
                                //使用指定的渲染矩阵
                                this.shapeMatrix.set(shapeMatrix)
                                this.reDrawBackground()
                                this.reDraw()
                                redraw = true
                            } else if (this.isHighlightMaterialJump()) {
                                // In highlight mode, a FLAG_COLOR wash with alpha 50 is drawn over
                                // the whole working canvas to flash the page.
                                var bitmapCanvas = getWorkingCanvas()
                                val bitmapPaint = Paint()
                                bitmapPaint.color = getColor(PanelConstants.FLAG_COLOR)
                                bitmapPaint.alpha = getAlphaAbs(50)
                                val rect = Rect(0f, 0f, width.toFloat(), height.toFloat())
                                bitmapCanvas?.drawRect(rect, bitmapPaint)
                                redraw = true
                            }
                            if (redraw) {
                                this.drawScreen()
                                // After 2000 ms the working canvas is released and the screen
                                // redrawn, but only while the status is nc or matches the
                                // selected-status ordinal.
                                Utils.runInUIThread(2000, {
                                    if (this.status == Status.nc || this.status.ordinal == Material.getSTATUS_SELECTED()) {
                                        this.releaseWorkingCanvas()
                                        this.drawScreen()
                                    }
                                })

                            }
                            result = true
                            return true

                        }
                        // Page content is loaded from pagePath on demand. If loading fails, the
                        // page is skipped.
                        if (p.isLoaded() || p.load(p.pagePath)) {

                            for (layer in p.getAllLayers()) {
                                // Each layer's material list is copied, so changes made to the
                                // layer during onFound or the jump do not disturb this loop.
                                for (m in ArrayList(layer.materials)) {
                                    if (m.id == materialId) {

                                        XLog.dbg("find set page: " + i)
                                        val doJump = if (onFound != null) onFound.invoke(this, null, p, m) else true
                                        if (doJump) {
                                            this.pageManager.setPage(i)
                                            locateMaterial(m)
                                        }


                                        // result is true even when onFound declines the jump, so
                                        // no toast is shown and the old location is still pushed.
                                        result = true
                                        return true
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // An exception on the matching page is logged and the loop carries on. If
                        // nothing returns, the method ends with false.
                        XLog.error("", e)
                    }
                }
            }
            return false
        }

        // The first other opened panel whose note file exists and whose id matches handles the
        // jump with directly=true, so it will not forward to its listener. That call records its
        // own location, so added is cleared here.
        for (n in PanelManager.openedPanels) {
            if (n != this) {
                val f = File(n.getNotePath())
                if (f.exists() && PanelManager.isNoteFile(f)) {
                    val ni = n.getNoteInfo()
                    if (noteId == ni.id) {
                        added = false
                        result = n.jumpToMaterial(noteId, pageId, materialId, true, shapeMatrix, position, points, onFound)
                        return result
                    }
                }
            }
        }
        // Without directly and with a listener set, the target is forwarded to the listener
        // instead of being opened here. result is true although nothing was located yet.
        if (!directly && jumpLinkerListener != null) {
            var centerX = 0f
            var centerY = 0f
            // The anchor point is the centre of the selection rectangle in screen coordinates when
            // something is selected, otherwise the last touch point.
            if (isSelected) {
                val r = Rect(selectionManager.selectedRect)
                rectToScreenPos(r)
                centerX = r.centerX
                centerY = r.centerY

            } else {
                centerX = touchEventManager.pointLastx
                centerY = touchEventManager.pointLasty
            }
            val li = LinkInfo()
            li.materialId = materialId
            li.pageId = pageId
            li.noteId = noteId
            // Both a position and points set li.position, and the points are copied into a new
            // list.
            if (position != null) {
                li.position = true
                li.x = position.x
                li.y = position.y

            }
            if (points != null) {
                li.position = true
                li.points = ArrayList()
                li.points?.addAll(points)

            }
            this.jumpLinkerListener?.onJumpOther(centerX, centerY, li)
            added = false
            result = true
            return true
        } else {

            // Last resort: scan every note file under NOTE_FILE_DIR, skipping this panel's own
            // file, for one whose note info id matches.
            val allNotes = NoteFileUtils.listNotesDeep(File(PanelManager.NOTE_FILE_DIR))
            val path = File(this.getNotePath()).absolutePath
            //没有在打开的笔记本中找到对应笔记本，查找对应笔记本所在的位置并进行查找
            for (f in allNotes) {
                val notePath = f.absolutePath
                if (notePath != path) {
                    val ni = this.getNoteInfo(notePath)
                    if (ni != null) {
                        val id = ni.id
                        if (noteId == id) {
                            try {
                                val nsi = NoteFileUtils.getNoteStorageInfo(File(notePath))
                                if (nsi != null) {
                                    // index counts pages in storage order, so it equals the page
                                    // index passed to setPage after the note is restored.
                                    var index = 0
                                    for (pageIdS in nsi.pageList) {
                                        if (pageIdS == pageId) {
                                            if (position != null) {

                                                // A position jump restores the whole note into this
                                                // panel. If the restore fails, the flow falls
                                                // through to the page-file handling below.
                                                if (this.noteFileManager.restoreNote(notePath)) {
                                                    this.pageManager.setPage(index)
                                                    locatePosition(position.x, position.y)
                                                    if (points != null) {
                                                        // The 500 ms delay comes before the restored page's
                                                        // matrix is read to place the highlight.
                                                        Utils.runInNewThread(500L) {
                                                            val p = this.getPage(index)
                                                            if (p != null) {
                                                                val sm = ShapeMatrix(p.getShapeMatrix(this))
                                                                val list = ArrayList<PointF>()
                                                                for (pp in points) {
                                                                    val pt = PointF()
                                                                    pt.x = toScreenPosX(pp.x, sm)
                                                                    pt.y = toScreenPosY(pp.y, sm)
                                                                    list.add(pt)
                                                                }

                                                                highlightPoints(list, 200, PanelConstants.FLAG_COLOR)
                                                            }
                                                        }

                                                    }

                                                    result = true
                                                    return true
                                                }
                                            }

                                            // A temporary Page, marked loaded and not immediate,
                                            // used only to read this page's materials from its
                                            // file.
                                            val rawPath = ni.resWithDir
                                            val p = Page(this)
                                            p.setLoaded(true)
                                            p.setImmediate(false)
                                            val pagePath = rawPath + "/" + pageIdS + Page.suffix
                                            val pageFile = File(pagePath)

                                            // A missing page file, a page-level jump or an
                                            // explicit matrix only restores the note and shows the
                                            // page. A failed restore returns false.
                                            if (!pageFile.exists() || materialId == 0 || shapeMatrix != null) {
                                                if (this.noteFileManager.restoreNote(notePath)) {
                                                    this.pageManager.setPage(index)
                                                    if (shapeMatrix != null) {
                                                        this.shapeMatrix.set(shapeMatrix)
                                                        this.reDrawBackground()
                                                        this.reDraw()
                                                    }
                                                    result = true
                                                    this.drawScreen()

                                                    return true
                                                }
                                                return false
                                            }
                                            try {
                                                // The second argument is true only when the file is
                                                // smaller than 104857600 bytes. A failed readContent
                                                // is logged, and the search continues over whatever
                                                // was read.
                                                val pin = NoteByteInputStream(pagePath, pageFile.length() < 104857600L, false)
                                                try {
                                                    p.pagePath = pagePath
                                                    if (!p.readContent(pin, null)) {
                                                        Utils.dumpLine("read page content failed, p.readContent")
                                                    }
                                                } finally {
                                                    pin.close()
                                                }

                                                for (m in p.allMaterials) {

                                                    if (materialId == m.id) {
                                                        XLog.dbg("find material")
                                                        val doJump = if (onFound != null) onFound.invoke(this, ni, p, m) else true
                                                        if (doJump) {
                                                            // The note is restored into this panel only after
                                                            // the material was found in the file, so a miss
                                                            // leaves the panel unchanged.
                                                            if (this.noteFileManager.restoreNote(notePath)) {
                                                                this.pageManager.setPage(index)
                                                                // Waits up to 50 × 10 ms = 500 ms for the restored
                                                                // page to finish loading before locating the
                                                                // material. If no page exists at index, it waits a
                                                                // flat 500 ms instead.
                                                                var waitFinishTimes = 50
                                                                Utils.runInNewThread {

                                                                    val p = this.getPage(index)
                                                                    if (p != null) {
                                                                        // Wait a bounded time for the restored page to finish loading
                                                                        while (waitFinishTimes > 0 && !p.isLoaded()) {
                                                                            Utils.sleep(10L)
                                                                            waitFinishTimes--
                                                                        }
                                                                        locateMaterial(m)
                                                                    } else {
                                                                        Utils.sleep(500L)
                                                                        locateMaterial(m)
                                                                    }

                                                                }

                                                                this.drawScreen()

                                                            }
                                                        }
                                                        // result is true even when onFound declined or the
                                                        // restore failed, so no toast is shown.
                                                        result = true
                                                        return true
                                                    }


                                                }
                                            } catch (e: Exception) {
                                                XLog.error("read page error", e)
                                                // A read error on the matching page ends the whole
                                                // search with false.
                                                return false
                                            }
                                        }
                                        // index advances for every entry of the page list.
                                        index++
                                    }

                                }


                            } catch (e: Exception) {
                                // A failure reading one note's storage info is logged, and the
                                // scan moves on to the next note.
                                XLog.error("read $notePath erroer", e)
                            }

                        }
                    }

                }
            }

        }

    } finally {
        this.busy = false
        // Runs on every return. A not-found toast is shown when nothing was found. Otherwise the
        // saved location is pushed, but only when no explicit matrix was given and no other
        // handler took over.
        if (!result) {
            showTostOnUi("R.string.can_not_find_link_target")

        } else if (shapeMatrix == null && added) {

            this.noteLocationStack.addLocation(locationInfo)
        }


    }


    // Reached only when the disk scan finds no match.
    return false
}
