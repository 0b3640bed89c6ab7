/*
 * Gathers shared helpers: LiveData re-notification, number formatting, version and address checks,
 * keyboard and snackbar helpers, and log decoders for packed 6-byte remote input records. It also
 * covers zip over files and byte arrays, conversion between OBJ text and a binary mesh layout, and
 * FTP transfers through Apache Commons Net. Each FTP function opens its own FTPClient, checks for
 * a positive reply, logs in, switches to binary type and passive mode, and then logs out and
 * disconnects, so no connection outlives a call. downloadBinaryData polls downloadFtpFile, and
 * uploadBinaryData wraps uploadFtpFile with fixed server settings. objToData writes the layout
 * that dataToObj reads, including the skipped header and gap.
 */
package com.evnolin.mobilescanpro.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.google.android.material.snackbar.Snackbar
import com.evnolin.mobilescanpro.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.delay
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply

/**
 * Assigning the held value back to itself makes LiveData dispatch it again, so observers hear
 * about an object changed in place. Because this is setValue, it must run on the main thread.
 */
fun <T> MutableLiveData<T>.notifyObserver() {
    this.value = this.value
}

// utils extensions
fun Byte.int2(b: Byte): Int {
    // Reads this byte as the low byte and [b] as the high byte of an unsigned 16-bit little-endian
    // value. (x + 256) % 256 turns a signed byte into 0..255. For example, this = -1 (0xFF) and b
    // = 1 give 255 + 1 * 256 = 511.
    return (toInt() + 256) % 256 +
            ((b.toInt() + 256) % 256) * 256
}

/**
 * Gives fixed-point text with [digits] decimals in the default locale. For example, 1.5f.format(2)
 * gives "1.50", or "1,50" where the locale uses a decimal comma.
 */
fun Float.format(digits: Int): String = java.lang.String.format("%.${digits}f", this)

fun Double.format(digits: Int): String = java.lang.String.format("%.${digits}", this)

/**
 * Zero-pads to at least [digits] characters and never cuts a number. For example, 7.format(3)
 * gives "007" and 1234.format(3) gives "1234".
 */
fun Int.format(digits: Int): String = java.lang.String.format("%0${digits}d", this)

/**
 * The JVM name is needed because the extension Int.format compiles to the same static signature
 * (int, int) in this file's class.
 */
@JvmName("formatDigits")
fun format(value: Int, digits: Int): String = value.format(digits)

/**
 * Needs exactly three parts. Each part is parsed as an integer, so leading zeros drop ("05"
 * becomes "5") and the parts are joined with '/'. Any other count of parts, or a part that does
 * not parse, gives an empty string.
 */
fun String.toDateShow(): String {
    return try {
        split(*charArrayOf()).let {
            if (it.size == 3) {
                "${it[0].toInt()}/${it[1].toInt()}/${it[2].toInt()}"
            } else {
                ""
            }
        }
    } catch (e: Exception) {
        ""
    }
}

fun getNowDate(): String {
    val dateFormatter = SimpleDateFormat("", Locale.getDefault())
    return dateFormatter.format(Date())
}

/**
 * Compares dotted versions of at least three numeric parts, numerically rather than as text. It is
 * true when this version is equal to or newer than [b], and a missing or non-numeric part throws.
 */
fun String.noLessVersion(b: String): Boolean {
    val a = split(*charArrayOf('.')).map { it.toInt() }
    val bParts = b.split(*charArrayOf('.')).map { it.toInt() }
    // The negated expression is true exactly when this version is older: a lower major, or the
    // same major with a lower minor, or the same major and minor with a lower third part. For
    // example, "1.2.3" against "1.2.10" compares 3 < 10, so the result is false; equal versions
    // give true.
    return !(a[0] <= bParts[0] &&
            (a[0] < bParts[0] ||
                    (a[1] <= bParts[1] && (a[1] < bParts[1] || a[2] < bParts[2]))))
}

// util functions
fun checkIPAddress(address: String): Boolean {
    // True only when the split gives exactly four parts, each parsing to an integer no greater
    // than 255. A part that does not parse throws NumberFormatException instead of giving false.
    address.split(*charArrayOf()).let {
        return if (it.size != 4) {
            false
        } else {
            it[0].toInt() <= 255 &&
                    it[1].toInt() <= 255 &&
                    it[2].toInt() <= 255 &&
                    it[3].toInt() <= 255
        }
    }
}

