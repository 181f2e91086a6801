/*
 * Turns raw message bytes into a ParsedMessage. part splits headers from body, parse reads the
 * top-level headers, and walk descends through the multipart children found by children, sending
 * text/plain and text/html parts to the bodies and everything else to attachments. Every Part
 * shares the message's byte array and records only offsets, so a body is copied only when decoded.
 * Header parameters go through parameters, which handles quoting and RFC 2231 continuations with
 * extended. decodeWords and decodeText turn header words and body bytes into strings, falling back
 * from UTF-8 to Windows-1252. The public text helpers turn HTML into plain text, escape text for
 * HTML and shorten it for previews.
 */
package fr.solrinix.plium.moteur

import java.nio.charset.Charset
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

/**
 * Lecture des messages reçus (RFC 5322, MIME 2045-2047, paramètres RFC 2231) et les outils de
 * texte de l'affichage : texte brut tiré du HTML, échappement, aperçu sur une ligne.
 * Un message tronqué (aperçu IMAP partiel) se lit aussi : frontière finale absente, base64 coupé.
 */
object MIME {
    private val windows1252: Charset = Charset.forName("windows-1252")

    /** Une partie : ses en-têtes (noms en minuscules, dans l'ordre) et son corps brut [from, to). */
    private class Part(val data: ByteArray, val headers: List<Pair<String, String>>, val from: Int, val to: Int) {
        // Returns the first header with that name, the name in lowercase. Later duplicates are
        // ignored.
        fun header(name: String): String? = headers.firstOrNull { it.first == name }?.second
        // A part without Content-Type is read as text/plain, with no parameters.
        val type: Pair<String, Map<String, String>> by lazy { parameters(header("content-type") ?: "text/plain") }
        val disposition: Pair<String, Map<String, String>>? by lazy { header("content-disposition")?.let { parameters(it) } }
        // The filename parameter of Content-Disposition wins over the name parameter of
        // Content-Type.
        val filename: String? get() = disposition?.second?.get("filename") ?: type.second["name"]

        fun decoded(): ByteArray {
            val raw = data.copyOfRange(from, to)
            // Any other encoding, or none, returns the raw bytes unchanged.
            return when (header("content-transfer-encoding")?.trim()?.lowercase()) {
                "base64" -> base64(raw)
                "quoted-printable" -> quotedPrintable(raw)
                else -> raw
            }
        }
    }

    /** Les octets bruts d'un message en [ParsedMessage]. */
    fun parse(data: ByteArray): ParsedMessage {
        val m = ParsedMessage()
        val top = part(data, 0, data.size)
        fun h(name: String) = top.header(name)
        m.subject = Safety.headerValue(decodeWords(h("subject") ?: "")).trim()
        m.from = addresses(h("from")).firstOrNull()
        m.to = addresses(h("to"))
        m.cc = addresses(h("cc"))
        m.replyTo = addresses(h("reply-to"))
        m.date = h("date")?.let { date(it) }
        // Takes the first <...> identifier. Failing that, it takes the trimmed raw value, and an
        // absent header gives "".
        m.messageID = h("message-id")?.let { identifiers(it).firstOrNull() ?: it.trim() } ?: ""
        m.inReplyTo = h("in-reply-to")?.let { identifiers(it).firstOrNull() } ?: ""
        m.references = h("references")?.let { identifiers(it) } ?: listOf()
        m.hints = MailHints(
            listUnsubscribe = h("list-unsubscribe") != null,
            listID = h("list-id") != null,
            precedence = h("precedence")?.trim()?.lowercase() ?: "",
            autoSubmitted = h("auto-submitted")?.trim()?.lowercase()?.substringBefore(';')?.trim() ?: "",
        )
        m.unsubscribe = h("list-unsubscribe")?.let { value ->
            val links = Regex("<([^>]*)>").findAll(value).map { it.groupValues[1].trim() }.toList()
            val u = Unsubscribe(
                web = links.firstOrNull { it.startsWith("https://", true) || it.startsWith("http://", true) },
                mail = links.firstOrNull { it.startsWith("mailto:", true) },
                oneClick = h("list-unsubscribe-post")?.contains("One-Click", ignoreCase = true) == true,
            )
            u.takeIf { it.web != null || it.mail != null }
        }
        m.authFailure = authFailure(h("authentication-results"))
        // walk must run before announcesAttachments, which reads the attachments it collects.
        walk(top, m, alternative = false)
        // The multipart/mixed type and X-MS-Has-Attach still count when the attachment parts
        // themselves are missing, such as in a truncated preview.
        m.announcesAttachments = m.attachments.any { !it.isInline } ||
            top.type.first == "multipart/mixed" || h("x-ms-has-attach")?.trim()?.lowercase() == "yes"
        return m
    }

