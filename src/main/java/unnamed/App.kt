/*
 * Sets up one shared panel manager, restores or creates the last-opened note, and hosts a Compose
 * canvas that hands keyboard and pointer input to that manager. initNote prepares the manager,
 * starts its background redraw thread, loads a note and installs a listener that saves on every
 * action change, so it is meant to run before App is shown. MyCureView turns modifier keys into
 * temporary modes, letter keys into undo, redo and mode changes, the wheel into zoom or pan, and
 * other pointer events into calls to the manager's touch handler. Accepted points grow pointList
 * and bump a counter state that the composable reads, which makes the canvas draw again. calWidth
 * maps pen pressure to a stroke width along an S-shaped curve.
 */
package unnamed

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import com.britefen.note.paint.Rect
import com.britefen.note.paint.pow
import com.britefen.note.paint.core.Handler
import com.britefen.note.paint.core.Mode
import com.britefen.note.paint.core.OnActionChangedListener
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PanelObjects
import com.britefen.note.paint.core.Status
import com.britefen.note.paint.core.redo
import com.britefen.note.paint.core.undo
import com.britefen.note.paint.drawable.Polygon
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.SharedPreferences
import com.britefen.note.paint.storage.currentRootDirectory
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.Thread
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas

/**
 * Holds the points accepted since the last press and is cleared on every Press; only its size is
 * used here, to drive the pSize counter.
 */
var pointList: MutableList<Offset> = mutableListOf()

/**
 * The one manager that all code in this file works on; currentPanelManager always returns it, so
 * it is never null despite its nullable type.
 */
val panelManager: PanelManager = PanelManager()

val currentPanelManager: PanelManager?
    get() = panelManager
/**
 * The JvmName is needed because the getter of currentPanelManager already takes the JVM name
 * getCurrentPanelManager, and the two would clash.
 */
@JvmName("findCurrentPanelManager") fun getCurrentPanelManager(): PanelManager? = currentPanelManager

/**
 * Last key event seen by the preview handler; pointer code reads its Ctrl state when a wheel turns
 * or a press starts.
 */
var globalKeyEvent: KeyEvent? = null

/**
 * The manager is added to openedPanels and its redraw thread is started before a note is loaded,
 * so loading and rendering run against a registered manager.
 */
fun initNote() {
    PanelObjects.init()
    Thread.init()
    Page()
    PanelManager.openedPanels.add(panelManager)
    // fixed pages of documents draw their background on this thread
    if (!panelManager.reDrawBackgroundThread.running) panelManager.reDrawBackgroundThread.start()
    // 用于测试
    val notePath = File.currentRootDirectory().absolutePath + "/../../note_test/a/1.ncc"

    // If the stored lastNote path names an existing file, that note is restored; otherwise a new
    // infinite note is created at notePath, and its path is saved so the next start restores it.
    val sp = SharedPreferences("note")
    val lastNote = sp.getString("lastNote", "")
    XLog.dbg("lastNote: ${lastNote}");
        val lastNoteFile = File(lastNote)
        if (lastNoteFile.exists()) {
            panelManager.noteFileManager.restoreNote(lastNote, "")
        } else {
            val note = panelManager.noteFileManager.newNote(NoteInfo.NoteType.infinite, notePath, null, true)
            // When newNote returns null nothing is set or saved, so the next start takes the
            // create branch again.
            if (note != null) {
                panelManager.setNote(note)
                panelManager.reRenderAll(true)
                sp.putString("lastNote", note.notePath)
                sp.save()
            }
    }

    // The note tree (pathinfo.json) is read, or on a first start built from the notes on disk.
    FilePathInfoManager2.initPathInfo()

    // Saves the current note on every action change, so edits reach disk without a separate save
    // step.
    panelManager.onActionChangedListener = object : OnActionChangedListener {
        override fun onActionChanged(manager: PanelManager, current: Int, pageIndex: Int) {
            XLog.dbg("onActionChanged: " + manager.getNotePath())
            manager.saveCurrentNote()
        }
    }

    XLog.dbg("INIT: ${panelManager.currentPage}, ${panelManager.getCurrentPages().size}, ${panelManager.getCurrentPageIndex()}")
    // The first full redraw runs on a new thread, after the note and listener are in place.
    Utils.runInNewThread(200) {
        panelManager.reDraw()
    }
}

@Composable
fun App() {
    MaterialTheme {
        MyCureView()
    }
}

/**
 * Each message goes through the base handling first and is then logged by its what code.
 */
val handler: Handler = object : Handler() {
    override fun onMessage(msg: Handler.Message) {
        super.onMessage(msg)
        XLog.dbg("message: " + msg.what);
    }
}