/**
 * Hides the soft keyboard of [activity]'s window, using the window token of the focused view.
 */
fun hideKeyboard(activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    val view: View = activity.currentFocus ?: View(activity)
    //If no view currently has focus, create a new one, just so we can grab a window token from it

    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Gives null when [context] is null, for example when a fragment is already detached, so callers
 * must handle a missing snackbar. The snackbar is only built, not shown, and its background is set
 * to colorPrimaryDim.
 */
fun createSnackbar(context: Context?, inView: View, text: CharSequence, duration: Int): Snackbar? {
    return if (context != null) {
        Snackbar.make(inView, text, duration).apply {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDim))
        }
    } else null
}

/**
 * Logs [message] as 6-byte records, and trailing bytes that do not fill a record are ignored. A
 * message shorter than 6 bytes makes the range empty, so nothing is logged. Bytes 0-1 hold a
 * signed 16-bit x and bytes 2-3 a signed y, both little-endian. Bytes 4-5 hold a word whose low 10
 * bits are pressure and whose upper 6 bits are the action.
 */
fun logRemoteStrokes(tag: String, message: ByteArray, width: Float, height: Float) {
    for (idx in 0..message.size - 6 step 6) {
        val v0 = (message[idx].toInt() + 256) % 256
        val v1 = (message[idx + 1].toInt() + 256) % 256
        val v2 = (message[idx + 2].toInt() + 256) % 256
        val v3 = (message[idx + 3].toInt() + 256) % 256
        val v4 = (message[idx + 4].toInt() + 256) % 256
        val v5 = (message[idx + 5].toInt() + 256) % 256
        // Dividing the signed short by 32767 gives about -1..1, which is mapped to 0..1 and scaled
        // by width. For example, raw 0 gives 0.5 * width and raw 32767 gives width.
        val x = (v0 + v1 * 256).let {
            var x = it.toShort().toFloat() / Short.MAX_VALUE
            x = (x + 1.0f) * 0.5f
            x * width
        }
        // Dividing by -32767 flips the axis: raw 32767 lands at 0 and raw -32767 lands at height.
        val y = ((v2 + v3 * 256).let {
            val y = it.toShort().toFloat() / -Short.MAX_VALUE
            (y + 1.0f) * 0.5f
        }) * height
        // Pressure is the low 10 bits scaled to 0..1. For example, v4 = 0xFF and v5 = 0x07 give
        // the word 0x07FF, whose low bits 0x3FF = 1023 give 1.0.
        val p = ((v5 * 256 + v4).and(0x03ff)).toFloat().let {
            it / 1023.0f
        }
        // The action is the word shifted right by 10, so 0x07FF gives 1, "Start stroke". Values 7
        // to 63 are possible and log "Unknown".
        Log.d(tag, "[onRemoteStrokes] " + when ((v5 * 256 + v4).shr(10)) {
            0 -> "  Move......"
            1 -> "Start stroke"
            2 -> "  Stroke...."
            3 -> "End stroke  "
            4 -> "Start erase "
            5 -> "  Erase....."
            6 -> "End erase   "
            else -> "Unknown"
        } + ", ${x.format(2)}${y.format(2)}${p.format(4)}" +
                " - [${message[idx]},${message[idx + 1]},${message[idx + 2]},${message[idx + 3]},${message[idx + 4]},${message[idx + 5]}]")
    }
}

/**
 * Logs each 6-byte record as x in bytes 0-2 and y in bytes 3-5, both unsigned 24-bit
 * little-endian. A partial trailing record is ignored.
 */
