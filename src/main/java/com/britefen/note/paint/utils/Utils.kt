/*
 * Collects helpers used across the paint code: length-checked binary reads and writes over
 * NoteInput and NoteOutput, saving and reading files, distance and float-tolerance checks, RGB/HSV
 * color math, and launching background work. Work runs either through GlobalScope launches on the
 * IO, Default or Main dispatcher, or through two ThreadPool queues that are created and started on
 * first use. Binary values pass through the storage package's byte extensions, so every reader
 * must follow the matching writer's field order and widths. Strings are stored as an Int byte
 * count followed by the bytes.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.drawable.pen.ControllerPoint
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.storage.inputStream
import com.britefen.note.paint.storage.outputStream
import com.britefen.note.paint.storage.toFloat
import com.britefen.note.paint.storage.toInt
import com.britefen.note.paint.storage.toLong

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Encodes the string as UTF-8 bytes; string() below decodes the whole array back, replacing
 * malformed sequences.
 */
fun String.encode(): ByteArray {

    return encodeToByteArray()
}

fun ByteArray.string(): String {

    return decodeToString(0, size)
}

class Utils {
    companion object {
        fun currentTime(): Long {
            return currentMsTime()
        }

        @Throws(Exception::class)
        fun saveToFile(path:String, content:String):Boolean{
            val file = File(path)
            var newPath = path
            var needRename = false
            val tempFile = "$path.temp"
            if (file.exists()){
                newPath = tempFile
                needRename = true
            }
            writeToFile(newPath, content, true)

            if (needRename){
                file.delete()
                File(tempFile).renameTo(file)
            }

            return true
        }

        /**
         * Returns "" for a missing file, a null stream or any exception. Otherwise it sizes one
         * buffer to the stream length and fills it in a single read before decoding it as UTF-8.
         */
        fun readFromFile(path: String):String{
            try{
                val file = File(path)
                if (!file.exists())return ""

                val inputStream = file.inputStream()
                if (inputStream!=null){
                    try {
                        val bytes = ByteArray(inputStream?.length()?.toInt()?:0)
                        inputStream?.read(bytes)
                        return bytes.string()
                    } finally {
                        inputStream?.close()
                    }
                }

            } catch (e: Exception) {
            }
            return ""
        }

        /**
         * The comparison is strict, so a difference exactly equal to judgement counts as unequal.
         */
        fun isNearFloatEqual(a: Float, b: Float, judgement: Float):Boolean{
            return abs(a-b) < judgement
        }

        /**
         * The tolerance is fixed at 0.001, so 1.0 and 1.0009 are equal while 1.0 and 1.002 are
         * not.
         */
        fun isFloatEqual(a: Float, b: Float):Boolean{
            return abs(a-b) < 0.001
        }

        /**
         * Fills the whole buffer in one read and throws when fewer bytes arrive. The caller's
         * buffer is overwritten, so one 4-byte buffer can be reused for consecutive fields.
         */
        fun readInputStreamInt(noteInput: NoteInput, bytes: ByteArray): Int {
            val ret = noteInput.read(bytes)
            if (ret != bytes.size) {
                throw Exception("readInputStreamFloat error: $ret != ${bytes.size}")
            }
            return byteArrayToInt(bytes)
        }

        /**
         * Uses the same length check as the Int reader; the buffer must be as wide as the Long
         * encoding expects.
         */
        fun readInputStreamLong(noteInput: NoteInput, bytes: ByteArray): Long {
            val ret = noteInput.read(bytes)
            if (ret != bytes.size) {
                throw Exception("readInputStreamLong error: $ret != ${bytes.size}")
            }
            return byteArrayToLong(bytes)
        }

        @Throws(Exception::class)
        fun readInputStreamFloat(noteInput: NoteInput, bytes: ByteArray): Float {
            val ret = noteInput.read(bytes)
            if (ret != bytes.size) {
                throw Exception("readInputStreamFloat error: $ret != ${bytes.size}")
            }
            return byteToFloat(bytes)
        }

        /**
         * These converters only delegate to the storage package's extensions, which fix the byte
         * layout shared by every reader and writer here.
         */
        fun byteToFloat(b: ByteArray): Float {
            return b.toFloat()
        }
        fun byteArrayToInt(b: ByteArray): Int {
            return b.toInt()
        }

        fun byteArrayToLong(b: ByteArray): Long {
            return b.toLong()
        }

        fun floatToByte(f: Float): ByteArray {
            return f.toBytes()
        }

        fun intToByteArray(value: Int): ByteArray {
            return value.toBytes()
        }

        fun longToByteArray(value: Long): ByteArray {
            return value.toBytes()
        }

        /**
         * This is the queue for runInOneNetThread. A pool whose run() has returned is replaced,
         * one not yet running is started, and each task is appended. run() always takes the list's
         * head, so tasks queued here execute in the order they were added.
         */
        private var oneNetThread = ThreadPool()
        fun runInOneNetThread(function: () -> Unit) {
            if (!oneNetThread.alive) {
                oneNetThread = ThreadPool()
            }
            if (!oneNetThread.running) {
                oneNetThread.start()
            }
            oneNetThread.addTask(function)
        }

        fun runInNewThread(delay: Long = 0, function: () -> Unit) {
            // IO, not Default: a delayed task sleeps on its thread, so on Default a few of them
            // (setNetSyncManager's waits five minutes) held every worker and stalled all others.
            GlobalScope.launch(Dispatchers.IO) {
                sleep(delay)
                function()
            }
        }

        fun sleep(ms: Long) {
            sleepMs(ms)
        }

        fun dpiTopixel(context: Context?, v: Float): Float {
            return v
        }

        /**
         * Behaves like runInNewThread, except that the delay must be given.
         */
        fun runInIOThread(delay: Long, function: () -> Unit) {
            GlobalScope.launch(Dispatchers.IO) {
                sleep(delay)
                function()
            }
        }

        /**
         * hypot works in Double and avoids squaring overflow; an offset of (3,4) gives 5.
         */
        fun pointDistance(dx: Float, dy: Float): Float {
            return hypot(dx.toDouble(), dy.toDouble()).toFloat()
        }

        fun pointDistance(p0: PointF, p1: PointF): Float {
            return pointDistance(p0.x, p0.y, p1.x, p1.y)
        }
        /**
         * Returns a distance, not a signed difference, so swapping a and b does not change the
         * result.
         */
        fun pointDistance(ax: Float, ay: Float, bx: Float, by: Float): Float {
            val dx = bx - ax
            val dy = by - ay
            return hypot(dx.toDouble(), dy.toDouble()).toFloat()
        }
        fun pointDistanceEvent(it: PanelEvent, event: PanelEvent): Float {
            return pointDistance(it.x, it.y, event.x, event.y)
        }

        /**
         * The tolerance is 0.0001, compared after widening to Double.
         */
        fun isZero(v: Float): Boolean {
            return abs(v - 0.0) < 0.0001
        }

        fun uuid(): String {
            return randomUUID()
        }

        /**
         * Logs msg when given, then takes element 2 of the stack trace text split on "at". In the
         * usual trace layout, element 0 is the exception header and element 1 is this method's own
         * frame, so element 2 is the caller.
         */
        fun dumpLine(msg: String? = null) {
            if (null != msg) {
                XLog.dbg(msg)
            }
            val fulls = Exception().stackTraceToString().split("at")
            val str = fulls?.getOrNull(2)
            XLog.dbg("${str?.trim()}")
        }

        fun dumpStack() {
            XLog.dbg(Exception().stackTraceToString())
        }

        fun dumpStack(msg: String, level: Int) {
            XLog.dbg(Exception().stackTraceToString())
        }

        /**
         * kotlinx delay suspends instead of blocking, so the Main dispatcher stays free during the
         * wait.
         */
        fun runInUIThread(delay: Long, function: () -> Unit) {
            GlobalScope.launch(Dispatchers.Main) {
                kotlinx.coroutines.delay(delay)
                function()
            }
        }

        /**
         * Runs on a Default coroutine. It sleeps once for delay when that is positive; then each
         * round sleeps for interval, calls start once before the first round, and checks stop both
         * before and after function. A count of zero or less means no limit. With count 3 and no
         * stop, function runs three times and last gets 0. If stop is true at the first check,
         * start still runs, function never does, and last gets count.
         */
        fun runInterval(interval: Long, delay: Long, count: Int, function: () -> Unit,
                        start: () -> Unit,
                        last: ((remain: Int) -> Unit)? = null,
                        stop: (() -> Boolean)? = null
                        ) {
            GlobalScope.launch(Dispatchers.Default) {
                var remain = count
                if (delay>0)sleep(delay)
                var callStart = false
                while (true) {
                    sleep(interval)
                    if (!callStart){
                        start.invoke()
                        callStart = true
                    }

                    if (stop?.invoke() == true){
                        break
                    }
                    function()
                    remain--
                    if (stop?.invoke() == true){
                        break
                    }
                    if (count > 0 && remain <= 0) {
                        break
                    }
                }
                last?.invoke(remain)
            }
        }

        /**
         * The first call comes after one wait of ms. stop is checked only before each call, and
         * with no stop the loop never ends.
         */
        fun runInterval(ms: Long, function: () -> Unit, stop: (() -> Boolean)? = null) {
            GlobalScope.launch(Dispatchers.Default) {
                while (true) {
                    kotlinx.coroutines.delay(ms)
                    if (stop?.invoke() == true) {
                        break
                    }
                    function()
                }
            }
        }

        fun runInUIThread(function: () -> Unit) {
            GlobalScope.launch(Dispatchers.Main) {
                function()
            }
        }

        fun runInUIThreadWitchCheck(function: () -> Unit) {
            GlobalScope.launch(Dispatchers.Main) {
                function()
            }
        }

        /**
         * Pads with zeros or truncates: copying a 3-byte array to length 5 keeps its 3 bytes plus
         * two zeros, and copying it to length 2 keeps the first two.
         */
        fun copyOf(original: ByteArray, newLength: Int): ByteArray {
            val copy =  ByteArray(newLength)
            arraycopy(original, 0, copy, 0,
                original.size.coerceAtMost(newLength))
            return copy
        }

        /**
         * copyInto takes an exclusive end index, so srcPos + length is the first byte not copied;
         * a range outside either array throws.
         */
        fun arraycopy(src: ByteArray, srcPos: Int, dest: ByteArray, destPos: Int, length: Int) {
            src.copyInto(dest, destPos, srcPos, srcPos + length)
        }

        /**
         * A null path throws from !!, and a path that is not a directory yields an empty list.
         * Since && binds tighter than ||, an entry is kept when suffix is null, when its name ends
         * with suffix, or when withDir is set and it is a directory whose name does not start with
         * a dot. Results are absolute paths.
         */
        fun listFiles(path: String?, suffix: String?, withDir: Boolean): List<String> {
            val dir = File(path!!)
            val files = ArrayList<String>()
            if (dir.isDirectory()) {
                val subfiles = dir.listFiles()
                if (subfiles != null){
                    for (file in subfiles) {
                        if (suffix == null || file.name.endsWith(suffix) || withDir && file.isDirectory() && !file.name.startsWith(".")) {
                            files.add(file.absolutePath)
                        }
                    }
                }
            }
            return files
        }

        fun getDeviceId(): String {
            return "KMM"
        }

        /**
         * True for values within 0.0001 of 1.
         */
        fun isOneFloat(a: Float): Boolean {
            return abs(a - 1) < 0.0001
        }

        fun getBigger(a: Float, b: Float): Float {
            return if (a > b) a else b
        }

        fun getLesser(a: Float, b: Float): Float {
            return if (a < b) a else b
        }

        /**
         * Uses only the low 24 bits, so alpha is ignored, and returns hue as a fraction of a full
         * turn, with saturation and value in 0..1. Grays take the max == min branch first, which
         * keeps hue 0 and avoids dividing by d = 0. Example: 0x00FF00 has green as max, so hue is
         * (0 - 0)/1 + 2 = 2, and dividing by 6 gives about 0.333, with s = 1 and v = 1.
         */
        fun rgbToHsv(rgb: Int): FloatArray {
            val red = (rgb shr 16 and 0xff) / 255.0f
            val green = (rgb shr 8 and 0xff) / 255.0f
            val blue = (rgb and 0xff) / 255.0f
            var h = 0f
            var s = 0f
            var v = 0f
            val max = max(red, max(green, blue))
            val min = min(red, min(green, blue))
            v = max
            val d = max - min
            s = if (max == 0f) 0f else d / max
            h = when (max) {
                min -> 0f
                red -> ((green - blue) / d + if (green < blue) 6 else 0).toFloat()
                green -> ((blue - red) / d + 2).toFloat()
                else -> ((red - green) / d + 4).toFloat()
            }
            h /= 6f
            return floatArrayOf(h, s, v)
        }

        /**
         * Performs the same conversion from separate channels; each value is divided by 255
         * without clamping, so inputs are expected in 0..255.
         */
        fun rgbToHsv(red: Int, green: Int, blue: Int): FloatArray {
            val r = red.toFloat() / 255
            val g = green.toFloat() / 255
            val b = blue.toFloat() / 255
            var h = 0f
            var s = 0f
            var v = 0f
            val max = max(r, max(g, b))
            val min = min(r, min(g, b))
            v = max
            val d = max - min
            s = if (max == 0f) 0f else d / max
            h = when (max) {
                min -> 0f
                r -> ((g - b) / d + if (g < b) 6 else 0).toFloat()
                g -> ((b - r) / d + 2).toFloat()
                else -> ((r - g) / d + 4).toFloat()
            }
            h /= 6f
            return floatArrayOf(h, s, v)
        }

        /**
         * Moves saturation away from the middle: above 0.5 it rises by percent, otherwise it
         * falls, clamped to 0..1. With percent 0.2, saturation 0.6 becomes 0.8 and 0.3 becomes
         * 0.1. The result comes from hsvToRgb, so it has no alpha bits.
         */
        fun addColorSaturation(c: Int, percent: Float): Int {
            val hsv = rgbToHsv(c)
            if (hsv[1] > 0.5) {
                hsv[1] += percent
                if (hsv[1] > 1) {
                    hsv[1] = 1f
                }
            } else {
                hsv[1] -= percent
                if (hsv[1] < 0) {
                    hsv[1] = 0f
                }
            }
            return hsvToRgb(hsv)
        }

        /**
         * Chooses the sixth of the hue circle from h and builds chroma c, secondary x and offset
         * m. Example: h = 2/6, s = 1 and v = 1 give c = 1 and x = 0. Since h is not below
         * 0.33333334f, the (0, c, x) branch applies and yields 0x00FF00. Channels are truncated by
         * toInt, and the result carries no alpha.
         */
        fun hsvToRgb(hsv: FloatArray): Int {
            val h = hsv[0]
            val s = hsv[1]
            val v = hsv[2]
            val c = v * s
            val x = c * (1 - abs(h * 6 % 2 - 1))
            val m = v - c
            val (r, g, b) = when {
                h < 0.16666667f -> Triple(c, x, 0f)
                h < 0.33333334f -> Triple(x, c, 0f)
                h < 0.5f -> Triple(0f, c, x)
                h < 0.6666667f -> Triple(0f, x, c)
                h < 0.8333333f -> Triple(x, 0f, c)
                else -> Triple(c, 0f, x)
            }
            val red = ((r + m) * 255).toInt()
            val green = ((g + m) * 255).toInt()
            val blue = ((b + m) * 255).toInt()
            return red shl 16 or (green shl 8) or blue
        }

        /**
         * This queue is separate from oneNetThread, so its tasks do not wait behind tasks queued
         * there.
         */
        private var oneThread = ThreadPool()
        fun runInOneThread(function: () -> Unit) {
            if (!oneThread.alive) {
                oneThread = ThreadPool()
            }
            if (!oneThread.running) {
                oneThread.start()
            }
            oneThread.addTask(function)
        }

        /**
         * Accepts indexes from 0 to size - 1, so an empty list accepts none.
         */
        fun isInListRange(index: Int, list: List<Any?>): Boolean {
            return index >= 0 && index < list.size
        }

        fun getLColor(penColor: Int): Int {
            return 0xFFAAAAAA.toInt()
        }

        fun isNetworkConnected(context: Context?): Boolean {
            return true
        }

        fun isWifiWorking(cm: Any? = null): Boolean {
            return true
        }

        fun isPadSize(mContext: Context): Boolean {
            return true
        }

        /**
         * encodeDefaults writes properties even when they equal their defaults, and a null obj
         * gives "" instead of JSON null. A new Json configuration is built on each call.
         */
        @OptIn(ExperimentalSerializationApi::class)
        inline fun <reified T> gsonToString(obj: T): String{
            val jsonStorage = Json {
                encodeDefaults = true
            }
            return  if (obj != null) {
                jsonStorage.encodeToString(obj)
            }else{
                ""
            }
        }

        /**
         * obj only fixes the type T and is not read. Unknown keys in str are skipped, and
         * malformed or mismatched JSON throws.
         */
        @OptIn(ExperimentalSerializationApi::class)
        inline fun <reified T> stringToGson(str: String, obj: T): T {
            val jsonStorage = Json {
                ignoreUnknownKeys = true
            }
            return jsonStorage.decodeFromString<T>(str)
        }

        /**
         * The check is a case-insensitive suffix match, so "photo.JPG" passes.
         */
        fun isImageFile(cover: String): Boolean {
            val imageExtension = arrayOf("png", "jpg", "jpeg")
            val name = cover.lowercase()
            for (e in imageExtension) {
                if (name.endsWith(e)){
                    return true
                }
            }
            return false
        }

        fun getUUID32(): String {
            return uuid()
        }

        fun getUUID6(): String {
            return getUUID(6)
        }

        /**
         * Uses plain arithmetic: 1 h 30 m 0 s gives 5,400,000.
         */
        fun timeToMillis(hour: Int, minute: Int, second: Int): Long {
            return (hour * 60 * 60 * 1000 + minute * 60 * 1000 + second * 1000).toLong()
        }


        fun copyFile(srcFile: File, dstFile: File) {
            FileUtils.copyFile(srcFile, dstFile)
        }

        /**
         * Builds the string in chunks of at most 32 characters, so getUUID is never asked for more
         * than that: length 70 becomes 32 + 32 + 6. A zero or negative length gives "".
         */
        fun getRandomString(length: Int): String {
            var str = ""
            if (length <= 0) {
                return str
            }
            var len = length
            while (len > 0) {
                val cut = if (len > 32) 32 else len
                str += getUUID(cut)
                len -= cut
            }
            return str
        }

        fun copyPdfFile(f: File, file: File) {
            copyFile(f, file)
        }

        /**
         * Strips only the last extension: "a.tar.gz" gives "a.tar". A name with no dot, or whose
         * only dot is its first character, such as ".cfg", comes back whole.
         */
        fun getFileName(path: String): String {
            val file = File(path)
            val filename = file.name
            val dotLast = filename.lastIndexOf(".")
            if (dotLast <= 0) {
                return filename
            }
            return filename.substring(0, filename.lastIndexOf("."))
        }

        fun writeToStream(value: Int, out: NoteOutput) {
            out.write(intToByteArray(value))
        }

        fun writeToStream(value: Float, out: NoteOutput) {
            out.write(value.toBytes())
        }

        fun writeToStream(value: Long, out: NoteOutput) {
            out.write(longToByteArray(value))
        }

        /**
         * Writes an Int byte count and then the UTF-8 bytes, so "ab" becomes the 4-byte count 2
         * followed by 2 bytes; readInputStreamString reads this layout back.
         */
        fun writeOutputStreamString(out: NoteOutput, string: String): Boolean {
            var bytes = string.encode()
            out.write(intToByteArray(bytes.size))
            out.write(bytes)
            return true
        }

        private fun logEmptyLine() {
            XLog.dbg("")
        }

        /**
         * Reads the Int count and then exactly that many bytes; a short read throws. A count of
         * zero or less, or one larger than noteInput.length(), is logged and gives "", so an empty
         * string written by writeOutputStreamString also reads back as "".
         */
        fun readInputStreamString(noteInput: NoteInput): String {
            var buf = ByteArray(4)
            var length = readInputStreamInt(noteInput, buf)
            if (length > noteInput.length() || length <= 0) {
                XLog.error("readInputStreamString error: length = $length")
                return ""
            }
            val str = ByteArray(length)
            val ret = noteInput.read(str)
            if (ret != length) {
                throw Exception("read String failed")
            }
            return str.string()
        }

        /**
         * Depends on Thread.init() having recorded the main thread's id.
         */
        fun isMainThread(): Boolean {
            return Thread.isMainThread()
        }

        fun getStackTrace(e: Exception): String {
            return e.stackTraceToString()
        }

        /**
         * A null digest from the underlying helper becomes "", and the same holds for getMD5.
         */
        fun getFileMD5(file: File): String {
            return _getFileMD5(file.absolutePath) ?: ""
        }

        fun getMD5(content: String): String {
            return _getMD5(content) ?: ""
        }

        /**
         * Returns one of two fixed colors, chosen by whether isLightColor judges the input light.
         */
        fun calculateContrastingColor(color: Int): Int {
            val isLightColor = isLightColor(color)
            return if (isLightColor) {
                0xFF9E9E9E.toInt()
            } else {
                0xFFEEEEEE.toInt()
            }
        }

        /**
         * This evaluates to 256, so with the default factor of 0.6 the lightness threshold is
         * 153.6.
         */
        private val RGB_TOTAL_COLORS = 0xFF + 0x01

        private val DEFAULT_LIGHTNESS_THRESHOLD = 0.6f

        fun isLightColor(color: Int): Boolean {
            return isLightColor(color, DEFAULT_LIGHTNESS_THRESHOLD)
        }

        /**
         * Compares a weighted channel sum with 256 times factor. With channels 255,255,255 the sum
         * is 255, above 153.6, so the color is light. With channels 255,0,0 it is 0.21 x 255 =
         * 53.55, so the color is dark.
         */
        fun isLightColor(color: Int, factor: Float): Boolean {
            getColor(color)
            val r: Int = color.red
            val g: Int = color.green
            val b: Int = color.blue
            val threshold: Double = 0.21 * r + 0.72 * g + 0.07 * b
            return threshold > RGB_TOTAL_COLORS * factor
        }

        private val OPAQUE_ALPHA = round(255f).toInt()

        private val TRANSPARENT_ALPHA = round(229.5f).toInt()

        private val COLOR_FULLY_WHITE = round(255f).toInt()

        private val COLOR_PARTIALLY_BLACK = round(102f).toInt()

        fun calculateGridColor(color: Int): Int {
            return calculateContrastingColor(color)
        }

        fun pointDistanceC(p0: com.britefen.note.paint.drawable.pen.ControllerPoint, p1: com.britefen.note.paint.drawable.pen.ControllerPoint): Float {
            val dx = p1.x - p0.x
            val dy = p1.y - p0.y
            return hypot(dx.toDouble(), dy.toDouble()).toFloat()
        }

        fun pointDistanceC(p0: PointF, p1: PointF): Float {
            val dx = p1.x - p0.x
            val dy = p1.y - p0.y
            return hypot(dx.toDouble(), dy.toDouble()).toFloat()
        }

        /**
         * Takes the first length characters of randomUUID(); a length of 0 gives "", and a length
         * past the end throws.
         */
        fun getUUID(length: Int): String {
            return randomUUID().substring(0, length)
        }
        /**
         * Creates missing parent directories and returns false if that fails. The content goes
         * through one stream, which is closed in finally. Exceptions from opening or writing are
         * rethrown to the caller.
         */
        @Throws(Exception::class)
        fun writeToFile(path: String, content: String, sync: Boolean = false): Boolean {
            try {
                val file = File(path)
                val parent = File(FileUtils.getParentPath(path))
                if (!parent.exists()) {
                    if (!file.parentFile!!.mkdirs()) {
                        return false
                    }
                }
                val outputStream = file.outputStream()
                outputStream?.run {
                    try {
                        write(content.bytes())
                    } finally {
                        close()
                    }
                }

                return true
            }catch (ioException: Exception){
                throw ioException
            }catch (e: Exception){
                XLog.errorCurrent(e)
            }
            return false
        }
    }
}
