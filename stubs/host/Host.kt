/*
 * Stand-in for the host PC program the app talks to over TCP (see README). It answers a single
 * 0x00 byte with its 16-byte serial number, and takes a model command (0x01, format byte,
 * little-endian int size, payload in the app's transfer encoding): it undoes the encoding, saves
 * the bytes as export-N.stl / .obj / .ply (format 0, 1, 2) or export-N.points (255) in its output
 * folder, and answers 0x01.
 *
 * Run alone: HostKt PORT SERIAL OUTPUT_FOLDER
 */
package stubs.host

import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

class Host(port: Int, private val serial: String, private val outDir: File) : AutoCloseable {
    private val server = ServerSocket(port, 8, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    val saved = mutableListOf<File>()

    init {
        require(serial.toByteArray().size == 16) { "the serial number has 16 characters" }
        outDir.mkdirs()
        thread(isDaemon = true, name = "host") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: java.io.IOException) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        when (input.read()) {
            0x00 -> socket.getOutputStream().write(serial.toByteArray())
            0x01 -> {
                val format = input.readUnsignedByte()
                val size = Integer.reverseBytes(input.readInt())
                val payload = ByteArray(size).also { input.readFully(it) }
                val raw = if (format == 255) decodePointCloud(payload) else decodeModel(payload)
                val ext = when (format) { 0 -> "stl"; 1 -> "obj"; 2 -> "ply"; else -> "points" }
                synchronized(saved) {
                    val file = File(outDir, "export-${saved.size + 1}.$ext")
                    file.writeBytes(raw)
                    saved += file
                    println("host: saved ${file.path} (${raw.size} bytes)")
                }
                socket.getOutputStream().write(0x01)
            }
        }
    }

    override fun close() = server.close()

    companion object {
        /** Undoes MainActivity.transferHeader: pairs of a byte and the reversed-order index. */
        fun decodeHeader(pairs: ByteArray): ByteArray {
            val n = pairs.size / 2
            val header = ByteArray(n)
            for (i in 0 until n) header[pairs[2 * (n - 1 - i) + 1].toInt() and 0xff] = pairs[2 * i]
            return header
        }

        /** Undoes MainActivity.transferPointCloud. */
        fun decodePointCloud(data: ByteArray): ByteArray {
            val key = decodeHeader(data.copyOfRange(0, 80))
            return ByteArray(data.size - 80) { i ->
                val x = (data[i + 80].toInt() xor key[i % 20 + 20].toInt()) and 0xff
                (x - key[i % 20]).toByte()
            }
        }

        /** Undoes MainActivity.transferModelData: the first 40 bytes of the vertex and patch parts. */
        fun decodeModel(data: ByteArray): ByteArray {
            val raw = ByteArray(data.size - 80)
            var from = 0
            var to = 0
            repeat(2) { part ->
                decodeHeader(data.copyOfRange(from, from + 80)).copyInto(raw, to)
                val count = ByteBuffer.wrap(raw, to, 4).order(ByteOrder.LITTLE_ENDIAN).int
                val end = to + 4 + count * if (part == 0) 4 * 6 else 4 * 3
                data.copyInto(raw, to + 40, from + 80, from + 80 + end - to - 40)
                from += 80 + end - to - 40
                to = end
            }
            return raw
        }
    }
}

fun main(args: Array<String>) {
    Host(args[0].toInt(), args[1], File(args[2]))
    println("host: listening on 127.0.0.1:${args[0]}")
    Thread.currentThread().join()
}