@Composable
fun MyCureView() {
    // The background colour is built from this value, so the composable reads it and any change to
    // it makes the Canvas draw again.
    val pSize = remember { mutableStateOf(0) }
    // Set as the manager's updateView, so the manager can ask for a redraw; the Rect is ignored,
    // and the placeholder point grows pointList so that the counter takes a new size.
    val updateBoard = { _: Rect? ->
        pointList.add(Offset(0f, 0f))
        pSize.value = 0
        pSize.value = 1
        pSize.value = pointList.size
    }
    val requester = remember { FocusRequester() }
    val modifier = Modifier.wrapContentSize(Alignment.Center).fillMaxSize().background(Color(pSize.value))
                    .onPreviewKeyEvent {
                        globalKeyEvent = it
                        false
                    }
                    .onKeyEvent {
                        // Holding Ctrl means selection mode; on release it falls back to paint
                        // only when nothing is selected, so a fresh selection stays active. Alt
                        // and Shift below always return to paint on release, and all three
                        // modifier cases consume the event.
                        if (it.key == Key.CtrlLeft || it.key == Key.CtrlRight) {
                            if (it.type == KeyEventType.KeyDown) {
                                panelManager.setMode(Mode.SELECTION)
                            } else if (it.type == KeyEventType.KeyUp) {
                                if (!panelManager.isSelected)
                                    panelManager.setMode(Mode.PAINT)
                            }
                            true
                        } else if (it.key == Key.AltLeft || it.key == Key.AltRight) {
                            if (it.type == KeyEventType.KeyDown) {
                                panelManager.setMode(Mode.ERASE_SIZE)
                            } else if (it.type == KeyEventType.KeyUp) {
                                panelManager.setMode(Mode.PAINT)
                            }
                            true
                        } else if (it.key == Key.ShiftLeft || it.key == Key.ShiftRight) {
                            if (it.type == KeyEventType.KeyDown) {
                                panelManager.setMode(Mode.ERASE_MATERIAL)
                            } else if (it.type == KeyEventType.KeyUp) {
                                panelManager.setMode(Mode.PAINT)
                            }
                            true
                        } else if (it.type == KeyEventType.KeyUp) {
                            if (it.key == Key.A) {
                                panelManager.undo(false)
                            } else if (it.key == Key.B) {
                                panelManager.redo(false)
                            } else if (it.key == Key.Q) {
                                panelManager.setMode(Mode.PAINT)
                            } else if (it.key == Key.W) {
                                // Inside shape mode, W cycles subMode and wraps to 0 at
                                // Polygon.MAX_POLYGON; with a limit of 4 it runs 0, 1, 2, 3, 0.
                                if (panelManager.isDrawShapeMode()) {
                                    var m = panelManager.subMode
                                    m++
                                    if (m >= Polygon.MAX_POLYGON) {
                                        m = 0
                                    }
                                    panelManager.subMode = m
                                    XLog.dbg("set sub mode: ${m}")
                                } else {
                                    panelManager.setMode(Mode.DRAW_SHAPE)
                                }
                            }
                            false
                        } else
                            false
        }.focusRequester(requester)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first pointer's position is used, even when an event carries
                        // several changes.
                        val position = event.changes.first().position

                        // Bitmaps and canvases are created once, at the manager's size on the
                        // first pointer event; later size changes do not rebuild them here.
                        if (panelManager.currentBitmap == null) {
                            val w = panelManager.width
                            val h = panelManager.height
                            panelManager.currentBitmap = createBitmap(w, h)
                            panelManager.canvas = createCanvas(panelManager.currentBitmap!!)
                            panelManager.backgroundBitmap = createBitmap(w, h)
                            panelManager.mBgCanvas =  createCanvas(panelManager.backgroundBitmap!!)
                            panelManager.mBgBitmap2 = createBitmap(w, h)
                            XLog.dbg("init canvas: ${panelManager.currentBitmap}, ${panelManager.canvas}")
                        }

                        // The status is taken before the touch handler runs, because the handler
                        // may change it; Release uses this old status to decide whether a move or
                        // zoom just ended.
                        val oldStatus = panelManager.status;
                        val result = panelManager.touchEventManager.onPanelManagerTouch(event)

                        if (event.type == PointerEventType.Scroll) {
                            event.changes.firstOrNull()?.apply {
                                val delta = scrollDelta;
                                val pos = position;
                                val screenX = pos.x
                                val screenY = pos.y
                                val manager = panelManager

                                // Ctrl and wheel zoom around the cursor: the image point under it
                                // is kept before scaling, and the new offset puts that same point
                                // back under the cursor. For example, scale 1.0 with delta.y 1
                                // becomes 1.2, held between minScale and maxScale.
                                if (globalKeyEvent?.isCtrlPressed == true) {
                                    val beforeImageX = manager.toImagePosX(screenX)
                                    val beforeImageY = manager.toImagePosY(screenY)

                                    manager.setStatus(Status.zoom)
                                    var newScale = panelManager.scale + delta.y * 0.2f
                                    if (newScale < manager.minScale)
                                        newScale = manager.minScale
                                    else if (newScale > manager.maxScale)
                                        newScale = manager.maxScale

                                    panelManager.scale(newScale)

                                    val offsetX = manager.getOffsetXForPosition(screenX, beforeImageX)
                                    val offsetY = manager.getOffsetYForPosition(screenY, beforeImageY)
                                    manager.offset(offsetX, offsetY)
                                } else {                            // move
                                    // Without Ctrl the wheel pans, with each delta unit moving 3
                                    // units; a delta.y of 1 shifts by 3.
                                    manager.setStatus(Status.move)
                                    val deltaFactor = 3f
                                    manager.offsetRelative(delta.x * deltaFactor, delta.y * deltaFactor)
                                }
                                // Both zoom and pan need a full re-render before the screen is
                                // drawn and the scroll is reported.
                                manager.reRenderAll()
                                manager.drawScreen()
                                manager.messageHandler.sendMouseScrollEvent()
                            }
                        }

                        if (event.type == PointerEventType.Press) {
                            // A press starts a new stroke. Holding Ctrl at that moment
                            // switches to selection mode, and continue keeps the press position
                            // out of pointList.
                            pointList.clear()

                            globalKeyEvent?.let {
                                if (it.isCtrlPressed) {
                                    panelManager.setMode(Mode.SELECTION)
                                }
                            }
                            continue
                        } else if (event.type == PointerEventType.Release) {
                            // After a move or zoom gesture the whole view is rendered again at its
                            // final position.
                            if (panelManager.isMoveOrZoom(oldStatus)) {
                                panelManager.reRenderAll()
                            }
                        }

                        // Only points the touch handler accepted are recorded, and the counter is
                        // bumped so the canvas draws them.
                        if (result) {
                            pointList.add(position)
                            pSize.value = 0
                            pSize.value = 1
                            pSize.value = pointList.size
                        }
                    }
                }
            }.focusable()
    // Registers updateBoard once as the manager's updateView, then lets the manager paint onto the
    // Compose canvas on every draw.
    Canvas(modifier) {
        val canvas = drawContext.canvas
        if (panelManager.updateView == null)
            panelManager.updateView = updateBoard
        panelManager.updateScreen(canvas, null)
    }
    // Focus is requested once, so key events reach the handlers without a click first.
    LaunchedEffect(Unit) {
        requester.requestFocus()
    }
}

