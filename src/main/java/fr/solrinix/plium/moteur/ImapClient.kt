/*
 * Runs one IMAP session over a MailTransport. The constructor reads the greeting, switches to TLS
 * when STARTTLS is asked for and loads capabilities, and then login or authenticateXOAuth2 signs
 * in before the folder and message commands are used. Every command goes through run: it takes a
 * new tag from counter, writes the text and any byte literals, collects the untagged responses and
 * checks the tagged status. The tokens of each ImapResponse feed the LIST, STATUS and FETCH
 * parsers. capabilities decides between MOVE and COPY plus EXPUNGE, and between UID EXPUNGE and
 * plain EXPUNGE. idle shares the tag counter but has its own read loop, driven through an
 * IdleState together with a timer task and an optional interrupter.
 */
package fr.solrinix.plium.moteur

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

/**
 * Une connexion IMAP : une commande à la fois, sur le fil de [MailTransport].
 * Un refus du serveur (NO) devient [MailError.Server], ou [MailError.Authentication] à
 * l'identification ; une réponse BAD devient [MailError.Protocol].
 */
class ImapClient(host: String, port: Int, security: TransportSecurity) {
    private val transport = MailTransport.open(host, port, security)
    /**
     * Tags come from this counter, which run and idle increment before each use, so the first
     * command is A1 and no tag repeats on one connection, even when a command fails.
     */
    private var counter = 0

    /** Les capacités annoncées (en majuscules), relues après l'identification. */
    var capabilities: Set<String> = emptySet()
        private set

    /** Le dossier ouvert par le dernier SELECT réussi. */
    var selected: String? = null
        private set

    init {
        // Any failure during the greeting, STARTTLS or CAPABILITY closes the transport before the
        // exception is rethrown, so a failed construction leaves no connection open.
        try {
            val greeting = readResponse().firstLine
            // Only an OK or PREAUTH greeting is accepted, in any letter case; "* BYE busy" becomes
            // a Connection error carrying "BYE busy".
            if (!greeting.startsWith("* OK", true) && !greeting.startsWith("* PREAUTH", true)) {
                throw MailError.Connection(greeting.removePrefix("* "))
            }
            // The server must answer STARTTLS with OK before the transport switches, and
            // capabilities are read only after TLS is up, because IMAP discards what was announced
            // before encryption.
            if (security == TransportSecurity.startTLS) {
                command("STARTTLS")
                transport.startTLS()
            }
            readCapabilities()
        } catch (e: Exception) {
            transport.close()
            throw e
        }
    }

    // ---- Le fil ----

    /** Une réponse entière : une ligne, prolongée après chaque littéral `{n}`. */
    private fun readResponse(): ImapResponse {
        // Each segment is the text of a line up to its literal marker, paired with that literal's
        // bytes. The last line has no marker and is paired with null.
        val segments = mutableListOf<Pair<String, ByteArray?>>()
        while (true) {
            val raw = transport.readLine()
            // When utf8Strict yields null, the line is read with latin1String instead.
            val text = utf8Strict(raw) ?: latin1String(raw)
            // LITERAL matches only at the end of a line. For "* 3 FETCH (BODY[] {342}", 342 bytes
            // are read and then another line, which continues the same response.
            val literal = LITERAL.find(text)
            if (literal == null) {
                segments += text to null
                return ImapResponse(segments)
            }
            // A size too large for an Int fails toIntOrNull and becomes a Protocol error before
            // anything is read.
            val size = literal.groupValues[1].toIntOrNull() ?: throw MailError.Protocol("bloc trop volumineux")
            segments += text.substring(0, literal.range.first) to transport.read(size)
        }
    }

    /** Vérifie la réponse étiquetée d'une commande. */
    private fun checkTagged(line: String, tag: String, refused: (String) -> MailError) {
        // For "A7 NO [AUTHENTICATIONFAILED] Bad", the status is NO and the text is "Bad" once the
        // bracketed code is stripped. If stripping leaves nothing, the whole rest of the line is
        // used instead.
        val rest = line.substring(tag.length).trim()
        val status = rest.substringBefore(' ').uppercase()
        val text = rest.substringAfter(' ', "").replace(RESPONSE_CODE, "").ifEmpty { rest }
        // Anything other than OK or NO, BAD included, is a Protocol error. NO goes through
        // refused, so each caller chooses the error kind.
        when (status) {
            "OK" -> return
            "NO" -> throw refused(text)
            else -> throw MailError.Protocol(text)
        }
    }