    /** Parcourt l'arbre des parties : corps texte et HTML, pièces jointes et images en ligne. */
    private fun walk(p: Part, m: ParsedMessage, alternative: Boolean) {
        val type = p.type.first
        val attached = p.disposition?.first == "attachment"
        if (type.startsWith("multipart/")) {
            // A multipart without a boundary adds nothing to the message.
            val boundary = p.type.second["boundary"] ?: return
            // The alternative flag reaches only direct children. A nested multipart sets it again
            // from its own type.
            for (child in children(p, boundary)) walk(child, m, type == "multipart/alternative")
            return
        }
        // A text part counts as a body unless it is an attachment, or carries a filename without
        // being marked inline.
        if ((type == "text/plain" || type == "text/html") && !attached && (p.filename == null || p.disposition?.first == "inline")) {
            val text = decodeText(p.decoded(), p.type.second["charset"]).replace("\r\n", "\n")
            val html = type == "text/html"
            val before = if (html) m.htmlBody else m.textBody
            // Several text parts of a mixed message (text, image, text) follow one another; in an
            // alternative, the first of each kind is kept.
            val body = when {
                before == null -> text
                alternative -> before
                else -> before + (if (html) "" else "\n") + text
            }
            if (html) m.htmlBody = body else m.textBody = body
            return
        }
        // The angle brackets are stripped, so "<img1@x>" gives "img1@x", which is the form cid:
        // references use.
        val contentID = p.header("content-id")?.trim()?.removePrefix("<")?.removeSuffix(">")?.trim() ?: ""
        val name = p.filename?.let { Safety.clean(it).trim() }?.takeIf { it.isNotEmpty() }
            ?: if (type == "message/rfc822") "message.eml" else "piece-jointe"
        m.attachments += MailAttachment(
            filename = name,
            mimeType = type,
            data = p.decoded(),
            contentID = contentID,
            isInline = p.disposition?.first == "inline" || (p.disposition == null && contentID.isNotEmpty()),
        )
    }

    /** En-têtes et corps d'une partie ; sans ligne vide, tout est en-tête. */
    private fun part(data: ByteArray, from: Int, to: Int): Part {
        // Looks for the first blank line in both conventions, and whichever comes first ends the
        // headers.
        val crlf = data.indexOf("\r\n\r\n".toByteArray(), from, to)
        val lf = data.indexOf("\n\n".toByteArray(), from, to)
        val (end, body) = when {
            // A part that starts with a blank line has no headers.
            to > from && data[from] == '\n'.code.toByte() -> from to from + 1
            to > from + 1 && data[from] == '\r'.code.toByte() && data[from + 1] == '\n'.code.toByte() -> from to from + 2
            crlf >= 0 && (lf < 0 || crlf < lf) -> crlf to crlf + 4
            lf >= 0 -> lf to lf + 2
            else -> to to to
        }
        val raw = data.copyOfRange(from, end)
        // RFC 6532 allows raw UTF-8 in headers; older mailers send Latin-1.
        val text = utf8Strict(raw) ?: latin1String(raw)
        val headers = ArrayList<Pair<String, String>>()
        for (line in text.replace("\r\n", "\n").split("\n")) {
            if (line.isEmpty()) continue
            // A folded line is appended to the previous value, leading whitespace included. A line
            // with no colon that is not a continuation is ignored.
            if ((line[0] == ' ' || line[0] == '\t') && headers.isNotEmpty()) {
                val last = headers.removeAt(headers.size - 1)
                headers += last.first to last.second + line
            } else if (':' in line) {
                headers += line.substringBefore(':').trim().lowercase() to line.substringAfter(':').trim()
            }
        }
        return Part(data, headers, body, to)
    }