fun logRemoteMove(tag: String, message: ByteArray) {
    for (idx in 0..message.size - 6 step 6) {
        val v0 = (message[idx].toInt() + 256) % 256
        val v1 = (message[idx + 1].toInt() + 256) % 256
        val v2 = (message[idx + 2].toInt() + 256) % 256
        val v3 = (message[idx + 3].toInt() + 256) % 256
        val v4 = (message[idx + 4].toInt() + 256) % 256
        val v5 = (message[idx + 5].toInt() + 256) % 256
        // Dividing by 2^24 - 1 maps each coordinate to 0..1. For example, FF FF FF gives 1.0 and
        // 00 00 80 gives 8388608 / 16777215, about 0.5.
        val x = (v0 + v1 * 256 + v2 * 65536).toFloat() / (256 * 256 * 256 - 1)
        val y = (v3 + v4 * 256 + v5 * 65536).toFloat() / (256 * 256 * 256 - 1)
        Log.d(
            tag,
            "[onRemoteMove] Move..., x:${x.format(2)}${y.format(2)}"
        )
    }
}

@Throws(IOException::class)
fun loadBinaryFile(fileName: String): ByteArray? {
    // A missing file and an empty file both give null without opening anything, because
    // File.length() is 0 for both. Otherwise readFully fills the whole array in one call, and use
    // closes the stream.
    val fIn = File(fileName)
    val data = ByteArray(fIn.length().toInt())
    if (data.isEmpty()) return null
    DataInputStream(FileInputStream(fIn)).use { stream ->
        stream.readFully(data)
    }
    return data
}

/**
 * The "rw" mode creates a missing file, and writing starts at offset 0. An IOException while
 * opening or writing is logged and gives false, and the file is closed in every case.
 */
@Throws(IOException::class)
fun saveBinaryData(filePath: String, fileName: String, data: ByteArray): Boolean {
    var ret = false
    var raFile: RandomAccessFile? = null
    try {
        raFile = RandomAccessFile("$filePath/$fileName", "rw")
        raFile.write(data)
        // A longer file saved before is cut to the new data
        raFile.setLength(data.size.toLong())
        ret = true
    } catch (ex: IOException) {
        Log.e("saveBinaryData", "save $fileName failed", ex)
    } finally {
        raFile?.close()
    }
    return ret
}

/**
 * Parses OBJ-style text into a binary mesh. The layout is a 128-byte header, the vertex count,
 * positions, normals, a zero gap of 3 bytes per vertex, the facet count, and zero-based triangle
 * indices, all little-endian.
 */
fun objToData(obj: ByteArray): ByteArray {
    var vCount = 0
    var tCount = 0
    var vBuffer: ByteBuffer? = null
    var vnBuffer: ByteBuffer? = null
    var tBuffer: ByteBuffer? = null
    for (line in String(obj, Charsets.US_ASCII).split(*charArrayOf())) {
        if (line.isEmpty()) continue
        line.split(*charArrayOf()).let {
            when (it[0]) {
                "#" -> {
                    // "# Vertices: n" allocates 3 floats per vertex for positions and as many
                    // again for normals, and "# Facets: n" allocates 3 ints per facet. These
                    // headers must come before the data lines, because puts into a still-null
                    // buffer are dropped by the safe calls.
                    when (it[1]) {
                        "Vertices:" -> {
                            vCount = it[2].toInt()
                            vBuffer =
                                ByteBuffer.allocate(vCount * 3 * java.lang.Float.BYTES)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                            vnBuffer =
                                ByteBuffer.allocate(vCount * 3 * java.lang.Float.BYTES)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                        }
                        "Facets:" -> {
                            tCount = it[2].toInt()
                            tBuffer = ByteBuffer.allocate(tCount * 3 * Integer.BYTES)
                                .order(ByteOrder.LITTLE_ENDIAN)
                        }
                    }
                }
                "" -> {
                    vBuffer?.putFloat(it[1].toFloat())?.putFloat(it[2].toFloat())
                        ?.putFloat(it[3].toFloat())
                }
                "" -> {
                    vnBuffer?.putFloat(it[1].toFloat())?.putFloat(it[2].toFloat())
                        ?.putFloat(it[3].toFloat())
                }
                "" -> {
                    // Keeps the part before '/' of each face item and subtracts 1, turning OBJ's
                    // one-based indices into zero-based ones. For example, "3/7/3" is stored as 2.
                    tBuffer?.putInt(it[1].substringBefore('/').toInt() - 1)
                        ?.putInt(it[2].substringBefore('/').toInt() - 1)
                        ?.putInt(it[3].substringBefore('/').toInt() - 1)
                }
            }
        }
    }
    // ByteBuffer.put(ByteBuffer) copies only the remaining bytes, so each buffer is rewound to
    // copy it from its start.
    vBuffer?.rewind()
    vnBuffer?.rewind()
    tBuffer?.rewind()

    // Writes 16 doubles, 1 + 3 * (4 + 1) = 16 * 8 = 128 bytes. Read in order, they form a 4x4
    // identity matrix.
    val headBuffer = ByteBuffer.allocate(128)
    headBuffer.order(ByteOrder.LITTLE_ENDIAN)
        .putDouble(1.0)
    for (idx in 0..2) {
        for (i in 0..3) headBuffer.putDouble(0.0)
        headBuffer.putDouble(1.0)
    }
    headBuffer.rewind()

    // Each vertex takes 27 bytes: 12 for the position, 12 for the normal and 3 for the gap. For
    // example, 2 vertices and 1 facet give 128 + 4 + 12 + 54 + 4 = 202 bytes.
    var ret = ByteArray(128 + 4 + 12 * tCount + 27 * vCount + 4)
    val retBuffer = ByteBuffer.wrap(ret).order(ByteOrder.LITTLE_ENDIAN)
    retBuffer.put(headBuffer)
    retBuffer.putInt(vCount)
    // !! throws NullPointerException when the text lacked either header, since the buffers are
    // then never allocated.
    retBuffer.put(vBuffer!!)
    retBuffer.put(vnBuffer!!)
    // Leaves vCount * 3 zero bytes. dataToObj skips the same span, so both sides keep the same
    // offsets.
    retBuffer.position(retBuffer.position() + vCount * 3)

    retBuffer.putInt(tCount)
    retBuffer.put(tBuffer!!)

    return ret
}

