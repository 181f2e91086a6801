/*
 * Assembles a complete outgoing mail message as UTF-8 bytes: header lines come first, then
 * base64-encoded parts, which are nested in multipart/alternative when HTML is present and in
 * multipart/mixed when there are attachments. Header text goes through encodeHeader, address and
 * parameter, which keep plain ASCII as is and turn other text into UTF-8 encoded words. The HTML
 * helpers turn plain text into styled paragraphs and quote blocks, wrap them with a signature, and
 * split or insert a citation block. No state is kept between calls; each multipart boundary gets a
 * fresh random UUID.
 */
package fr.solrinix.plium.moteur

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID

object MessageComposer {
    /**
     * Header lines are collected in order and joined with CRLF; a blank line then separates them
     * from the body. Bcc is written only when draft is true, so a message built for sending omits
     * it.
     */
    fun build(message: OutgoingMessage, draft: Boolean = false): ByteArray {
        val lines = mutableListOf<String>()
        lines += "From: ${address(message.from)}"
        // Each address after the first goes on its own folded continuation line, which starts with
        // CRLF and a space.
        if (message.to.isNotEmpty()) lines += "To: ${message.to.joinToString(",\r\n ") { address(it) }}"
        if (message.cc.isNotEmpty()) lines += "Cc: ${message.cc.joinToString(",\r\n ") { address(it) }}"
        if (draft && message.bcc.isNotEmpty()) lines += "Bcc: ${message.bcc.joinToString(",\r\n ") { address(it) }}"
        // 9 is the length of "Subject: ", so folding counts the header name against the first
        // line's 76 characters.
        lines += "Subject: ${encodeHeader(Safety.headerValue(message.subject), 9)}"
        lines += "Date: ${dateString(message.date)}"
        lines += "Message-ID: ${message.messageID}"
        // Only In-Reply-To values that pass the identifiers filter are used, and only the first
        // one.
        val inReplyTo = identifiers(listOf(message.inReplyTo))
        val references = identifiers(message.references)
        inReplyTo.firstOrNull()?.let { lines += "In-Reply-To: $it" }
        // Only the last 20 valid references are kept.
        if (references.isNotEmpty()) lines += "References: ${references.takeLast(20).joinToString("\r\n ")}"
        lines += "MIME-Version: 1.0"
        lines += "X-Mailer: Plium"
        val text = part("text/plain; charset=utf-8", message.textBody.encodeToByteArray())
        // Each part is a pair of (header block, base64 body). With HTML, the text and HTML parts
        // become a multipart/alternative pair; otherwise the text part's pair is used unchanged.
        val alternative = message.htmlBody?.let {
            val boundary = "plium-alt-${UUID.randomUUID()}"
            val html = part("text/html; charset=utf-8", it.encodeToByteArray())
            "Content-Type: multipart/alternative; boundary=\"$boundary\"" to
                "--$boundary\r\n${text.first}\r\n\r\n${text.second}\r\n--$boundary\r\n${html.first}\r\n\r\n${html.second}\r\n--$boundary--\r\n"
        } ?: text
        // Without attachments, the alternative or text Content-Type becomes the top-level header.
        // With attachments, that entity becomes the first part of a multipart/mixed body.
        val body = if (message.attachments.isEmpty()) {
            lines += alternative.first
            alternative.second
        } else {
            val boundary = "plium-mix-${UUID.randomUUID()}"
            lines += "Content-Type: multipart/mixed; boundary=\"$boundary\""
            buildString {
                append("--$boundary\r\n${alternative.first}\r\n\r\n${alternative.second}\r\n")
                message.attachments.forEach { attachment ->
                    val encodedType = mimeType(attachment.mimeType)
                    val filename = parameter(attachment.filename)
                    append("--$boundary\r\nContent-Type: $encodedType; name=$filename\r\nContent-Disposition: attachment; filename=$filename\r\nContent-Transfer-Encoding: base64\r\n\r\n${wrapped(attachment.data)}\r\n")
                }
                append("--$boundary--\r\n")
            }
        }
        return (lines.joinToString("\r\n") + "\r\n\r\n" + body).encodeToByteArray()
    }
    /**
     * Trims each value and keeps it only if it is in angle brackets, at most 250 UTF-8 bytes,
     * contains '@', is printable ASCII with no spaces, and has no inner brackets. For example, "
     * <a@b> " becomes "<a@b>", and "<a b@c>" is dropped because of its space.
     */
    fun identifiers(values: List<String>): List<String> = values.map { it.trim() }.filter {
        it.startsWith("<") && it.endsWith(">") && it.encodeToByteArray().size <= 250 && '@' in it && it.all { character ->
            character.code in 0x21..0x7E
        } && it.substring(1, it.length - 1).all { character -> character != '<' && character != '>' }
    }
    private fun part(type: String, content: ByteArray) = "Content-Type: $type\r\nContent-Transfer-Encoding: base64" to wrapped(content)

