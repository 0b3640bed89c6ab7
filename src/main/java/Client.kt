import java.io.OutputStream
import java.net.Socket
import java.nio.charset.Charset
import java.util.Scanner
import kotlin.concurrent.thread

/**
 * Socket(address, port) connects during construction and throws if that fails, so the message in
 * init is printed only once a connection exists.
 */
class Client(address: String, port: Int) {
    private val connection: Socket = Socket(address, port)
    private var connected: Boolean = true
    private val reader: Scanner
    private val writer: OutputStream

    init {
        println("Connected to server at $address on port $port")
        reader = Scanner(connection.getInputStream())
        writer = connection.getOutputStream()
    }

    fun run() {
        // Incoming lines are printed on their own thread because the loop below blocks while
        // waiting for console input.
        thread { read() }
        while(connected) {
            // The end of the console input ends the session as "exit" does
            val message = readLine() ?: "exit"
            // Any input that contains "exit" anywhere ends the session and is not sent.
            if(message.contains("exit")) {
                connected = false
                // The socket goes first: closing the reader first waits on the read blocked in read()
                connection.close()
                reader.close()
            } else {
                write(message)
            }
        }
    }

    private fun write(message: String) {
        // Each message ends with a newline and is encoded in the platform default charset.
        writer.write((message + "\n").toByteArray(charset = Charset.defaultCharset()))
    }

    private fun read() {
        // A closed connection has no further line, so the loop ends there instead of throwing
        while(connected && reader.hasNextLine()) {
            val line: String = reader.nextLine()
            println(line)
        }
    }
}

fun main(args: Array<String>) = Client(args[0], args[1].toInt()).run()
