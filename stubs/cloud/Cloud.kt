/*
 * Stand-in for the cloud calibration and meshing service and for the update server (see README):
 * the real Apache FtpServer on 127.0.0.1, serving one folder to the user "ftpuser" (read and
 * write) and to "anonymous" (read only), with a worker that turns each upload renamed into
 * /share/server into its result in /share/client:
 *  - corner-S-D.zip (the calibration capture) -> calib-S-D.dat, camera parameters: corner
 *    records, calibration images and laser bean sets counted, fx fy cx cy from the first image's
 *    size, and the CRC-32 of the capture;
 *  - scan-S-D.zip (the build data) -> model-S-D.zip, one entry holding the raw model: a vertex for
 *    each scan bean inside the cut (every 4 - fineness), normal +z, and a patch for each run of
 *    three vertices.
 * The JVM that runs the app maps files.example and ftp.vendor.example to 127.0.0.1 (stubs/hosts).
 */
package stubs.cloud

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.apache.ftpserver.ConnectionConfigFactory
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission

class Cloud(val root: File, port: Int = 21, worker: Boolean = true) : AutoCloseable {
    val client = File(root, "share/client").apply { mkdirs() }
    val server = File(root, "share/server").apply { mkdirs() }
    val updates = File(root, "pub/apk/mobilescanpro").apply { mkdirs() }
    private val ftp: FtpServer

    init {
        val factory = FtpServerFactory()
        factory.addListener("default", ListenerFactory().apply {
            this.port = port
            serverAddress = "127.0.0.1"
        }.createListener())
        factory.connectionConfig = ConnectionConfigFactory().apply { isAnonymousLoginEnabled = true }.createConnectionConfig()
        factory.userManager = PropertiesUserManagerFactory().apply {
            passwordEncryptor = ClearTextPasswordEncryptor()
        }.createUserManager().apply {
            save(BaseUser().apply { name = "ftpuser"; password = ""; homeDirectory = root.absolutePath; authorities = listOf(WritePermission()) })
            save(BaseUser().apply { name = "anonymous"; homeDirectory = root.absolutePath })
        }
        if (worker) factory.ftplets = hashMapOf("worker" to object : DefaultFtplet() {
            override fun onRenameEnd(session: FtpSession, request: FtpRequest): FtpletResult? {
                val name = request.argument.substringAfterLast('/')
                if (request.argument.trimEnd('/').substringBeforeLast('/').endsWith("share/server")) work(name)
                return super.onRenameEnd(session, request)
            }
        })
        ftp = factory.createServer().apply { start() }
    }

    override fun close() = ftp.stop()

    /** Writes the result of the upload [name] in /share/server into /share/client. */
    fun work(name: String) {
        val upload = unzip(File(server, name).readBytes())
        when {
            name.startsWith("corner-") ->
                File(client, "calib-" + name.removePrefix("corner-").removeSuffix(".zip") + ".dat").writeBytes(cameraParameters(upload))
            name.startsWith("scan-") ->
                File(client, "model-" + name.removePrefix("scan-")).writeBytes(zip("model.dat", model(upload)))
        }
    }

    companion object {
        private fun le(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        /** The parts of a capture or build upload: each an int size and its bytes. */
        private fun ByteBuffer.part(): ByteBuffer {
            val size = int
            val part = slice().order(ByteOrder.LITTLE_ENDIAN).limit(size) as ByteBuffer
            position(position() + size)
            return part
        }

        fun cameraParameters(capture: ByteArray): ByteArray {
            val data = le(capture)
            data.part()                              // instance id
            val corners = data.part()
            val images = data.part()
            val beams = data.part()
            var imageCount = 0
            var width = 0
            var height = 0
            while (images.remaining() >= 8) {
                val w = images.int
                val h = images.int
                if (imageCount++ == 0) { width = w; height = h }
                images.position(images.position() + w * h)
            }
            var beamSets = 0
            while (beams.remaining() >= 4) { beams.position(beams.position() + 4 + beams.int * 8); beamSets++ }
            val crc = CRC32().apply { update(capture) }.value.toInt()
            return ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(corners.remaining() / 20).putInt(imageCount).putInt(beamSets)
                .putFloat(width.toFloat()).putFloat(width.toFloat()).putFloat(width / 2f).putFloat(height / 2f)
                .putInt(crc).array()
        }

        fun model(build: ByteArray): ByteArray {
            val data = le(build)
            data.part()                              // instance id
            val fineness = data.int
            data.part()                              // camera parameters
            val cut = data.part()
            data.part()                              // texture
            val beans = data.part()
            val bottom = if (cut.remaining() >= 12) cut.int.toFloat() else Float.NEGATIVE_INFINITY
            val top = if (cut.remaining() >= 8) cut.int.toFloat() else Float.POSITIVE_INFINITY
            val vertices = mutableListOf<FloatArray>()
            var index = 0
            while (beans.remaining() >= 16) {
                val laser = beans.int
                val round = beans.int
                val x = beans.float
                val y = beans.float
                if (y in bottom..top && index++ % (4 - fineness).coerceAtLeast(1) == 0)
                    vertices += floatArrayOf(x, y, (laser + 2 * round).toFloat(), 0f, 0f, 1f)
            }
            val patches = (vertices.size - 2).coerceAtLeast(0)
            val raw = ByteBuffer.allocate(8 + vertices.size * 24 + patches * 12).order(ByteOrder.LITTLE_ENDIAN)
            raw.putInt(vertices.size)
            vertices.forEach { v -> v.forEach { raw.putFloat(it) } }
            raw.putInt(patches)
            for (i in 0 until patches) raw.putInt(i).putInt(i + 1).putInt(i + 2)
            return raw.array()
        }

        fun unzip(zipped: ByteArray): ByteArray =
            ZipInputStream(ByteArrayInputStream(zipped)).use { it.nextEntry; it.readBytes() }

        fun zip(entry: String, data: ByteArray): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry(entry)); it.write(data); it.closeEntry() }
        }.toByteArray()
    }
}