@Throws(IOException::class)
fun dataToObj(data: ByteArray): ByteArray {
    // The wrap starts the position at 128, so the header is skipped unread, and later positions
    // stay absolute within [data]. Normals are written as plain lines after the positions, again
    // vCount of them.
    val buffer = ByteBuffer.wrap(data, 128, data.size - 128)
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    val vCount = buffer.int
    ByteArrayOutputStream().let { output ->
        output.write(("# Vertices: $vCount\n").toByteArray())
        for (idx in 0 until vCount) {
            output.write(
                ("" + "${buffer.float.format(6)} ${buffer.float.format(6)} ${buffer.float.format(
                    6
                )}\n").toByteArray()
            )
        }
        for (idx in 0 until vCount) {
            output.write(
                ("" + "${buffer.float.format(6)} ${buffer.float.format(6)} ${buffer.float.format(
                    6
                )}\n").toByteArray()
            )
        }
        // Skips the zero gap that objToData leaves after the normals.
        buffer.position(buffer.position() + vCount * 3)
        val tCount = buffer.int
        output.write(("# Facets: $tCount\n").toByteArray())
        for (idx in 0 until tCount) {
            val t0 = buffer.int + 1
            val t1 = buffer.int + 1
            val t2 = buffer.int + 1
            // Each corner is written as "n//n", meaning position n, no texture coordinate and
            // normal n. For example, stored 0, 1, 2 becomes "1//1 2//2 3//3".
            output.write(("" + "${t0}//${t0} ${t1}//${t1} ${t2}//${t2}\n").toByteArray())
        }
        return output.toByteArray()
    }
}

@Throws(IOException::class)
fun zip(fileNames: Array<String>, zipFile: String, bufferSize: Int) {
    ZipOutputStream(
        BufferedOutputStream(
            FileOutputStream(
                zipFile
            )
        )
    ).use { out ->
        val buffer = ByteArray(bufferSize)
        // Each file becomes an entry named by its text after the last '/'. Two inputs with the
        // same name in different folders make putNextEntry throw ZipException for a duplicate
        // entry, and putNextEntry closes the previous entry.
        fileNames.forEach { fileName ->
            BufferedInputStream(
                FileInputStream(fileName),
                bufferSize
            ).use { origin ->
                val entryName = fileName.substring(fileName.lastIndexOf("/") + 1)
                val entry = ZipEntry(entryName)
                out.putNextEntry(entry)
                while (true) {
                    val count = origin.read(buffer, 0, bufferSize)
                    if (count == -1) break
                    out.write(buffer, 0, count)
                }
            }
        }
    }
}

