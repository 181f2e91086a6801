/*
 * Round-trips a composed message through MIME parsing, then parses messages shaped like other
 * mailers' output, and finally pins the text rules. composeThenParse builds an OutgoingMessage,
 * serializes it with MessageComposer.build, and expects MIME.parse to return each header, body and
 * attachment unchanged. It also derives MessageMeta from the same bytes. foreignMessage feeds
 * hand-written CRLF source with encoded words, nested multiparts, RFC 2231 file names and
 * truncated base64. textRules covers HTML-to-text conversion, escaping, previews and charset
 * fallback.
 */
package fr.solrinix.plium.moteur

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Un message écrit par MessageComposer, relu par MIME, puis des messages venus d'autres logiciels. */
class CourrierTest {
    /**
     * Turns an indented literal into wire form. trimIndent removes the margin, each LF becomes
     * CRLF, and ISO-8859-1 maps each character to one byte.
     */
    private fun crlf(s: String) = s.trimIndent().replace("\n", "\r\n").toByteArray(Charsets.ISO_8859_1)

    @Test
    fun composeThenParse() {
        // Cycling multiples of 7 covers many byte values, so any lossy transfer encoding would
        // break contentEquals.
        val pdf = ByteArray(3000) { (it * 7).toByte() }
        // Accents, an emoji outside the BMP and a long line must all come back identical after
        // header encoding.
        val sujet = "Réunion d'équipe : l'ordre du jour, les chiffres du trimestre et la suite 🎉"
        val out = OutgoingMessage(
            from = MailAddress("Léa Martin", "lea@exemple.fr"),
            to = listOf(MailAddress("Dupont, \"Paul\"", "paul@exemple.fr"), MailAddress("", "zoe@exemple.fr")),
            cc = listOf(MailAddress("Zoé", "zoe2@exemple.fr")),
            subject = sujet,
            textBody = "Bonjour,\n> Vous disiez\nVoici le rapport.",
            htmlBody = MessageComposer.html("Bonjour,\n> Vous disiez\nVoici <le> rapport.", "Léa", null, "Inter", 14.0, 0x222222),
            attachments = listOf(OutgoingAttachment("rapport d'été.pdf", "application/pdf", pdf)),
            inReplyTo = "<avant@exemple.fr>",
            references = listOf("<debut@exemple.fr>", "<avant@exemple.fr>"),
        )
        val raw = MessageComposer.build(out)
        val p = MIME.parse(raw)
        assertEquals(sujet, p.subject)
        assertEquals(out.from, p.from)
        // The lists are concatenated, so both the order and the empty display name of the second
        // recipient are checked together.
        assertEquals(out.to + out.cc, p.to + p.cc)
        assertEquals(out.messageID, p.messageID)
        assertEquals("<avant@exemple.fr>", p.inReplyTo)
        assertEquals(out.references, p.references)
        // Header dates carry whole seconds only, so both sides are compared in seconds.
        assertEquals(out.date.time / 1000, p.date!!.time / 1000)
        assertEquals("Bonjour,\n> Vous disiez\nVoici le rapport.", p.textBody)
        assertTrue("Voici &lt;le&gt; rapport." in p.htmlBody!!)
        val a = p.attachments.single()
        assertEquals("rapport d'été.pdf", a.filename)
        assertEquals("application/pdf", a.mimeType)
        assertTrue(pdf.contentEquals(a.data) && !a.isInline)
        // The preview drops the quoted "> Vous disiez" line and joins the remaining lines with a
        // space.
        assertEquals("Bonjour, Voici le rapport.", p.preview)

        // Id is account|folder|uid. The flag is given in uppercase and still counts as seen.
        val meta = MessageMeta.from("a1", "INBOX", ImapFetched().apply { uid = 7; body = raw; flags = listOf("\\SEEN") })
        assertEquals("a1|INBOX|7", meta.id)
        assertTrue(meta.hasAttachment && meta.seen && !meta.looksCut)
        assertEquals(MailCategory.person, meta.category)
        // Sans corps, l'expéditeur est inconnu et l'aperçu passe pour coupé.
        val vide = MessageMeta.from("a1", "INBOX", ImapFetched())
        // An empty fetch gives a placeholder subject and is treated as cut.
        assertTrue(vide.looksCut)
        assertEquals("(sans objet)", vide.subject)
    }