    /**
     * Envoie une commande faite de textes et de littéraux ([ByteArray], envoyés après
     * l'invitation « + » du serveur) et rend ses réponses non étiquetées. [onContinue] répond
     * aux invitations qui suivent la commande entière (ligne vide sans lui).
     */
    private fun run(
        parts: List<Any>,
        refused: (String) -> MailError = { MailError.Server(it) },
        onContinue: ((String) -> String)? = null,
    ): List<ImapResponse> {
        val tag = "A" + (++counter)
        val untagged = mutableListOf<ImapResponse>()
        // Text parts build up in line. At each ByteArray, the pending text plus a {size} marker is
        // written, and the bytes go out only after the server's "+" continuation.
        val line = StringBuilder(tag).append(' ')
        for (part in parts) {
            if (part !is ByteArray) { line.append(part); continue }
            line.append('{').append(part.size).append("}\r\n")
            transport.write(line.toString())
            line.setLength(0)
            while (true) {
                val response = readResponse()
                val first = response.firstLine
                // A tagged reply before the continuation means the command ended without its
                // literal. checkTagged throws on NO or BAD, and even an OK is thrown as a Protocol
                // error.
                if (first.startsWith("+")) break
                if (first.startsWith("$tag ")) {
                    checkTagged(first, tag, refused)
                    throw MailError.Protocol(first)
                }
                untagged += response
            }
            // Untagged responses that arrive while waiting for "+" are kept with the command's
            // other results.
            transport.write(part)
        }
        // Whatever follows the last literal, possibly nothing, ends the command line. For example,
        // APPEND sends "A3 APPEND "INBOX" () {120}", then 120 bytes, then a bare CRLF.
        transport.write(line.append("\r\n").toString())
        while (true) {
            val response = readResponse()
            val first = response.firstLine
            when {
                // A continuation that arrives after the full command is answered with the string
                // from onContinue, or with an empty line when no handler is given.
                first.startsWith("+") -> transport.write((onContinue?.invoke(first.drop(1).trim()) ?: "") + "\r\n")
                first.startsWith("$tag ") -> { checkTagged(first, tag, refused); return untagged }
                else -> untagged += response
            }
        }
    }

    private fun command(vararg parts: Any): List<ImapResponse> = run(parts.toList())

    private fun readCapabilities() {
        // substring(13) drops "* CAPABILITY ". "* CAPABILITY IMAP4rev1 idle MOVE" gives
        // {IMAP4REV1, IDLE, MOVE}, which replaces the previous set entirely.
        capabilities = command("CAPABILITY").map { it.firstLine }
            .filter { it.startsWith("* CAPABILITY ", true) }
            .flatMap { it.substring(13).trim().split(' ') }
            .map { it.uppercase() }.toSet()
    }

    // ---- Identification et session ----

    fun login(user: String, password: String) {
        // A user or password that is not printable ASCII is sent as a UTF-8 literal through
        // astring. Capabilities are read again because servers commonly announce more once signed
        // in.
        run(listOf("LOGIN ", astring(user), " ", astring(password)), refused = { MailError.Authentication(it) })
        readCapabilities()
    }

    fun authenticateXOAuth2(user: String, token: String) {
        val initial = Base64.getEncoder()
            .encodeToString("user=$user\u0001auth=Bearer $token\u0001\u0001".toByteArray())
        // Sans SASL-IR, la réponse initiale part à la première invitation ; une invitation
        // après elle porte le refus du serveur, auquel on répond par une ligne vide.
        var sent = "SASL-IR" in capabilities
        // The lambda captures sent and changes it between calls, so across the whole exchange it
        // hands out initial once at most, when SASL-IR is absent.
        run(
            listOf("AUTHENTICATE XOAUTH2" + if (sent) " $initial" else ""),
            refused = { MailError.Authentication(it) },
        ) { if (sent) "" else { sent = true; initial } }
        readCapabilities()
    }

    fun noop() {
        command("NOOP")
    }

    /** Un NOOP qui doit aboutir en [timeout] secondes. */
    fun ping(timeout: Double) {
        // The previous timeout is restored in finally, even when the NOOP times out or fails.
        val saved = transport.readTimeout
        transport.readTimeout = timeout
        try { noop() } finally { transport.readTimeout = saved }
    }

