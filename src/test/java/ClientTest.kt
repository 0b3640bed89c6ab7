/*
 * Checks Client, a line-based console client, against a one-connection ServerSocket on loopback.
 * Lines written to typed arrive on the client's System.in, and whatever it prints collects in
 * console. Each test first starts a server thread that records lines into received, then calls
 * session. That swaps the standard streams, runs the client on its own thread and fails on any
 * uncaught thread exception. The assertions check what reached the server and the console, and
 * that the client thread ends.
 */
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
    /**
     * Port 0 picks a free port and backlog 1 fits the single client. JUnit builds a new instance
     * for each test, so each test has its own server, which session closes.
     */
    private val server = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
    private val received = LinkedBlockingQueue<String>()
    private val typed = PipedOutputStream()
    private val console = ByteArrayOutputStream()

    /** Runs the client on the console [typed] into and prints to, and fails if a client thread ended with an exception. */
    private fun session(block: (run: Thread) -> Unit) {
        // Saved first so that finally can restore them even when block or an assertion throws.
        val (oldIn, oldOut) = System.`in` to System.out
        System.setIn(PipedInputStream(typed))
        System.setOut(PrintStream(console, true))
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        val uncaught = LinkedBlockingQueue<Throwable>()
        // As the default handler, this collects exceptions from the client thread and from the
        // server thread while the session runs.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val client = Client("127.0.0.1", server.localPort)
            block(thread { client.run() })
            // Waits up to a second for a late exception after block has let the client end.
            assertEquals(null, uncaught.poll(1, TimeUnit.SECONDS))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(oldHandler)
            System.setIn(oldIn)
            System.setOut(oldOut)
            server.close()
        }
    }

    /**
     * Polls every 20 ms for up to 10 s and returns silently on timeout, which leaves the failure
     * to the assertions that follow.
     */
    private fun awaitConsole(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!console.toString().contains(text) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun sendsTypedLinesPrintsRepliesAndStopsOnExit() {
        thread {
            server.accept().use { socket ->
                val out = socket.getOutputStream()
                socket.getInputStream().bufferedReader().forEachLine {
                    received += it
                    out.write("echo $it\n".toByteArray()); out.flush()
                }
            }
        }
        session { run ->
            typed.write("hello\n".toByteArray()); typed.flush()
            assertEquals("hello", received.poll(10, TimeUnit.SECONDS))
            awaitConsole("echo hello")
            // A line holding exit ends the client, and the null poll at the end of the test shows
            // this line is never forwarded to the server.
            typed.write("bye, exit now\n".toByteArray()); typed.flush()
            run.join(10_000)
            assertFalse(run.isAlive)
        }
        assertTrue(console.toString().contains("Connected to server at 127.0.0.1"))
        assertTrue(console.toString().contains("echo hello"))
        assertEquals(null, received.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun aServerThatStopsSendingAndTheEndOfInputEndTheClient() {
        thread {
            server.accept().use { socket ->
                socket.getOutputStream().write("bye\n".toByteArray())
                // Ends the server's output after "bye" while the socket still reads, so "hello"
                // typed later still arrives.
                socket.shutdownOutput()
                socket.getInputStream().bufferedReader().forEachLine { received += it }
                // Added only once the client closes its side, which ends forEachLine.
                received += "<end>"
            }
        }
        session { run ->
            awaitConsole("bye")
            typed.write("hello\n".toByteArray()); typed.flush()
            // Closing the pipe gives the client end of input.
            typed.close()
            run.join(10_000)
            assertFalse(run.isAlive)
        }
        assertEquals(listOf("hello", "<end>"), listOf(received.poll(10, TimeUnit.SECONDS), received.poll(10, TimeUnit.SECONDS)))
        assertEquals(null, received.poll(1, TimeUnit.SECONDS))
    }
}