@Throws(IOException::class)
fun unzip(tag: String, zipFile: String, location: String, bufferSize: Int) {
    val buffer = ByteArray(bufferSize)
    try {
        // Entry paths are joined to [location] by plain concatenation, so [location] needs a
        // trailing separator; without one, every target falls outside the base and is skipped. Any
        // IOException is logged and stops extraction, and files already written stay in place.
        val file = File(location)
        if (!file.isDirectory) {
            file.mkdirs()
        }

        val basePath = file.canonicalPath
        ZipInputStream(FileInputStream(zipFile)).use { zipIn ->
            var entry: ZipEntry? = zipIn.nextEntry
            while (entry != null) {
                val filePath = location + entry.name
                val targetPath = File(filePath).canonicalPath
                // Compares canonical paths, so an entry such as "../x" that resolves outside the
                // base is skipped. The separator suffix stops a sibling folder such as base + "2"
                // from passing the prefix test.
                if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
                    Log.e(tag, "skip entry outside of $location: ${entry.name}")
                } else if (entry.isDirectory) {
                    File(filePath).let {
                        if (!it.isDirectory) {
                            it.mkdirs()
                        }
                    }
                } else {
                    // An archive may hold a file without an entry for its folder
                    File(filePath).parentFile?.mkdirs()
                    FileOutputStream(filePath, false).use { output ->
                        while (true) {
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // the archive, so this loop copies exactly one file.
                            val count = zipIn.read(buffer, 0, bufferSize)
                            if (count == -1) break
                            output.write(buffer, 0, count)
                        }
                        zipIn.closeEntry()
                    }
                }
                entry = zipIn.nextEntry
            }
        }
    } catch (ex: IOException) {
        Log.e(tag, "", ex)
    }
}

/**
 * Builds an in-memory archive with one entry named [entryName]. The bytes are taken only after use
 * has closed the ZipOutputStream, which writes the central directory, so they form a complete
 * archive.
 */
fun zipData(inputData: ByteArray, entryName: String, bufferSize: Int): ByteArray? {
    val buffer = ByteArray(bufferSize)
    ByteArrayOutputStream().let { compress ->
        ZipOutputStream(compress).use { out ->
            ByteArrayInputStream(inputData).use { origin ->
                val entry = ZipEntry(entryName)
                out.putNextEntry(entry)
                while (true) {
                    val count = origin.read(buffer, 0, bufferSize)
                    if (count == -1) break
                    out.write(buffer, 0, count)
                }
                out.closeEntry()
            }
        }
        return if (compress.size() > 0) {
            compress.toByteArray()
        } else null
    }
}

fun unzipData(tag: String, inputData: ByteArray, bufferSize: Int): ByteArray? {
    val buffer = ByteArray(bufferSize)
    // Only the first entry is read and any others are ignored. null comes back both when the
    // archive has no entry and when reading that entry throws, since the IOException is only
    // logged.
    ZipInputStream(ByteArrayInputStream(inputData)).use { zipIn ->
        val entry: ZipEntry? = zipIn.nextEntry
        if (entry != null) {
            var result: ByteArray? = null
            ByteArrayOutputStream().use { output ->
                try {
                    while (true) {
                        val count = zipIn.read(buffer, 0, bufferSize)
                        if (count == -1) break
                        output.write(buffer, 0, count)
                    }
                    result = output.toByteArray()
                } catch (ex: IOException) {
                    Log.e(tag, "", ex)
                }
            }
            zipIn.closeEntry()
            return result
        }
        return null
    }
}