    /** Termine la session par LOGOUT, puis ferme. */
    fun close() {
        try {
            // A five-second timeout bounds the wait for the LOGOUT reply. Any failure is ignored,
            // so the transport is always closed afterwards.
            transport.readTimeout = 5.0
            command("LOGOUT")
        } catch (_: Exception) {
        }
        transport.close()
    }

    /** Ferme sans LOGOUT. */
    fun drop() = transport.close()

    // ---- Dossiers ----

    fun list(): List<ImapFolder> = command("LIST \"\" \"*\"").mapNotNull { response ->
        val t = response.tokens
        // An untagged LIST line tokenizes as *, LIST, (, attributes, ), delimiter, path. Shorter
        // or differently shaped responses are dropped.
        if (t.size < 4 || !t[1].text.equals("LIST", true) || t[2] != ImapToken.Open) return@mapNotNull null
        val close = t.indexOf(ImapToken.Close)
        if (close < 0) return@mapNotNull null
        val path = t.getOrNull(close + 2)?.text ?: return@mapNotNull null
        // path keeps the server's encoded form for later commands, while name is decoded for
        // display.
        ImapFolder(
            path = path,
            name = decodeModifiedUTF7(path),
            delimiter = t.getOrNull(close + 1)?.text ?: "",
            attributes = t.subList(3, close).mapNotNull { it.text },
        )
    }

    fun select(path: String): ImapMailboxStatus {
        // selected is cleared first, so a failed SELECT leaves no folder recorded; it is set again
        // only after the tagged OK.
        selected = null
        val status = ImapMailboxStatus()
        // Every untagged line is checked against all three patterns. Values the server leaves out
        // keep the defaults of ImapMailboxStatus.
        for (response in command("SELECT ", astring(path))) {
            val line = response.firstLine
            EXISTS.find(line)?.let { status.exists = it.groupValues[1].toInt() }
            UIDVALIDITY.find(line)?.let { status.uidValidity = it.groupValues[1].toLong() }
            UIDNEXT.find(line)?.let { status.uidNext = it.groupValues[1].toLong() }
        }
        selected = path
        return status
    }

    /** (nombre de messages, non lus) d'un dossier. */
    fun status(path: String): Pair<Int, Int> {
        // The first untagged STATUS reply is used, and the command fails when there is none.
        val tokens = command("STATUS ", astring(path), " (MESSAGES UNSEEN)").map { it.tokens }
            .firstOrNull { it.getOrNull(1)?.text.equals("STATUS", true) }
            ?: throw MailError.Protocol("STATUS")
        // The items after the last open parenthesis pair up as a name and a number: "(MESSAGES 42
        // UNSEEN 3)" gives 42 to 3, and a missing or non-numeric value counts as 0.
        val items = tokens.subList(tokens.lastIndexOf(ImapToken.Open) + 1, tokens.size).mapNotNull { it.text }
        val values = items.chunked(2).associate { it[0].uppercase() to (it.getOrNull(1)?.toIntOrNull() ?: 0) }
        return (values["MESSAGES"] ?: 0) to (values["UNSEEN"] ?: 0)
    }

    fun create(path: String) {
        command("CREATE ", astring(path))
    }

    fun rename(from: String, to: String) {
        command("RENAME ", astring(from), " ", astring(to))
    }

    fun delete(path: String) {
        command("DELETE ", astring(path))
    }

    // ---- Messages ----

    /** UID et drapeaux des messages de la plage de numéros [range]. */
    fun fetchFlags(range: String): List<ImapFetched> = fetched(command("FETCH $range (UID FLAGS)"))

    /** Le début de chaque message (en-têtes et premiers octets du corps), de quoi faire un aperçu. */
    fun fetchPreviews(uids: List<Long>): List<ImapFetched> =
        uidFetch(uids, "UID FLAGS INTERNALDATE RFC822.SIZE BODY.PEEK[]<0.$PREVIEW_BYTES>")

    fun fetchHeaders(uids: List<Long>): List<ImapFetched> =
        uidFetch(uids, "UID FLAGS INTERNALDATE RFC822.SIZE BODY.PEEK[HEADER]")

    fun fetchStart(uid: Long, bytes: Int): ByteArray = body(uid, "BODY.PEEK[]<0.$bytes>")