    /** Les sous-parties entre les lignes `--boundary` ; sans ligne finale, la dernière va jusqu'au bout. */
    private fun children(p: Part, boundary: String): List<Part> {
        val data = p.data
        // Read as ISO-8859-1, each boundary character maps to one byte.
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val starts = ArrayList<Pair<Int, Int>>()   // (début de la ligne, début du contenu)
        var i = p.from
        while (true) {
            val at = data.indexOf(delimiter, i, p.to)
            if (at < 0) break
            i = at + delimiter.size
            // A match counts only at the start of a line, so boundary text in the middle of a line
            // is skipped.
            if (at != p.from && data[at - 1] != '\n'.code.toByte()) continue
            val closing = i + 1 < p.to && data[i] == '-'.code.toByte() && data[i + 1] == '-'.code.toByte()
            val eol = data.indexOf(byteArrayOf('\n'.code.toByte()), i, p.to)
            // Content starts after the end of the delimiter line. A closing delimiter, or one with
            // no newline after it, records -1 and yields no part.
            starts += at to (if (closing || eol < 0) -1 else eol + 1)
            if (closing) break
        }
        // Text before the first delimiter (the preamble) and after the closing delimiter is never
        // included.
        return starts.indices.mapNotNull { k ->
            val begin = starts[k].second
            if (begin < 0) return@mapNotNull null
            // A part ends where the next delimiter line starts, minus the CRLF or LF before it,
            // which belongs to the delimiter. The last part runs to p.to when no closing delimiter
            // was found.
            var end = if (k + 1 < starts.size) starts[k + 1].first else p.to
            if (k + 1 < starts.size && end > begin && data[end - 1] == '\n'.code.toByte()) end--
            if (k + 1 < starts.size && end > begin && data[end - 1] == '\r'.code.toByte()) end--
            part(data, begin, maxOf(begin, end))
        }
    }

