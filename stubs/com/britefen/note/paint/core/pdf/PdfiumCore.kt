package com.britefen.note.paint.core.pdf

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.asAndroidBitmap
import com.britefen.note.paint.Rect
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the PDFium JNI binding, backed by PDFBox. Only the members core/pdf and PdfHelp call.
 * Documents, pages and texts are Long ids into maps (0 and -1 are never handed out).
 * Page-space boxes are in points with a top-left origin; device boxes map the page onto a
 * width x height area at an offset.
 */
class PdfiumCore {
    companion object {
        val largeFileTheta: Int = 0
        val lock = Any()
        private var nextId = 0L
        private fun newId(): Long = synchronized(lock) { ++nextId }
    }

    private class PageH(val doc: PdfDocument, val pd: PDDocument, val index: Int)
    private class TextH(val text: String, val boxes: List<Rect?>) { var rects: List<Rect> = emptyList() }

    // Render threads and the UI thread call in at once.
    private val docs = ConcurrentHashMap<Long, PDDocument>()
    private val pages = ConcurrentHashMap<Long, PageH>()
    private val texts = ConcurrentHashMap<Long, TextH>()

    private fun open(doc: PdfDocument, load: () -> PDDocument): PdfDocument {
        val pd = try { load() } catch (e: InvalidPasswordException) { throw PdfPasswordException() }
        doc.nativeDocPtr = newId()
        docs[doc.nativeDocPtr] = pd
        return doc
    }

    fun newDocument(path: String, password: String?): PdfDocument =
        open(PdfDocument(this).also { it.docPath = path }) { Loader.loadPDF(java.io.File(path), password ?: "") }

    fun newDocument(bytes: ByteArray): PdfDocument = open(PdfDocument(this)) { Loader.loadPDF(bytes) }

    fun getPageCount(doc: PdfDocument): Int = docs[doc.nativeDocPtr]?.numberOfPages ?: 0

    fun closeDocument(doc: PdfDocument) {
        pages.entries.removeIf { it.value.doc === doc }
        docs.remove(doc.nativeDocPtr)?.close()
    }

    fun openPage(doc: PdfDocument, index: Int): Long {
        val pd = docs[doc.nativeDocPtr] ?: return -1L
        if (index < 0 || index >= pd.numberOfPages) return -1L
        val id = newId()
        pages[id] = PageH(doc, pd, index)
        doc.nativePagesPtr[index] = id
        return id
    }

    fun closePage(pagePtr: Long) {
        pages.remove(pagePtr)?.let { p -> p.doc.nativePagesPtr.remove(p.index, pagePtr) }
    }

    fun closePageAndText(pagePtr: Long, textPtr: Long) {
        texts.remove(textPtr)
        closePage(pagePtr)
    }

    // Page size in points as rendered: the crop box, turned by the page rotation.
    private fun size(p: PageH): Pair<Float, Float> {
        val page = p.pd.getPage(p.index)
        val box = page.cropBox
        return if (page.rotation % 180 != 0) box.height to box.width else box.width to box.height
    }

    fun nativeGetPageWidthPoint(pagePtr: Long): Int = pages[pagePtr]?.let { size(it).first.toInt() } ?: -1

    fun nativeGetPageHeightPoint(pagePtr: Long): Int = pages[pagePtr]?.let { size(it).second.toInt() } ?: -1

    fun nativeCountAnnot(pagePtr: Long): Int = pages[pagePtr]?.let { it.pd.getPage(it.index).annotations.size } ?: 0