    fun fetchFull(uid: Long): ByteArray = body(uid, "BODY.PEEK[]")

    /**
     * Only the response whose UID matches is used. If the message no longer exists, nothing
     * matches and a Server error is thrown.
     */
    private fun body(uid: Long, item: String): ByteArray =
        uidFetch(listOf(uid), "UID $item").firstOrNull { it.uid == uid }?.body
            ?: throw MailError.Server(L("message introuvable"))

    /**
     * An empty UID list sends no command and returns an empty list.
     */
    private fun uidFetch(uids: List<Long>, items: String): List<ImapFetched> =
        if (uids.isEmpty()) emptyList() else fetched(command("UID FETCH ${uidSet(uids)} ($items)"))

    /** Les réponses FETCH portant un UID (les annonces spontanées sans UID sont laissées). */
    private fun fetched(responses: List<ImapResponse>): List<ImapFetched> = responses.mapNotNull { response ->
        val t = response.tokens
        // A FETCH response tokenizes as *, number, FETCH, (, followed by key and value pairs. i
        // steps through the pairs, and skip moves past values that are parenthesized lists.
        if (t.size < 4 || !t[2].text.equals("FETCH", true) || t[3] != ImapToken.Open) return@mapNotNull null
        val item = ImapFetched()
        var i = 4
        while (i < t.size && t[i] != ImapToken.Close) {
            val key = (t[i].text ?: "").uppercase()
            val value = t.getOrNull(++i)
            val end = skip(t, i)
            when {
                key == "UID" -> item.uid = value?.text?.toLongOrNull() ?: 0
                // The value's Open sits at i and its Close at end - 1, so the flags lie strictly
                // between them. An empty "()" gives an empty list.
                key == "FLAGS" -> item.flags = t.subList(i + 1, maxOf(i + 1, end - 1)).mapNotNull { it.text }
                key == "INTERNALDATE" -> item.internalDate = value?.text?.let(::parseDate)
                key == "RFC822.SIZE" -> item.size = value?.text?.toIntOrNull() ?: 0
                // Any BODY[...] key takes the literal bytes attached to its value token, whichever
                // section was requested.
                key.startsWith("BODY[") -> item.body = value?.data
            }
            i = end
        }
        // Responses without a positive UID are dropped.
        item.takeIf { it.uid > 0 }
    }

    /** L'indice qui suit la valeur commençant en [i] (une liste entre parenthèses d'un bloc). */
    private fun skip(t: List<ImapToken>, i: Int): Int {
        // A value that is not a list spans one token. A list runs to its matching Close, counting
        // nested Opens: for "( a ( b ) )" starting at the first "(", the result is the index after
        // the last ")". An unclosed list runs to the end.
        if (t.getOrNull(i) != ImapToken.Open) return i + 1
        var depth = 0
        var j = i
        while (j < t.size) {
            if (t[j] == ImapToken.Open) depth++
            if (t[j] == ImapToken.Close && --depth == 0) return j + 1
            j++
        }
        return j
    }

    fun uidSearch(criteria: String): List<Long> = searched(command("UID SEARCH $criteria"))

    /**
     * charset adds CHARSET UTF-8 exactly when the value is not plain, which is also when astring
     * sends it as a UTF-8 literal.
     */
    fun searchHeader(name: String, value: String): List<Long> =
        searched(command("UID SEARCH ", charset(value), "HEADER ", astring(name), " ", astring(value)))

    fun searchText(text: String): List<Long> =
        searched(command("UID SEARCH ", charset(text), "TEXT ", astring(text)))

    /** La recherche native de Gmail (extension X-GM-EXT-1). */
    fun searchGmailRaw(text: String): List<Long> =
        searched(command("UID SEARCH ", charset(text), "X-GM-RAW ", astring(text)))

    private fun charset(text: String) = if (MessageComposer.isPlain(text)) "" else "CHARSET UTF-8 "

    /**
     * substring(8) drops "* SEARCH". Words that are not numbers are skipped.
     */
    private fun searched(responses: List<ImapResponse>): List<Long> = responses.map { it.firstLine }
        .filter { it.startsWith("* SEARCH", true) }
        .flatMap { line -> line.substring(8).trim().split(' ').mapNotNull { it.toLongOrNull() } }