/**
 * 根据压力和笔宽计算线宽
 */
fun calWidth(pressure: Float, penWidth: Float): Float {
    // penCurve is fixed at 0.5, so its clamps and the above-0.8 boost do nothing; that gives wave
    // 2.95, scaleOffset 0.65 and scaleFactor 1.15.
    var pp = penWidth
    var penCurve = 0.5f
    if (PaintView.isPad()) {
        if (pressure < 0.03) {
            return penWidth * 0.1f
        }

        if (penCurve < 0)
            penCurve = 0f
        else if (penCurve > 1)
            penCurve = 1f
        if (penCurve > 0.8)
            penCurve = (penCurve * 1.3).toFloat()

        val ink = true      // ink or pen
        val wave = (2.5 + 0.9 * penCurve).toFloat()
        val a = 5f
        val b = 1.2f
        var scaleOffset = 0.2f + penCurve * 0.9f
        scaleOffset -= 0f
        val c = 2f
        // A logistic curve 5 / (1.2 + e^(-2(2.95p - 0.65))); for pressure 0.5 it gives about 3.59,
        // and scaling gives about 4.13 times penWidth.
        pp = (a / (b + pow(Math.E, -(-(1.0 * scaleOffset) + pressure * wave) * c))).toFloat()
        XLog.dbg("   P: ${pressure}, ${pp}")
        val scaleFactor = (1f + 0.3 * penCurve).toFloat()
        val offset = 0f
        pp = offset + pp * penWidth * scaleFactor
        // On a pad the width never drops below a tenth of penWidth, the same value returned for
        // pressure under 0.03.
        if (pp < penWidth * 0.1)
            pp = penWidth * 0.1f
    } else {
        // Without a pad: 2.5 / (1 + e^(-2(2p - 0.8))) doubled and times penWidth; pressure 0 gives
        // about 0.84, 0.5 about 2.99 and 1 about 4.58 times penWidth.
        pp = (2.5f / (1f + pow(Math.E, -(-0.8 + pressure * 2) * 2f))).toFloat()
        pp = pp * penWidth * 2
    }
    return pp
}