    private fun mimeType(value: String): String {
        // Requires printable non-space ASCII without ';' or '"' and with a slash, so "image/png"
        // is kept and "text plain" falls back to application/octet-stream.
        val valid = value.all { it.code in 0x21..0x7E && it != ';' && it != '"' } && '/' in value
        return if (valid) value else "application/octet-stream"
    }

    /**
     * Produces base64 lines of at most 76 characters, separated by CRLF.
     */
    fun wrapped(data: ByteArray): String =
        Base64.getMimeEncoder(76, "\r\n".encodeToByteArray()).encodeToString(data)

    /**
     * Allows spaces but rejects control characters and anything outside ASCII.
     */
    fun isPlain(text: String) = text.all { it.code in 0x20..0x7E }

    /**
     * Short ASCII text is returned unchanged, longer ASCII text is folded at spaces, and any
     * non-ASCII text becomes a run of base64 encoded words.
     */
    fun encodeHeader(text: String, firstLineUsed: Int = 0): String {
        if (isPlain(text) && text.length + firstLineUsed <= 76) return text
        if (isPlain(text)) {
            val lines = mutableListOf<String>()
            var current = ""
            var used = firstLineUsed
            for (word in text.split(" ")) {
                // Starts a new line when the next word would push the line past 76 characters. On
                // continuation lines, used becomes 1 to count the leading space. A single word
                // longer than 76 is never split.
                if (used + current.length + word.length + 1 > 76 && current.isNotEmpty()) {
                    lines += current
                    current = word
                    used = 1
                } else {
                    current = if (current.isEmpty()) word else "$current $word"
                }
            }
            lines += current
            return lines.joinToString("\r\n ")
        }
        val words = mutableListOf<String>()
        var chunk = StringBuilder()
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val character = String(Character.toChars(codePoint))
            // Chunks are cut by code point, so a multibyte character or surrogate pair is never
            // split. A 39-byte chunk gives 52 base64 characters, and the 12 characters of wrapper
            // bring each encoded word to 64.
            if ((chunk.toString() + character).encodeToByteArray().size > 39) {
                words += "=?UTF-8?B?${Base64.getEncoder().encodeToString(chunk.toString().encodeToByteArray())}?="
                chunk = StringBuilder()
            }
            chunk.append(character)
            index += Character.charCount(codePoint)
        }
        if (chunk.isNotEmpty()) words += "=?UTF-8?B?${Base64.getEncoder().encodeToString(chunk.toString().encodeToByteArray())}?="
        return words.joinToString("\r\n ")
    }
    /**
     * An empty name gives the bare email. An ASCII name is quoted with backslashes and quotes
     * escaped, so Ann "A" becomes "Ann \"A\"". Any other name becomes encoded words.
     */
    fun address(original: MailAddress): String {
        val name = Safety.headerValue(original.name)
        val email = Safety.headerValue(original.email)
        if (name.isEmpty()) return email
        if (isPlain(name)) return "\"${name.replace("\\", "\\\\").replace("\"", "\\\"")}\" <$email>"
        return "${encodeHeader(name)} <$email>"
    }
    /**
     * For an ASCII filename, backslashes become '_' and double quotes become single quotes. Any
     * other filename becomes a single quoted encoded word.
     */
    private fun parameter(original: String): String {
        val filename = Safety.filename(original)
        if (isPlain(filename)) return "\"${filename.replace("\\", "_").replace("\"", "'")}\""
        return "\"=?UTF-8?B?${Base64.getEncoder().encodeToString(filename.encodeToByteArray())}?=\""
    }
    /**
     * A new SimpleDateFormat is created per call because instances are not thread-safe. Locale.US
     * keeps day and month names in English, and Z writes offsets like +0100.
     */
    fun dateString(date: Date): String = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(date)
    fun bodyHTML(text: String): String {
        val html = StringBuilder()
        val quote = mutableListOf<String>()
        fun flushQuote() {
            if (quote.isEmpty()) return
            html.append("<blockquote style=\"margin:8px 0 8px 0;padding-left:12px;border-left:2px solid #C9D2DE;color:#5B6B82\">")
            html.append(quote.joinToString("<br>") { MIME.escapeHTML(it) })
            html.append("</blockquote>")
            quote.clear()
        }

        val normal = mutableListOf<String>()
        fun flushNormal() {
            if (normal.isEmpty()) return
            html.append("<p style=\"margin:0 0 12px 0\">")
            html.append(normal.joinToString("<br>") { MIME.escapeHTML(it) })
            html.append("</p>")
            normal.clear()
        }

        // CRLF is normalized first so that the paragraph and line splits work on both line-ending
        // styles.
        text.replace("\r\n", "\n").split("\n\n").forEach { paragraph ->
            paragraph.split("\n").forEach { line ->
                if (line.startsWith(">")) {
                    flushNormal()
                    // Only the first '>' and the spaces after it are removed, so "> > x" stays ">
                    // x" inside a single blockquote.
                    quote += line.drop(1).trimStart(' ')
                } else {
                    flushQuote()
                    normal += line
                }
            }
            // Normal text is flushed at each paragraph end, but quotes are not. Quote-only
            // paragraphs separated by a blank line therefore merge into one blockquote.
            flushNormal()
        }
        flushQuote()
        return html.toString()
    }

    /**
     * Trims the whole signature, then HTML-escapes each line and joins the lines with <br>.
     */
    fun signatureHTML(text: String): String =
        text.trim().split("\n").joinToString("<br>") { MIME.escapeHTML(it) }

    fun bodyStyle(fontName: String, fontSize: Double, colorHex: Long): String {
        // Only the low 24 bits are kept, so 0xFF336699 gives #336699.
        val color = "#%06X".format(colorHex and 0xFFFFFF)
        // Quotes, semicolons and angle brackets are removed so the font name cannot end the quoted
        // CSS value or the style attribute. The font size is truncated, so 13.9 gives 13px.
        val family = fontName.filter { it !in "'\";<>" }
        return "font-family:'$family',Helvetica,Arial,sans-serif;font-size:${fontSize.toInt()}px;line-height:1.5;color:$color"
    }

    fun html(
        text: String,
        signature: String,
        signatureHTML: String? = null,
        fontName: String,
        fontSize: Double,
        colorHex: Long
    ): String = htmlFromBody(bodyHTML(text), signature, signatureHTML, fontName, fontSize, colorHex)

    fun htmlFromBody(
        body: String,
        signature: String,
        signatureHTML: String? = null,
        fontName: String,
        fontSize: Double,
        colorHex: Long
    ): String {
        val style = bodyStyle(fontName, fontSize, colorHex)
        val html = StringBuilder("<div style=\"$style\">").append(body)
        // Non-blank signatureHTML is inserted trimmed and unescaped. Otherwise the plain signature
        // is escaped through signatureHTML().
        if (!signatureHTML.isNullOrBlank()) {
            html.append("<div style=\"margin:16px 0 0 0\">${signatureHTML.trim()}</div>")
        } else if (signature.isNotBlank()) {
            html.append("<p style=\"margin:16px 0 0 0;color:#5B6B82\">${signatureHTML(signature)}</p>")
        }
        return html.append("</div>").toString()
    }

    const val citationOpen = "<div class=\"plium-citation\">"

    /** Splits an HTML body at the citation block into (text before it, citation part). */
    fun splitCitation(html: String): Pair<String, String> {
        // The split happens at the first occurrence of the marker, and the citation part keeps the
        // marker.
        val idx = html.indexOf(citationOpen)
        return if (idx < 0) html to "" else html.substring(0, idx) to html.substring(idx)
    }

    /** Inserts the citation block before the closing </body> tag, or appends it when there is none. */
    fun appendCitation(citation: String, html: String, style: String? = null): String {
        if (citation.isBlank()) return html
        val extra = style?.let { ";$it" } ?: ""
        val block = "<div style=\"margin:20px 0 0 0$extra\">$citation</div>"
        // The search for </body> ignores case and uses the last match.
        val idx = html.lastIndexOf("</body>", ignoreCase = true)
        return if (idx >= 0) html.substring(0, idx) + block + html.substring(idx) else html + block
    }
}