    fun store(uids: List<Long>, flags: List<String>, on: Boolean) {
        // Nothing is sent when either list is empty. .SILENT asks the server not to echo the new
        // flags in untagged FETCH responses.
        if (uids.isEmpty() || flags.isEmpty()) return
        command("UID STORE ${uidSet(uids)} ${if (on) "+" else "-"}FLAGS.SILENT (${flags.joinToString(" ")})")
    }

    fun storeAll(flags: List<String>, on: Boolean) {
        // Uses sequence numbers on the selected folder, so 1:* covers every message in it.
        command("STORE 1:* ${if (on) "+" else "-"}FLAGS.SILENT (${flags.joinToString(" ")})")
    }

    /** Déplace des messages ; sans MOVE : COPY, puis \Deleted et EXPUNGE. */
    fun move(uids: List<Long>, destination: String) {
        if (uids.isEmpty()) return
        if ("MOVE" in capabilities) {
            command("UID MOVE ${uidSet(uids)} ", astring(destination))
        } else {
            // If COPY fails, it throws before any message is marked \Deleted, so the originals are
            // left untouched.
            command("UID COPY ${uidSet(uids)} ", astring(destination))
            expunge(uids)
        }
    }

    /** Déplace tous les messages du dossier ouvert. */
    fun moveAll(destination: String) {
        if ("MOVE" in capabilities) {
            command("MOVE 1:* ", astring(destination))
        } else {
            command("COPY 1:* ", astring(destination))
            expungeAll()
        }
    }

    /** Efface ces messages ; sans UIDPLUS, EXPUNGE emporte aussi les autres messages marqués \Deleted. */
    fun expunge(uids: List<Long>) {
        if (uids.isEmpty()) return
        // Messages are marked \Deleted first, so that the following EXPUNGE removes them.
        store(uids, listOf("\\Deleted"), true)
        if ("UIDPLUS" in capabilities) command("UID EXPUNGE ${uidSet(uids)}") else command("EXPUNGE")
    }

    fun expungeAll() {
        storeAll(listOf("\\Deleted"), true)
        command("EXPUNGE")
    }

    fun append(path: String, flags: List<String>, message: ByteArray) {
        // The message goes as a literal, so run waits for the server's continuation before sending
        // its bytes.
        command("APPEND ", astring(path), " (${flags.joinToString(" ")}) ", message)
    }

    // ---- Attente (IDLE) ----

    /**
     * Attend en IDLE au plus [maxWait] secondes. Une annonce de changement, l'échéance ou
     * [interrupter] font envoyer DONE ; rend true si un changement a été annoncé.
     */
    fun idle(maxWait: Double, interrupter: IdleInterrupter? = null): Boolean {
        // The tag comes from the shared counter, but the loop is separate from run because IDLE
        // ends only after DONE, which is requested through the IdleState built on the same
        // transport.
        val tag = "A" + (++counter)
        val state = IdleState(transport, IDLE_GRACE)
        val renewal = IdleRenewalTask(state)
        val saved = transport.readTimeout
        var changed = false
        try {
            // The read timeout covers the whole wait plus IDLE_GRACE plus 10 seconds. With maxWait
            // 600, that is 620 seconds, so a renewal that fires on time is answered before the
            // read gives up.
            transport.readTimeout = maxWait + IDLE_GRACE + 10
            transport.write("$tag IDLE\r\n")
            // The delay is in milliseconds and at least 1, so a maxWait of 0.0 still schedules the
            // renewal.
            IdleState.sharedTimer.schedule(renewal, (maxWait * 1000).toLong().coerceAtLeast(1))
            interrupter?.arm { state.requestDone() }
            while (true) {
                val line = readResponse().firstLine
                when {
                    line.startsWith("+") -> state.markReady()
                    line.startsWith("$tag ") -> {
                        state.finish()
                        checkTagged(line, tag) { MailError.Server(it) }
                        return changed
                    }
                    // A line such as "* 5 EXISTS" sets changed and requests DONE. The loop keeps
                    // reading until the tagged reply ends IDLE.
                    CHANGE.containsMatchIn(line) -> { changed = true; state.requestDone() }
                }
            }
        } finally {
            // Runs on every exit: the state is finished, the timer task cancelled, the interrupter
            // disarmed and the read timeout restored.
            state.finish()
            renewal.cancel()
            interrupter?.disarm()
            transport.readTimeout = saved
        }
    }