/* Apache Commons Net */
fun findUpdateVersion(
    tag: String,
    server: String,
    portNumber: Int,
    user: String,
    password: String,
    remotePath: String,
    localPath: String,
    baseName: String,
    curVersion: String
): String? {
    // Gives null when the connection, login or listing fails. Otherwise it gives the version
    // actually in place: [curVersion] when nothing newer is found or the download fails, or the
    // newer version once its file is saved under [localPath].
    val ftpClient = FTPClient()
    var retVal: String? = null
    try {
        ftpClient.connect(server, portNumber)
        if (FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
            Log.d(tag, "Connected. Reply: " + ftpClient.replyString)
            if (ftpClient.login(user, password)) {
                Log.d(tag, "Logged in")
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                ftpClient.enterLocalPassiveMode()
                var newVersion = curVersion
                var newName: String? = null
                for (file in ftpClient.listFiles(remotePath)) {
                    if (file.isFile) {
                        // Names are split at '-'. The first part must equal [baseName] and the
                        // second is compared as a version. Each match raises newVersion, so the
                        // highest version wins: with current 1.0.0 and files at 1.2.0 then 1.1.0,
                        // the result is 1.2.0.
                        val version = file.name.split(*charArrayOf('-'))
                        if (version[0] == baseName &&
                            version[1].noLessVersion(newVersion)
                        ) {
                            newName = file.name
                            newVersion = version[1]
                        }
                    }
                }
                // Until the newer file is downloaded, the current version stands
                retVal = curVersion
                // A file at exactly the current version passes noLessVersion but is not
                // downloaded, because newVersion then equals curVersion.
                if (newName != null && newVersion != curVersion) { // download new version
                    BufferedOutputStream(
                        FileOutputStream(
                            "$localPath/$newName"
                        )
                    ).use { stream ->
                        retVal = if (ftpClient.retrieveFile("$remotePath/$newName", stream)) {
                            newVersion
                        } else {
                            curVersion
                        }
                    }
                } // if (newName != null && newVersion != curVersion)
            } // if (ftpClient.login(user, password))
        }
    } catch (ex: IOException) {
        Log.e(tag, "findUpdateVersion()", ex)
    } finally {
        try {
            ftpClient.logout()
            ftpClient.disconnect()
        } catch (ex: IOException) {
            Log.e(tag, "findUpdateVersion()", ex)
        }
    }
    return retVal
}

fun findFtpFiles(
    tag: String,
    server: String,
    portNumber: Int,
    user: String,
    password: String,
    remotePath: String,
    baseName: String,
    suffix: String
): List<String>? {
    // Keeps names whose parts number three, whose first two parts joined with '-' equal
    // [baseName], and whose text after the last '.' equals [suffix]. The kept parts are joined
    // back with '-'. No match, or a failure, gives null rather than an empty list.
    var result: List<String>? = null
    val ftpClient = FTPClient()
    try {
        ftpClient.connect(server, portNumber)
        if (FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
            Log.d(tag, "Connected. Reply: " + ftpClient.replyString)
            if (ftpClient.login(user, password)) {
                Log.d(tag, "Logged in")
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                ftpClient.enterLocalPassiveMode()
                val names = ftpClient.listFiles(remotePath)?.map { file ->
                    file.name.split(*charArrayOf())
                }?.filter {
                    it.size == 3 && baseName == "${it[0]}-${it[1]}" && it[2].substringAfterLast('.') == suffix
                }?.map {
                    TextUtils.join("-", it)
                }
                if (names != null && names.isNotEmpty()) {
                    result = names
                }
            }
        }
    } catch (ex: IOException) {
        Log.e(tag, "findUpdateVersion()", ex)
    } finally {
        try {
            ftpClient.logout()
            ftpClient.disconnect()
        } catch (ex: IOException) {
            Log.e(tag, "findUpdateVersion()", ex)
        }
    }
    return result
}

