import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientTest {
    @Test
    fun sendsTypedLinesPrintsRepliesAndStopsOnExit() {
        val server = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        val received = LinkedBlockingQueue<String>()
        thread {
            server.accept().use { socket ->
                val out = socket.getOutputStream()
                socket.getInputStream().bufferedReader().forEachLine {
                    received += it
                    out.write("echo $it\n".toByteArray()); out.flush()
                }
            }
        }
        val typed = PipedOutputStream()
        val console = ByteArrayOutputStream()
        val (oldIn, oldOut) = System.`in` to System.out
        System.setIn(PipedInputStream(typed))
        System.setOut(PrintStream(console, true))
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        val uncaught = LinkedBlockingQueue<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val client = Client("127.0.0.1", server.localPort)
            val run = thread { client.run() }
            typed.write("hello\n".toByteArray()); typed.flush()
            assertEquals("hello", received.poll(10, TimeUnit.SECONDS))
            val deadline = System.currentTimeMillis() + 10_000
            while (!console.toString().contains("echo hello") && System.currentTimeMillis() < deadline) Thread.sleep(20)
            typed.write("bye, exit now\n".toByteArray()); typed.flush()
            run.join(10_000)
            assertFalse(run.isAlive)
            assertEquals(null, uncaught.poll(1, TimeUnit.SECONDS))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(oldHandler)
            System.setIn(oldIn)
            System.setOut(oldOut)
            server.close()
        }
        assertTrue(console.toString().contains("Connected to server at 127.0.0.1"))
        assertTrue(console.toString().contains("echo hello"))
        assertEquals(null, received.poll(1, TimeUnit.SECONDS))
    }
}
