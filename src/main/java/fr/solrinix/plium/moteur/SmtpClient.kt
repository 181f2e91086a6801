package fr.solrinix.plium.moteur

import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Une session d'envoi SMTP : accueil, EHLO (et STARTTLS) à l'ouverture. Un code d'erreur
 * (4xx, 5xx) devient [MailError.Server], ou [MailError.Authentication] pendant AUTH.
 */
class SmtpClient(host: String, port: Int, security: TransportSecurity) {
    private val transport = MailTransport.open(host, port, security)
    /** Les lignes de la réponse à EHLO, après la première (les extensions), en majuscules. */
    private var extensions: List<String> = emptyList()

    init {
        try {
            command(null, 220)
            ehlo()
            if (security == TransportSecurity.startTLS) {
                command("STARTTLS", 220)
                transport.startTLS()
                ehlo()
            }
        } catch (e: Exception) {
            transport.close()
            throw e
        }
    }

    private fun ehlo() {
        extensions = command("EHLO localhost", 250).drop(1).map { it.uppercase() }
    }

    /** Code et lignes (sans le code) d'une réponse, lignes de suite comprises. */
    private fun read(): Pair<Int, List<String>> {
        val lines = mutableListOf<String>()
        while (true) {
            val line = transport.readLine().toString(Charsets.UTF_8)
            lines += line.drop(4)
            if (line.length < 4 || line[3] != '-') {
                val code = line.take(3).toIntOrNull() ?: throw MailError.Protocol(line)
                return code to lines
            }
        }
    }

    /** Envoie [line] (rien si null) et exige une réponse de la classe de [expected] (2xx, 3xx). */
    private fun command(
        line: String?,
        expected: Int,
        refused: (String) -> MailError = { MailError.Server(it) },
    ): List<String> {
        if (line != null) transport.write("$line\r\n")
        val (code, lines) = read()
        if (code / 100 != expected / 100) {
            val text = "$code " + lines.joinToString(" ")
            throw if (code >= 400) refused(text) else MailError.Protocol(text)
        }
        return lines
    }

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

    private val authRefused: (String) -> MailError = { MailError.Authentication(it) }

    /** AUTH PLAIN, ou LOGIN si le serveur n'offre que lui. */
    fun authenticate(user: String, password: String) {
        val mechanisms = extensions.firstOrNull { it.startsWith("AUTH ") }?.split(' ')?.drop(1) ?: emptyList()
        if ("LOGIN" in mechanisms && "PLAIN" !in mechanisms) {
            command("AUTH LOGIN", 334, authRefused)
            command(b64(user), 334, authRefused)
            command(b64(password), 235, authRefused)
        } else {
            command("AUTH PLAIN " + b64("\u0000$user\u0000$password"), 235, authRefused)
        }
    }

    fun authenticateXOAuth2(user: String, token: String) {
        transport.write("AUTH XOAUTH2 " + b64("user=$user\u0001auth=Bearer $token\u0001\u0001") + "\r\n")
        var (code, lines) = read()
        // Un refus vient d'abord en 334 (détail en base64) : une ligne vide obtient le code final.
        if (code == 334) {
            transport.write("\r\n")
            read().let { code = it.first; lines = it.second }
        }
        if (code / 100 != 2) throw MailError.Authentication("$code " + lines.joinToString(" "))
    }

    /** MAIL FROM, un RCPT TO par destinataire, puis DATA. */
    fun send(from: String, recipients: List<String>, data: ByteArray) {
        val distinct = recipients.distinct()
        if (distinct.isEmpty()) throw MailError.Server(L("aucun destinataire"))
        command("MAIL FROM:<$from>", 250)
        for (recipient in distinct) command("RCPT TO:<$recipient>", 250)
        command("DATA", 354)
        transport.write(dotStuffed(data))
        command(null, 250)
    }

    /** Le message prêt pour DATA : un point doublé en tête de ligne, puis la ligne `.` finale. */
    private fun dotStuffed(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(data.size + 64)
        var lineStart = true
        for (b in data) {
            if (lineStart && b == '.'.code.toByte()) out.write('.'.code)
            out.write(b.toInt())
            lineStart = b == '\n'.code.toByte()
        }
        if (!lineStart) out.write("\r\n".toByteArray())
        out.write(".\r\n".toByteArray())
        return out.toByteArray()
    }

    /** QUIT puis fermeture ; ne lève jamais. */
    fun quit() {
        try {
            transport.readTimeout = 5.0
            command("QUIT", 221)
        } catch (_: Exception) {
        }
        transport.close()
    }
}