    companion object {
        private const val PREVIEW_BYTES = 20_000
        private const val IDLE_GRACE = 10.0
        /**
         * Accepts both {n} and {n+}, where the optional "+" is not part of the captured size.
         */
        private val LITERAL = Regex("\\{(\\d+)\\+?}$")
        /**
         * Matches a leading bracketed response code such as "[ALERT] " together with its trailing
         * spaces.
         */
        private val RESPONSE_CODE = Regex("^\\[[^]]*]\\s*")
        private val EXISTS = Regex("^\\* (\\d+) EXISTS", RegexOption.IGNORE_CASE)
        private val UIDVALIDITY = Regex("\\[UIDVALIDITY (\\d+)]", RegexOption.IGNORE_CASE)
        private val UIDNEXT = Regex("\\[UIDNEXT (\\d+)]", RegexOption.IGNORE_CASE)
        private val CHANGE = Regex("^\\* \\d+ (EXISTS|EXPUNGE|FETCH)", RegexOption.IGNORE_CASE)

        /** Une chaîne entre guillemets si elle est ASCII imprimable, sinon un littéral UTF-8. */
        private fun astring(s: String): Any =
            if (MessageComposer.isPlain(s)) "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            else s.toByteArray(Charsets.UTF_8)

        /** 1,2,3,5 donne "1:3,5". */
        private fun uidSet(uids: List<Long>): String {
            // Order and duplicates do not matter: 5,3,3,4,9 gives "3:5,9". An empty list gives "",
            // which every caller avoids by returning early.
            val sorted = uids.distinct().sorted()
            val out = StringBuilder()
            var i = 0
            while (i < sorted.size) {
                var j = i
                // Extends the run while each next UID is exactly one more than the current one.
                while (j + 1 < sorted.size && sorted[j + 1] == sorted[j] + 1) j++
                if (out.isNotEmpty()) out.append(',')
                out.append(sorted[i])
                if (j > i) out.append(':').append(sorted[j])
                i = j + 1
            }
            return out.toString()
        }

        /**
         * Parses the day-month-year time and zone layout of INTERNALDATE in the US locale. Any
         * parse failure gives null.
         */
        private fun parseDate(text: String): Date? =
            runCatching { SimpleDateFormat("d-MMM-yyyy HH:mm:ss Z", Locale.US).parse(text.trim()) }.getOrNull()

        /** Nom de dossier en UTF-7 modifié (RFC 3501) : `&` devient `&-`, le reste hors ASCII
         *  passe en base64 d'UTF-16, `/` remplacé par `,`, entre `&` et `-`. */
        fun encodeModifiedUTF7(text: String): String {
            val out = StringBuilder()
            var i = 0
            while (i < text.length) {
                val c = text[i]
                // Printable ASCII passes through unchanged, except "&", which becomes "&-". For
                // example, "Café" gives "Caf&AOk-", because é is 00 E9 in UTF-16BE and "AOk" in
                // unpadded base64.
                if (c.code in 0x20..0x7e) {
                    out.append(if (c == '&') "&-" else c.toString())
                    i++
                    continue
                }
                var j = i
                // A run of consecutive non-printable characters is encoded as one block.
                while (j < text.length && text[j].code !in 0x20..0x7e) j++
                val encoded = Base64.getEncoder().withoutPadding()
                    .encodeToString(text.substring(i, j).toByteArray(Charsets.UTF_16BE))
                out.append('&').append(encoded.replace('/', ',')).append('-')
                i = j
            }
            return out.toString()
        }

        /** L'inverse de [encodeModifiedUTF7] ; une séquence mal formée reste telle quelle. */
        private fun decodeModifiedUTF7(text: String): String {
            val out = StringBuilder()
            var i = 0
            while (i < text.length) {
                // A "&" with no later "-" is copied as it is. "&-" gives "&", and a block that
                // fails to decode keeps its original "&...-" text.
                val end = if (text[i] == '&') text.indexOf('-', i) else -1
                if (end < 0) { out.append(text[i]); i++; continue }
                val chunk = text.substring(i + 1, end)
                out.append(
                    if (chunk.isEmpty()) "&"
                    else runCatching { String(Base64.getDecoder().decode(chunk.replace(',', '/')), Charsets.UTF_16BE) }
                        .getOrDefault(text.substring(i, end + 1))
                )
                i = end + 1
            }
            return out.toString()
        }
    }
}