    /** `type/sous-type; nom=valeur; ...` : le type en minuscules et les paramètres, RFC 2231 et mots encodés compris. */
    private fun parameters(value: String): Pair<String, Map<String, String>> {
        val pieces = ArrayList<String>()
        val sb = StringBuilder()
        var quoted = false
        var k = 0
        // Splits on ";" outside quotes. Inside quotes, a backslash and the character after it are
        // kept together, so an escaped quote does not end the quoting.
        while (k < value.length) {
            val c = value[k]
            when {
                c == '\\' && quoted && k + 1 < value.length -> { sb.append(c).append(value[k + 1]); k++ }
                c == '"' -> { quoted = !quoted; sb.append(c) }
                c == ';' && !quoted -> { pieces += sb.toString(); sb.clear() }
                else -> sb.append(c)
            }
            k++
        }
        pieces += sb.toString()
        val raw = LinkedHashMap<String, String>()
        // The first piece is the type itself. Pieces without "=" are ignored.
        for (piece in pieces.drop(1)) {
            if ('=' !in piece) continue
            var v = piece.substringAfter('=').trim()
            if (v.length >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length - 1).replace(Regex("\\\\(.)"), "$1")
            }
            // Names are lowercased, and a repeated name replaces the earlier value.
            raw[piece.substringBefore('=').trim().lowercase()] = v
        }
        val out = HashMap<String, String>()
        // Groups the keys by their base name before "*", so filename*0 and filename*1 both belong
        // to filename.
        for (name in raw.keys.map { it.substringBefore('*') }.distinct()) {
            out[name] = when {
                raw.containsKey("$name*") -> extended(listOf(raw.getValue("$name*") to true))
                raw.containsKey("$name*0") || raw.containsKey("$name*0*") -> {
                    val segments = ArrayList<Pair<String, Boolean>>()
                    var n = 0
                    while (true) {
                        // Collects segments 0, 1, 2… and stops at the first missing index.
                        // "name*n*" is percent-encoded and "name*n" is taken literally.
                        segments += (raw["$name*$n*"]?.let { it to true } ?: raw["$name*$n"]?.let { it to false } ?: break)
                        n++
                    }
                    extended(segments)
                }
                else -> decodeWords(raw[name] ?: continue)
            }
        }
        return pieces[0].trim().lowercase() to out
    }

    /** Valeur RFC 2231 : `charset'langue'texte%XX` sur le premier segment, segments suivants concaténés. */
    private fun extended(segments: List<Pair<String, Boolean>>): String {
        var charset: String? = null
        val bytes = java.io.ByteArrayOutputStream()
        segments.forEachIndexed { n, (text, encoded) ->
            var t = text
            // The charset comes only from the first segment, and only when it is encoded and has
            // two quotes. The language between the quotes is dropped. For example,
            // filename*0*=utf-8''caf%C3%A9 plus filename*1=.txt gives "café.txt".
            if (n == 0 && encoded && t.count { it == '\'' } >= 2) {
                charset = t.substringBefore('\'')
                t = t.substringAfter('\'').substringAfter('\'')
            }
            if (!encoded) { bytes.write(t.toByteArray()); return@forEachIndexed }
            var i = 0
            while (i < t.length) {
                // A "%" without two hex digits after it is written as an ordinary character.
                val hex = if (t[i] == '%' && i + 2 < t.length) t.substring(i + 1, i + 3).toIntOrNull(16) else null
                if (hex != null) { bytes.write(hex); i += 3 } else { bytes.write(t[i].toString().toByteArray()); i++ }
            }
        }
        // With no charset found, decodeText tries UTF-8 and then Windows-1252.
        return decodeText(bytes.toByteArray(), charset)
    }

    /** Les mots encodés RFC 2047 (`=?charset?B|Q?...?=`) d'un en-tête ; l'espace entre deux mots encodés tombe. */
    private fun decodeWords(value: String): String {
        val word = Regex("=\\?([^?\\s]+)\\?([BbQq])\\?([^?\\s]*)\\?=")
        val out = StringBuilder()
        var last = 0
        var pending: Pair<String, java.io.ByteArrayOutputStream>? = null
        fun flush() { pending?.let { out.append(decodeText(it.second.toByteArray(), it.first)) }; pending = null }
        for (match in word.findAll(value)) {
            val between = value.substring(last, match.range.first)
            // Text between two encoded words is dropped when it is only whitespace: "=?UTF-8?Q?a?=
            // =?UTF-8?Q?b?=" gives "ab". Text around plain words is kept.
            if (pending == null || between.isNotBlank()) { flush(); out.append(between) }
            val charset = match.groupValues[1].substringBefore('*')
            val text = match.groupValues[3]
            // In Q words, "_" becomes a space before quoted-printable decoding. header = true
            // keeps "=" followed by a newline from being read as a soft break.
            val bytes = if (match.groupValues[2].equals("B", true)) base64(text.toByteArray())
                else quotedPrintable(text.replace('_', ' ').toByteArray(), header = true)
            // Adjacent words of one charset are joined before decoding: a character may be split between them.
            if (pending?.first?.equals(charset, true) != true) flush()
            if (pending == null) pending = charset to java.io.ByteArrayOutputStream()
            pending!!.second.write(bytes)
            last = match.range.last + 1
        }
        flush()
        // Any text after the last encoded word is appended unchanged.
        out.append(value.substring(last))
        return out.toString()
    }

    /** Une liste d'adresses : `"Nom" <a@b.c>, c@d.e (Nom), Groupe: x@y.z;`. */
    fun addresses(value: String?): List<MailAddress> {
        // A null or blank header gives an empty list.
        if (value.isNullOrBlank()) return listOf()
        val items = ArrayList<String>()
        val sb = StringBuilder()
        var quoted = false
        var angle = false
        var comment = 0
        var k = 0
        while (k < value.length) {
            val c = value[k]
            when {
                // Inside quotes or comments, a backslash keeps the next character, so "\"" or "\)"
                // does not end the span.
                c == '\\' && (quoted || comment > 0) && k + 1 < value.length -> { sb.append(c).append(value[k + 1]); k++ }
                c == '"' && comment == 0 -> { quoted = !quoted; sb.append(c) }
                quoted -> sb.append(c)
                c == '(' -> { comment++; sb.append(c) }
                c == ')' && comment > 0 -> { comment--; sb.append(c) }
                comment > 0 -> sb.append(c)
                c == '<' -> { angle = true; sb.append(c) }
                c == '>' -> { angle = false; sb.append(c) }
                (c == ',' || c == ';') && !angle -> { items += sb.toString(); sb.clear() }
                // Text before a ":" outside angle brackets is a group name and is discarded.
                c == ':' && !angle -> sb.clear()   // nom de groupe
                else -> sb.append(c)
            }
            k++
        }
        items += sb.toString()
        return items.mapNotNull { item ->
            val text = item.trim()
            // The last "<" is used, so a name containing "<" inside quotes still leaves the real
            // address.
            val open = text.lastIndexOf('<')
            val (name, email) = if (open >= 0) {
                text.substring(0, open).trim() to text.substring(open + 1).substringBefore('>').trim()
            } else {
                val comment = Regex("\\(([^)]*)\\)").find(text)?.groupValues?.get(1) ?: ""
                comment to text.replace(Regex("\\([^)]*\\)"), "").trim()
            }
            // Items with no address, such as an empty group, are dropped.
            if (email.isEmpty()) return@mapNotNull null
            val plain = if (name.length >= 2 && name.startsWith("\"") && name.endsWith("\""))
                name.substring(1, name.length - 1).replace(Regex("\\\\(.)"), "$1") else name
            MailAddress(Safety.headerValue(decodeWords(plain)).trim(), Safety.headerValue(email))
        }
    }

    /** Les identifiants `<...>` d'un en-tête (Message-ID, In-Reply-To, References). */
    private fun identifiers(value: String): List<String> =
        Regex("<[^<>\\s]+>").findAll(value).map { it.value }.toList()

    /** Une date RFC 5322, avec ou sans jour de la semaine, secondes, ou fuseau en lettres. */
    private fun date(value: String): Date? {
        // Comments are removed, and everything up to the first comma (the weekday) is dropped.
        // Without a comma the whole text stays. A trailing "UT" becomes "GMT".
        val text = value.replace(Regex("\\([^)]*\\)"), " ").substringAfter(',').trim()
            .replace(Regex("\\s+"), " ").replace(Regex(" UT$"), " GMT")
        // The patterns are tried in order. Lenient parsing is off, so out-of-range fields are
        // rejected instead of rolled over.
        for (pattern in listOf("d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm z", "d MMM yy HH:mm:ss Z")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text)
            } catch (_: Exception) { }
        }
        return null
    }

    /**
     * L'échec d'authentification annoncé par le serveur de réception (premier en-tête
     * Authentication-Results) : `dmarc=fail` ; sans résultat DMARC, `spf=fail` ou `dkim=fail`
     * sans signature DKIM valide. Null quand rien n'a échoué.
     */
    private fun authFailure(value: String?): String? {
        // A missing header returns null.
        val results = Regex("\\b(dmarc|spf|dkim)\\s*=\\s*([a-z]+)", RegexOption.IGNORE_CASE).findAll(value ?: return null)
            .map { it.groupValues[1].lowercase() to it.groupValues[2].lowercase() }.toList()
        val dmarc = results.firstOrNull { it.first == "dmarc" }
        // When DMARC is present, it alone decides the result.
        if (dmarc != null) return if (dmarc.second == "fail") "dmarc=fail" else null
        // A passing DKIM result cancels SPF and DKIM failures.
        if (results.any { it == "dkim" to "pass" }) return null
        // "spf=fail dkim=fail dkim=fail" gives "spf=fail, dkim=fail". With no failures, the result
        // is null.
        return results.filter { it.second == "fail" }.distinct().joinToString(", ") { "${it.first}=fail" }.ifEmpty { null }
    }

    /** Les octets d'un texte dans son jeu de caractères ; UTF-8 puis Windows-1252 quand il manque ou est inconnu. */
    private fun decodeText(bytes: ByteArray, charset: String?): String {
        // Quotes are removed, the name is lowercased, and an RFC 2231 "*language" suffix is cut
        // off.
        val name = charset?.trim()?.trim('"')?.lowercase()?.substringBefore('*')
        val known = when (name) {
            null, "", "us-ascii", "ascii", "utf-8", "utf8", "unknown-8bit", "x-unknown" -> null
            // Les messages étiquetés Latin-1 sont presque toujours écrits en Windows-1252.
            "iso-8859-1", "latin1" -> windows1252
            else -> try { Charset.forName(name) } catch (_: Exception) { null }
        }
        // Labels that are missing, ASCII, UTF-8 or unknown all go through utf8, then Windows-1252
        // when that fails.
        return if (known != null) String(bytes, known) else utf8(bytes) ?: String(bytes, windows1252)
    }

    /** UTF-8 strict ; un aperçu partiel peut couper le dernier caractère : il tombe, le reste se lit. */
    private fun utf8(bytes: ByteArray): String? {
        utf8Strict(bytes)?.let { return it }
        // Looks back up to three bytes for the last byte that is not a continuation byte
        // (10xxxxxx).
        val lead = (bytes.size - 1 downTo maxOf(0, bytes.size - 3)).firstOrNull { bytes[it].toInt() and 0xC0 != 0x80 } ?: return null
        val b = bytes[lead].toInt() and 0xFF
        val need = when { b >= 0xF0 -> 4; b >= 0xE0 -> 3; b >= 0xC0 -> 2; else -> return null }
        // Bytes ending in "caf" followed by 0xC3 give lead = the last index and need = 2, with
        // only 1 byte present, so "caf" is decoded. A complete but invalid sequence returns null.
        return if (bytes.size - lead < need) utf8Strict(bytes.copyOf(lead)) else null
    }

    private fun base64(raw: ByteArray): ByteArray {
        val sb = StringBuilder()
        for (b in raw) {
            val c = (b.toInt() and 0xFF).toChar()
            // Only alphabet characters are kept, so line breaks and "=" padding are ignored.
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '+' || c == '/') sb.append(c)
        }
        // Un corps tronqué s'arrête au milieu d'un groupe de quatre : on le complète.
        when (sb.length % 4) { 1 -> sb.setLength(sb.length - 1); 2 -> sb.append("=="); 3 -> sb.append("=") }
        // Six remaining characters get "==", and five lose one. Any decoding failure gives an
        // empty array.
        return try { Base64.getDecoder().decode(sb.toString()) } catch (_: Exception) { ByteArray(0) }
    }

    private fun quotedPrintable(raw: ByteArray, header: Boolean = false): ByteArray {
        val out = java.io.ByteArrayOutputStream(raw.size)
        var i = 0
        while (i < raw.size) {
            val b = raw[i]
            // Soft line breaks apply only to bodies. Both "=\r\n" and "=\n" are removed.
            if (b == '='.code.toByte() && !header && i + 1 < raw.size && (raw[i + 1] == '\n'.code.toByte() || raw[i + 1] == '\r'.code.toByte())) {
                // Saut de ligne doux.
                i += if (raw[i + 1] == '\r'.code.toByte() && i + 2 < raw.size && raw[i + 2] == '\n'.code.toByte()) 3 else 2
                continue
            }
            if (b == '='.code.toByte() && i + 2 < raw.size) {
                val hex = latin1String(raw, i + 1, i + 3).toIntOrNull(16)
                // "=" without two valid hex digits is written as it is.
                if (hex != null) { out.write(hex); i += 3; continue }
            }
            out.write(b.toInt()); i++
        }
        return out.toByteArray()
    }

    // ---- Texte ----

    /** Le texte lisible d'un HTML : sans scripts, styles ni balises, paragraphes et retours gardés, entités décodées. */
    fun plainText(html: String): String {
        var s = html
            .replace(Regex("(?is)<(script|style|head|title)\\b.*?</\\1\\s*>"), "")
            .replace(Regex("(?s)<!--.*?-->"), "")
            .replace(Regex("\\s+"), " ")
            .replace(Regex("(?i)<br\\b[^>]*>"), "\n")
            .replace(Regex("(?i)<li\\b[^>]*>"), "\u0001• ")
            .replace(Regex("(?i)</?(p|h[1-6]|blockquote|table|ul|ol|pre)\\b[^>]*>"), "\u0002")
            .replace(Regex("(?i)</?(div|tr|li|hr|section|article|header|footer|center|dl|dt|dd)\\b[^>]*>"), "\u0001")
            .replace(Regex("<[^>]*>"), "")
        // Une suite de frontières de blocs donne un retour, ou une ligne vide s'il y a un paragraphe.
        s = Regex("[ \\n]*[\\u0001\\u0002][\\u0001\\u0002 \\n]*").replace(s) { if ('\u0002' in it.value) "\n\n" else "\n" }
        // Entities are decoded after the tags are stripped, so a decoded "&lt;" is not removed as
        // a tag. Non-breaking spaces become spaces, lines are trimmed, and three or more newlines
        // shrink to two.
        return entities(s).replace('\u00A0', ' ').lines().joinToString("\n") { it.trim() }
            .replace(Regex("\n{3,}"), "\n\n").trim()
    }

    /**
     * Zero-width and soft-hyphen entities map to "", so they vanish from the text.
     */
    private val named = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0",
        "copy" to "©", "reg" to "®", "trade" to "™", "euro" to "€", "laquo" to "«", "raquo" to "»",
        "hellip" to "…", "mdash" to "—", "ndash" to "–", "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“",
        "rdquo" to "”", "bull" to "•", "middot" to "·", "deg" to "°", "szlig" to "ß", "aelig" to "æ",
        "oelig" to "œ", "AElig" to "Æ", "OElig" to "Œ", "zwnj" to "", "zwj" to "", "shy" to "", "thinsp" to " ",
        "ensp" to " ", "emsp" to " ", "times" to "×", "sect" to "§", "para" to "¶", "pound" to "£", "yen" to "¥",
    )
    /**
     * Combining marks for entities such as &eacute;, where "e" plus U+0301 composes under NFC into
     * "é".
     */
    private val accents = mapOf("acute" to "\u0301", "grave" to "\u0300", "circ" to "\u0302", "uml" to "\u0308",
        "cedil" to "\u0327", "tilde" to "\u0303", "ring" to "\u030A")

    private fun entities(text: String): String =
        Regex("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+[0-9]*);").replace(text) { m ->
            val e = m.groupValues[1]
            val code = when {
                e.startsWith("#x") || e.startsWith("#X") -> e.substring(2).toIntOrNull(16)
                e.startsWith("#") -> e.substring(1).toIntOrNull()
                else -> null
            }
            when {
                // Numeric references that are out of range or 0 are removed.
                code != null -> if (Character.isValidCodePoint(code) && code != 0) String(Character.toChars(code)) else ""
                named.containsKey(e) -> named.getValue(e)
                // Only a single base letter is combined, so "eacute" works, while unknown names
                // stay written as they are.
                e.length > 1 && accents.containsKey(e.substring(1)) ->
                    Normalizer.normalize(e.substring(0, 1) + accents.getValue(e.substring(1)), Normalizer.Form.NFC)
                else -> m.value
            }
        }

    /** Échappe `& < > " '` pour placer un texte dans du HTML. */
    fun escapeHTML(text: String): String = buildString(text.length) {
        // Also escapes "'", as &#39;, so the result fits inside single-quoted attributes too.
        for (c in text) when (c) {
            '&' -> append("&amp;"); '<' -> append("&lt;"); '>' -> append("&gt;")
            '"' -> append("&quot;"); '\'' -> append("&#39;"); else -> append(c)
        }
    }

    /**
     * Un texte pour l'aperçu : sans contrôles ni caractères invisibles de remplissage (pré-en-têtes
     * des infolettres), sans adresses web, sans lignes de séparation (`-----`, `=====`).
     */
    fun readablePreview(text: String): String =
        Safety.clean(text.replace('\n', ' ').replace('\r', ' '))
            .replace(Regex("[\\u00AD\\u034F\\u061C\\u115F\\u1160\\u17B4\\u17B5\\u180E\\u2060-\\u2064\\u3164\\uFFA0]"), "")
            .replace(Regex("<?https?://[^\\s>]+>?"), " ")
            .replace(Regex("([-=_*~#.])\\1{3,}"), " ")

    /** Espaces regroupés, bords retirés, coupé à [max] caractères avec `…`. */
    fun collapse(text: String, max: Int): String {
        val s = text.replace(Regex("\\s+"), " ").trim()
        // With max 10 on a 15-character text, 9 characters are kept, trailing spaces are trimmed
        // and "…" is added, so the result is at most max characters.
        if (s.length <= max) return s
        var cut = max - 1
        // Steps back one character so that a surrogate pair is never split.
        if (cut > 0 && s[cut - 1].isHighSurrogate()) cut--
        return s.substring(0, cut).trimEnd() + "…"
    }
}
