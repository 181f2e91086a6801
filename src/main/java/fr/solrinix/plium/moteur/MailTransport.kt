/*
 * Wraps one mail-server socket, plain or TLS, in a growable read buffer that returns lines ending
 * in LF or CRLF and fixed-size blocks. open() connects and can wrap TLS at once, while startTLS()
 * upgrades an existing session and drops any buffered bytes. Every read goes through fill(), which
 * turns timeouts, closes and I/O errors into MailError.Connection. If abort() closes the socket
 * from another thread, its flag makes the failing read report a timeout. readLine, read and fill
 * share start and end without locking.
 */
package fr.solrinix.plium.moteur

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** Flux socket bufférisé. Une instance = une session ; abort() ferme le
 *  socket depuis un autre thread pour interrompre une lecture bloquée. */
class MailTransport private constructor(
    private var socket: Socket,
    private val host: String,
    private val port: Int,
) {
    /**
     * These are vars because startTLS swaps in the streams of the TLS socket.
     */
    private var input = socket.getInputStream()
    private var output = socket.getOutputStream()
    private var buffer = ByteArray(32 * 1024)
    /**
     * Unread bytes are buffer[start until end], with start <= end <= buffer.size.
     */
    private var start = 0
    private var end = 0
    @Volatile private var aborted = false

    /** Secondes. */
    var readTimeout: Double = 40.0
        set(value) {
            field = value
            // Seconds become milliseconds with a floor of 1, since soTimeout 0 means wait forever;
            // 0.0004 s gives 0 and then 1 ms.
            try { socket.soTimeout = (value * 1000).toInt().coerceAtLeast(1) } catch (_: Exception) {}
        }

    /** Passe la session en TLS ; les octets encore en tampon sont
     *  abandonnés. */
    fun startTLS() {
        start = 0; end = 0
        socket = wrapTLS(socket, host, port)
        input = socket.getInputStream()
        output = socket.getOutputStream()
        // Puts the stored timeout on the new TLS socket in place of the 30 s that wrapTLS set.
        readTimeout = readTimeout
    }

    private fun fill() {
        // When everything has been consumed, rewinding both indices avoids a later compaction
        // copy.
        if (start > 0 && start == end) { start = 0; end = 0 }
        // A full buffer is compacted if bytes were consumed and doubled otherwise; a full 32 KiB
        // buffer with start 0 grows to 64 KiB.
        if (end == buffer.size) {
            if (start > 0) {
                System.arraycopy(buffer, start, buffer, 0, end - start)
                end -= start; start = 0
            } else buffer = buffer.copyOf(buffer.size * 2)
        }
        val read = try {
            input.read(buffer, end, buffer.size - end)
        } catch (_: SocketTimeoutException) {
            throw MailError.Connection(L("délai dépassé"))
        } catch (e: Exception) {
            // abort(): le close concurrent doit se lire délai dépassé.
            if (aborted) throw MailError.Connection(L("délai dépassé"))
            throw MailError.Connection(e.message ?: L("connexion interrompue"))
        }
        // A result of -1 means the peer closed its side.
        if (read < 0) throw MailError.Connection(L("le serveur a fermé la connexion"))
        end += read
    }

    fun readLine(): ByteArray {
        while (true) {
            for (i in start until end) {
                if (buffer[i] == 0x0A.toByte()) {
                    var lineEnd = i
                    // A CR is stripped only when it sits just before the LF, so "AB\r\n" gives
                    // "AB" and a bare LF also ends a line.
                    if (lineEnd > start && buffer[lineEnd - 1] == 0x0D.toByte()) lineEnd--
                    val line = buffer.copyOfRange(start, lineEnd)
                    start = i + 1
                    return line
                }
            }
            // This runs only after a scan finds no LF, so the buffer can grow to about MAX_LINE
            // plus one read.
            if (end - start > MAX_LINE) throw MailError.Protocol("ligne trop longue")
            fill()
        }
    }

    fun read(count: Int): ByteArray {
        // A count of 0 returns an empty array without reading.
        if (count < 0 || count > MAX_BLOCK) throw MailError.Protocol("bloc trop volumineux")
        val out = ByteArray(count)
        var got = 0
        while (got < count) {
            if (start == end) fill()
            // Takes whatever is buffered, up to what is still needed, and refills only when the
            // buffer is empty.
            val n = minOf(count - got, end - start)
            System.arraycopy(buffer, start, out, got, n)
            start += n; got += n
        }
        return out
    }

    fun write(data: ByteArray) {
        try { output.write(data); output.flush() }
        catch (e: Exception) { throw MailError.Connection(e.message ?: L("écriture impossible")) }
    }

    fun write(text: String) = write(text.toByteArray(Charsets.UTF_8))

    fun close() {
        try { socket.close() } catch (_: Exception) {}
    }

    /** Interrompt une lecture bloquée depuis un autre thread. */
    fun abort() {
        // The flag is set before the close so the read that fails already sees it.
        aborted = true
        try { socket.close() } catch (_: Exception) {}
    }

    companion object {
        const val MAX_LINE = 1024 * 1024
        const val MAX_BLOCK = 150_000_000

        /** TLS = chiffré dès l'ouverture, avec vérification du nom servi. */
        fun open(host: String, port: Int, security: TransportSecurity, timeout: Double = 40.0): MailTransport {
            val tcp = Socket()
            try {
                // The connect wait is capped at 20 s (40.0 gives 20000 ms), while reads still use
                // the full timeout.
                tcp.connect(InetSocketAddress(host, port), (timeout * 1000).toInt().coerceAtMost(20_000))
            } catch (e: Exception) {
                runCatching { tcp.close() }
                throw MailError.Connection(LS("%@ ne répond pas", "$host:$port") + " (${e.message ?: e.javaClass.simpleName})")
            }
            tcp.tcpNoDelay = true
            // Any other security value stays plain TCP, which startTLS can upgrade later.
            val socket = if (security == TransportSecurity.tls) wrapTLS(tcp, host, port) else tcp
            return MailTransport(socket, host, port).also { it.readTimeout = timeout }
        }

        private fun wrapTLS(plain: Socket, host: String, port: Int): Socket = try {
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // With autoClose true, closing the TLS socket also closes the TCP socket.
            val tls = factory.createSocket(plain, host, port, true) as SSLSocket
            // SNI + vérification du nom : la chaîne seule ne lie pas le
            // certificat au serveur voulu.
            val parameters = tls.sslParameters
            // "HTTPS" makes the handshake check the certificate against host.
            parameters.endpointIdentificationAlgorithm = "HTTPS"
            parameters.serverNames = listOf(SNIHostName(host))
            tls.sslParameters = parameters
            tls.soTimeout = 30_000
            tls.startHandshake()
            tls
        } catch (e: Exception) {
            // The TCP socket is closed here because no transport will own it.
            runCatching { plain.close() }
            throw MailError.Connection(LS("connexion sécurisée impossible avec %@", host) + " (${e.message ?: ""})")
        }
    }
}