    @Test
    fun foreignMessage() {
        // The From uses Q encoding in ISO-8859-1. The To is an empty group. The Subject is folded
        // across two encoded words in different encodings. The Date has no seconds and ends in a
        // comment. The body nests related inside mixed, with a quoted-printable HTML part, an
        // inline image, a filename split by RFC 2231, and a final base64 part cut short without
        // its closing boundary.
        val raw = crlf("""
            From: =?ISO-8859-1?Q?Caf=E9_du_March=E9?= <infos@cafe.fr>
            To: undisclosed-recipients:;
            Subject: =?utf-8?q?Menu_de_la?=
             =?utf-8?b?IHNlbWFpbmUg4pyU?=
            Date: Mon, 3 Mar 2025 09:05 +0100 (CET)
            Message-ID: <n1@cafe.fr>
            List-Unsubscribe: <mailto:stop@cafe.fr?subject=stop%20menu>, <https://cafe.fr/stop?u=1>
            List-Unsubscribe-Post: List-Unsubscribe=One-Click
            Authentication-Results: mx.ici.fr; spf=pass smtp.mailfrom=cafe.fr; dmarc=fail header.from=cafe.fr
            Content-Type: multipart/mixed; boundary="M"

            --M
            Content-Type: multipart/related; boundary=R

            --R
            Content-Type: text/html; charset=iso-8859-1
            Content-Transfer-Encoding: quoted-printable

            <p>Plat du jour&nbsp;: r=F4ti</p><img src=3D"cid:logo@cafe"><p>=C0 bient=F4t,=
             l'=E9quipe</p>
            --R
            Content-Type: image/png
            Content-ID: <logo@cafe>

            PNG
            --R--
            --M
            Content-Type: application/pdf
            Content-Disposition: attachment;
             filename*0*=UTF-8''carte%20d%27hiver;
             filename*1=".pdf"
            Content-Transfer-Encoding: base64

            JVBERi0xLjQK
            --M
            Content-Type: text/plain; name="notes.txt"
            Content-Transfer-Encoding: base64

            bm90ZXMgY291cMO
        """)
        val p = MIME.parse(raw)
        assertEquals(MailAddress("Café du Marché", "infos@cafe.fr"), p.from)
        assertEquals(listOf(), p.to)
        assertEquals("Menu de la semaine ✔", p.subject)
        // The expected value is the header's local time shifted by its +0100 offset to UTC.
        assertEquals(1740989100000L, p.date!!.time)
        // Only the failing result is reported. The spf=pass result before it does not count.
        assertEquals("dmarc=fail", p.authFailure)
        // The mailto target's percent-encoded subject is decoded.
        assertEquals("stop@cafe.fr" to "stop menu", p.unsubscribe!!.mailParts)
        assertEquals("https://cafe.fr/stop?u=1", p.unsubscribe!!.web)
        assertTrue(p.unsubscribe!!.oneClick && p.hints.listUnsubscribe)
        assertNull(p.textBody)
        // The soft line break joins "bientôt," to the next line, the non-breaking space becomes a
        // space, the cid image leaves nothing, and each paragraph is separated by a blank line.
        assertEquals("Plat du jour : rôti\n\nÀ bientôt, l'équipe", MIME.plainText(p.htmlBody!!))
        assertEquals(listOf("image/png", "application/pdf", "text/plain"), p.attachments.map { it.mimeType })
        // The inline image counts among attachments but is not downloadable. The PDF name joins
        // its two RFC 2231 segments, percent-decoding the first one as UTF-8.
        assertEquals(listOf("carte d'hiver.pdf", "notes.txt"), p.downloadableAttachments.map { it.filename })
        assertEquals("%PDF-1.4\n", String(p.attachments[1].data))
        // Dernier base64 tronqué (aperçu partiel) et frontière finale absente : lu quand même.
        assertEquals("notes coup", String(p.attachments[2].data).take(10))
        // The cid: reference is replaced by a data URI that carries the image part's bytes.
        assertTrue("data:image/png;base64,UE5H" in p.htmlWithInlineImages!!)
        val meta = MessageMeta.from("a1", "INBOX", ImapFetched().apply { body = raw })
        // The List-Unsubscribe headers make this message a newsletter.
        assertEquals(MailCategory.newsletter, meta.category)
        assertEquals("Plat du jour : rôti À bientôt, l'équipe", meta.preview)
    }

    @Test
    fun textRules() {
        val html = "<html><head><style>p{color:red}</style></head><body><script>x()</script>" +
            "<div>Un<br>deux</div><div>trois &amp; &eacute;t&#233; &#x263A;</div><ul><li>a</li><li>b</li></ul><!-- c --></body></html>"
        // Head, style, script and comments are dropped. br and div give line breaks. Named,
        // decimal and hex entities are decoded. List items get bullets after a blank line.
        assertEquals("Un\ndeux\ntrois & été ☺\n\n• a\n• b", MIME.plainText(html))
        // All five characters &, <, >, " and ' are escaped, with the apostrophe as a numeric
        // entity.
        assertEquals("&lt;a href=&quot;x&quot;&gt;l&#39;été &amp;", MIME.escapeHTML("<a href=\"x\">l'été &"))
        // The bracketed URL, the combining grapheme joiners and the dash rule disappear. The rest
        // collapses to single spaces within 180 characters.
        assertEquals("Lire en ligne Bonjour", MIME.collapse(MIME.readablePreview("Lire en ligne <https://x.fr/a?b>\u034F\u034F\n------\nBonjour"), 180))
        // Runs of spaces collapse first. The result is then cut to 5 characters, counting the
        // trailing ellipsis.
        assertEquals("abcd…", MIME.collapse("abcd  efgh", 5))
        // Texte sans jeu déclaré : UTF-8 s'il est valide, sinon Windows-1252 ; rien d'illisible ne fait échouer.
        assertEquals("déjà", MIME.parse("Subject: x\n\ndéjà".toByteArray()).textBody)
        // Removing the last byte leaves an incomplete UTF-8 sequence. It is dropped rather than
        // switching the whole text to Windows-1252.
        assertEquals("déj", MIME.parse("Subject: x\n\ndéjà".toByteArray().let { it.copyOf(it.size - 1) }).textBody)
        // 0x80 alone is not valid UTF-8, so the body falls back to Windows-1252, where 0x80 is €
        // and 0xE0 is à.
        assertEquals("d€jà", MIME.parse("Subject: x\r\n\r\n".toByteArray() + byteArrayOf(0x64, 0x80.toByte(), 0x6A, 0xE0.toByte())).textBody)
        val rien = MIME.parse(ByteArray(0))
        // Empty input still parses, with an empty subject and no sender.
        assertEquals("" to null, rien.subject to rien.from)
        // The multipart type alone flags attachments, even though the body holds only an
        // unfinished boundary.
        assertTrue(MIME.parse("Content-Type: multipart/mixed\r\n\r\n--x".toByteArray()).announcesAttachments)
    }
}