fun pullFtpFile(
    tag: String,
    server: String,
    portNumber: Int,
    user: String,
    password: String,
    remotePath: String,
    localPath: String,
    autoRemove: Boolean
): Boolean {
    // Creates the folders before the last '/' of [localPath] and then streams the remote file into
    // it. With [autoRemove], the remote file is deleted only after a successful retrieve; the
    // result of that delete is not checked, so true means the retrieve succeeded.
    var result = false
    val ftpClient = FTPClient()
    try {
        ftpClient.connect(server, portNumber)
        if (FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
            Log.d(tag, "Connected. Reply: " + ftpClient.replyString)
            if (ftpClient.login(user, password)) {
                Log.d(tag, "Logged in")
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                ftpClient.enterLocalPassiveMode()

                File(localPath.substringBeforeLast('/')).let {
                    if (!it.exists()) {
                        it.mkdirs()
                    }
                }
                BufferedOutputStream(
                    FileOutputStream(
                        localPath
                    )
                ).use { stream ->
                    if (ftpClient.retrieveFile(remotePath, stream)) {
                        result = true
                        if (autoRemove) {
                            ftpClient.deleteFile(remotePath)
                        }
                    }
                }
            } // if (ftpClient.login(user, password))
        }
    } catch (ex: IOException) {
        Log.e(tag, "downloadFtpFile()", ex)
    } finally {
        try {
            ftpClient.logout()
            ftpClient.disconnect()
        } catch (ex: IOException) {
            Log.e(tag, "downloadFtpFile()", ex)
        }
    }
    return result
}

fun downloadFtpFile(
    tag: String,
    server: String,
    portNumber: Int,
    user: String,
    password: String,
    remotePath: String,
    fileName: String,
    autoRemove: Boolean
): ByteArray? {
    // Holds the whole file in memory. Entering [remotePath] must succeed before the retrieve by
    // full path is tried. With [autoRemove], the remote copy is deleted after a successful
    // retrieve.
    var result: ByteArray? = null
    val ftpClient = FTPClient()
    try {
        ftpClient.connect(server, portNumber)
        if (FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
            Log.d(tag, "Connected. Reply: " + ftpClient.replyString)
            if (ftpClient.login(user, password)) {
                Log.d(tag, "Logged in")
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                ftpClient.enterLocalPassiveMode()
                if (ftpClient.changeWorkingDirectory(remotePath)) {
                    ByteArrayOutputStream().let { stream ->
                        if (ftpClient.retrieveFile(
                                "$remotePath/$fileName",
                                stream
                            )
                        ) {
                            result = stream.toByteArray()
                            if (autoRemove) {
                                ftpClient.deleteFile("$remotePath/$fileName")
                            }
                        }
                    }
                } // if (ftpClient.changeWorkingDirectory(remotePath))
            } // if (ftpClient.login(user, password))
        }
    } catch (ex: IOException) {
        Log.e(tag, "downloadFtpFile()", ex)
    } finally {
        try {
            ftpClient.logout()
            ftpClient.disconnect()
        } catch (ex: IOException) {
            Log.e(tag, "downloadFtpFile()", ex)
        }
    }
    return result
}

fun uploadFtpFile(
    tag: String,
    server: String,
    portNumber: Int,
    user: String,
    password: String,
    data: ByteArray,
    serverPath: String,
    clientPath: String,
    fileName: String
): Boolean {
    // Stores the data in [clientPath] and only then renames it into [serverPath], so the file
    // shows up there only after the store has succeeded. The result is true only when both the
    // store and the rename succeed.
    var result = false
    val ftpClient = FTPClient()
    try {
        ftpClient.connect(server, portNumber)
        if (FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
            Log.d(tag, "Connected. Reply: " + ftpClient.replyString)
            if (ftpClient.login(user, password)) {
                Log.d(tag, "Logged in")
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                ftpClient.enterLocalPassiveMode()
                if (ftpClient.changeWorkingDirectory(
                        clientPath
                    )
                ) {
                    ByteArrayInputStream(data).let {
                        result = ftpClient.storeFile("$clientPath/$fileName", it)
                        if (result) {
                            result =
                                ftpClient.rename("$clientPath/$fileName", "$serverPath/$fileName")
                        }
                    }
                } // if (ftpClient.changeWorkingDirectory(clientPath))
            } // if (ftpClient.login(user, password))
        }
    } catch (ex: IOException) {
        Log.e(tag, "uploadFtpFile()", ex)
    } finally {
        try {
            ftpClient.logout()
            ftpClient.disconnect()
        } catch (ex: IOException) {
            Log.e(tag, "uploadFtpFile()", ex)
        }
    }
    return result
}

fun uploadBinaryData(data: ByteArray, fileName: String, tag: String): Boolean {
    // Stages [fileName] in the client folder of the fixed server and moves it into the server
    // folder through uploadFtpFile.
    return uploadFtpFile(
        tag, "files.example", 21, "ftpuser", "",
        data, "/share/server", "/share/client", fileName
    )
}