    /**
     * Draws the page over the bitmap's pixels: transform maps page points to pixels (null fills
     * the bitmap with the page), destClip limits the pixels touched. Without FPDF_ANNOT no
     * annotations are drawn; the NO_SMOOTH flags turn antialiasing off.
     */
    fun renderPage(pagePtr: Long, destination: ImageBitmap, destClip: Rect?, transform: Matrix?, flags: Int) { synchronized(lock) {
        val p = pages[pagePtr] ?: return
        val bitmap = destination.asAndroidBitmap()
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, px, 0, w)
        // PDFBox clears the page area with the background colour first, so the page is drawn on
        // a clear layer and that layer over the pixels.
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        g.background = java.awt.Color(0, 0, 0, 0)
        if (destClip != null) g.clipRect(destClip.left.toInt(), destClip.top.toInt(), destClip.width.toInt(), destClip.height.toInt())
        if (transform != null) {
            val v = transform.values
            g.transform(AffineTransform(v[Matrix.ScaleX], v[Matrix.SkewY], v[Matrix.SkewX], v[Matrix.ScaleY], v[Matrix.TranslateX], v[Matrix.TranslateY]))
        } else {
            val (pw, ph) = size(p)
            g.scale(w / pw.toDouble(), h / ph.toDouble())
        }
        val renderer = PDFRenderer(p.pd)
        if (flags and PdfPage.FPDF_ANNOT == 0) renderer.annotationsFilter = AnnotationFilter { false }
        val noSmooth = PdfPage.FPDF_RENDER_NO_SMOOTHTEXT or PdfPage.FPDF_RENDER_NO_SMOOTHIMAGE or PdfPage.FPDF_RENDER_NO_SMOOTHPATH
        // Any one of the three no-smooth flags turns antialiasing off for text, images and paths
        // together, unlike PDFium, where FPDF_RENDER_NO_SMOOTHTEXT, FPDF_RENDER_NO_SMOOTHIMAGE and
        // FPDF_RENDER_NO_SMOOTHPATH each affect only their own kind of content.
        if (flags and noSmooth != 0) renderer.renderingHints = RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF).apply {
            put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
        }
        renderer.renderPageToGraphics(p.index, g, 1f)
        g.dispose()
        image.createGraphics().apply { drawImage(layer, 0, 0, null); dispose() }
        image.getRGB(0, 0, w, h, px, 0, w)
        bitmap.setPixels(px, 0, w, 0, 0, w, h)
    } }

    // Collects the page's characters, each with its box; word and line breaks get no box.
    fun openText(pagePtr: Long): Long { synchronized(lock) {
        val p = pages[pagePtr] ?: return -1L
        val sb = StringBuilder()
        val boxes = mutableListOf<Rect?>()
        val stripper = object : PDFTextStripper() {
            override fun writeString(text: String, textPositions: List<TextPosition>) {
                for (t in textPositions) for (c in t.unicode) {
                    sb.append(c)
                    boxes.add(Rect(t.xDirAdj, t.yDirAdj - t.heightDir, t.xDirAdj + t.widthDirAdj, t.yDirAdj))
                }
            }
            override fun writeWordSeparator() { sb.append(' '); boxes.add(null) }
            override fun writeLineSeparator() { sb.append('\n'); boxes.add(null) }
        }
        stripper.startPage = p.index + 1
        stripper.endPage = p.index + 1
        stripper.writeText(p.pd, StringWriter())
        val id = newId()
        texts[id] = TextH(sb.toString(), boxes)
        return id
    } }

    // FPDF_SaveAsCopy: writes the open document to path; removeSecurity drops its encryption.
    fun saveAsCopy(doc: PdfDocument, path: String, removeSecurity: Boolean): Boolean { synchronized(lock) {
        val pd = docs[doc.nativeDocPtr] ?: return false
        if (removeSecurity) pd.isAllSecurityToBeRemoved = true
        pd.save(java.io.File(path))
        return true
    } }

    fun nativeGetText(textPtr: Long): String = texts[textPtr]?.text ?: ""

    private fun toDevice(p: PageH, box: Rect, rect: Rect, x: Int, y: Int, width: Int, height: Int) {
        val (pw, ph) = size(p)
        val sx = width / pw
        val sy = height / ph
        rect.set(x + box.left * sx, y + box.top * sy, x + box.right * sx, y + box.bottom * sy)
    }

    // (x, y) is a point on a width x height view of the page; tolerances are in points.
    fun nativeGetCharIndexAtCoord(
        pagePtr: Long, width: Double, height: Double, textPtr: Long,
        x: Double, y: Double, xTolerance: Double, yTolerance: Double,
    ): Int {
        val p = pages[pagePtr] ?: return -1
        val t = texts[textPtr] ?: return -1
        val (pw, ph) = size(p)
        val px = x * pw / width
        val py = y * ph / height
        var best = -1
        var bestDist = Double.MAX_VALUE
        t.boxes.forEachIndexed { i, b ->
            if (b == null) return@forEachIndexed
            val dx = maxOf(b.left - px, px - b.right, 0.0)
            val dy = maxOf(b.top - py, py - b.bottom, 0.0)
            if (dx <= xTolerance && dy <= yTolerance && dx + dy < bestDist) {
                best = i
                bestDist = dx + dy
            }
        }
        return best
    }

    /**
     * In this stub, loose is ignored and every character gives the one box stored for it. PDFium
     * instead has separate tight and loose character boxes.
     */
    fun nativeGetCharPos(
        pagePtr: Long, offsetX: Int, offsetY: Int, width: Int, height: Int,
        rect: Rect, textPtr: Long, index: Int, loose: Boolean,
    ): Boolean {
        val p = pages[pagePtr] ?: return false
        val box = texts[textPtr]?.boxes?.getOrNull(index) ?: return false
        toDevice(p, box, rect, offsetX, offsetY, width, height)
        return true
    }

    // Joins the boxes of chars start until start+count (count < 0: to the end) into one rect per
    // line; nativeGetRect reads them.
    fun nativeCountRects(textPtr: Long, startIndex: Int, count: Int): Int {
        val t = texts[textPtr] ?: return 0
        val end = if (count < 0) t.boxes.size else minOf(t.boxes.size, startIndex + count)
        val rects = mutableListOf<Rect>()
        for (i in startIndex.coerceAtLeast(0) until end) {
            val b = t.boxes[i] ?: continue
            val last = rects.lastOrNull()
            if (last != null && b.bottom > last.top && b.top < last.bottom) last.union(b) else rects.add(Rect(b))
        }
        t.rects = rects
        return rects.size
    }

    fun nativeGetRect(
        pagePtr: Long, offsetX: Int, offsetY: Int, width: Int, height: Int,
        textPtr: Long, rect: Rect, rectIndex: Int,
    ): Boolean {
        val p = pages[pagePtr] ?: return false
        val box = texts[textPtr]?.rects?.getOrNull(rectIndex) ?: return false
        toDevice(p, box, rect, offsetX, offsetY, width, height)
        return true
    }

    private fun pageOf(pd: PDDocument, dest: PDDestination?): Int = when (dest) {
        is PDPageDestination -> dest.retrievePageNumber()
        is PDNamedDestination -> pd.documentCatalog.findNamedDestinationPage(dest)?.retrievePageNumber() ?: -1
        else -> -1
    }

    // Bounds are in PDF user space (bottom-left origin): top is the upper edge.
    fun getPageLinks(doc: PdfDocument, pagePtr: Long): List<Link>? {
        val p = pages[pagePtr] ?: return null
        return p.pd.getPage(p.index).annotations.filterIsInstance<PDAnnotationLink>().map { a ->
            val r = a.rectangle
            val action = a.action
            val dest = a.destination ?: (action as? PDActionGoTo)?.destination
            Link(Rect(r.lowerLeftX, r.upperRightY, r.upperRightX, r.lowerLeftY), pageOf(p.pd, dest), (action as? PDActionURI)?.uri)
        }
    }

    fun getTableOfContents(doc: PdfDocument): MutableList<Bookmark> {
        val pd = docs[doc.nativeDocPtr] ?: return mutableListOf()
        fun walk(node: PDOutlineNode, into: MutableList<Bookmark>) {
            for (item in node.children()) into.add(Bookmark().apply {
                title = item.title
                pageIdx = item.findDestinationPage(pd)?.let { pd.pages.indexOf(it) }?.toLong() ?: -1L
                walk(item, children)
            })
        }
        return mutableListOf<Bookmark>().also { list -> pd.documentCatalog.documentOutline?.let { walk(it, list) } }
    }
}