suspend fun downloadBinaryData(
    numOfPeeks: Int,
    timeOfWait: Long,
    fileName: String,
    tag: String,
    callback: () -> Unit
): ByteArray? {
    var retVal: ByteArray? = null
    // Waits [timeOfWait] ms before every try, the first one included, and runs [callback] after
    // every try, including the one that finds the file. A found file is removed from the server.
    // For example, 3 peeks of 1000 ms give up after about 3 s plus transfer time and return null.
    for (i in 0 until numOfPeeks) {
        delay(timeOfWait)
        retVal = downloadFtpFile(
            tag,
            "files.example", 21, "ftpuser", "", "/share/client", fileName, true
        )
        callback()
        if (retVal != null) break
    }
    return retVal
}

/*
 * 0: pass, 1: remote file removed, negative: failed code
 */
@Throws(IOException::class)
fun checkFtpFile(
    tag: String,
    server: String,
    portNumber: Int,
    user: String,
    password: String,
    srcFile: String,
    remotePath: String
): Int {
    // -1 stays when connecting or logging in fails. The local parent folder is made to exist as a
    // folder, replacing a plain file of that name, and [remotePath] is created when it cannot be
    // entered.
    var result = -1
    val ftpClient = FTPClient()
    try {
        ftpClient.connect(server, portNumber)
        if (FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
            Log.d(tag, "Connected. Reply: " + ftpClient.replyString)
            if (ftpClient.login(user, password)) {
                Log.d(tag, "Logged in")
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                ftpClient.enterLocalPassiveMode()
                File(srcFile.substringBeforeLast('/')).let {
                    if (!it.exists() || it.isFile) {
                        if (it.isFile) {
                            it.delete()
                        }
                        it.mkdirs()
                    }
                }
                if (!ftpClient.changeWorkingDirectory(remotePath)) {
                    ftpClient.mkd(remotePath)
                }

                File(srcFile).let {
                    // When [srcFile] exists, its length is compared with the remote listing: a
                    // match gives 0, a different or missing remote file gives -4, and an
                    // unreachable remote folder gives -3. When [srcFile] is absent, the remote
                    // copy is deleted, giving 1 if that succeeds and -2 if it does not.
                    result = if (it.exists() && it.isFile) {
                        if (ftpClient.changeWorkingDirectory(remotePath)) {
                            // The listing is keyed by name, so a missing remote file yields null,
                            // which never equals the local Long length and so gives -4.
                            when (ftpClient.listFiles().associate { file ->
                                Pair(file.name, file.size)
                            }[it.name]) {
                                it.length() -> 0
                                else -> -4
                            }
                        } else -3
                    } else {
                        when (ftpClient.deleteFile("$remotePath/${it.name}")) {
                            true -> 1
                            false -> -2
                        }
                    }
                }
            }
        }
    } catch (ex: Throwable) {
        // Any Throwable, not only IOException, closes the connection and is then rethrown. The
        // block after this one does the same cleanup on the normal path.
        try {
            ftpClient.logout()
            ftpClient.disconnect()
        } catch (ex: IOException) {
            Log.e(tag, "checkFtpFile()", ex)
        }
        throw ex
    }
    try {
        ftpClient.logout()
        ftpClient.disconnect()
    } catch (ex: IOException) {
        Log.e(tag, "checkFtpFile()", ex)
    }
    return result
}

object Utils {
    /** Names of the turntable's GATT service and characteristic, by UUID. */
    val attributes = hashMapOf(
        "0000ffe0-0000-1000-8000-00805f9b34fb" to "SK Service",
        "0000ffe1-0000-1000-8000-00805f9b34fb" to "SK_KEYPRESSED",
    )

    /**
     * Gives two upper-case hex digits per byte with no separator, and Formatter treats a negative
     * byte as unsigned. For example, [0x0A, -1] gives "0AFF", and null gives an empty result.
     */
    fun bytesToHex(bytes: ByteArray?): String =
        bytes?.joinToString("") { String.format("%02X", it) } ?: ""
}
