/*
 * Checks the writing side and the display side of mail through assertions on exact strings.
 * Templates and signatures are assembled, then rendered into an HTML layout and into plain text.
 * The tracking ids and links written at send time are checked against what the tracker scanner
 * later detects. Link, attachment, file-name and header safety rules, unsubscribe parsing, and the
 * dark-mode classification and darkening of incoming HTML are each pinned by examples.
 */
package fr.solrinix.plium.moteur

import java.net.URLDecoder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Ce que l'on écrit (modèle, signature, mise en page, suivi) et ce que l'on affiche (pixels, liens, mode sombre). */
class AffichageTest {
    @Test
    fun templateSignatureLayout() {
        val modele = Template(name = "Devis", opening = "Bonjour {prenom},", closing = "Bien à vous,",
            layout = "<html><body class=\"m\"><header>Plium &amp; Cie</header>[TEXTE]<footer>[signature]</footer></body></html>")
        // The padded first name is trimmed into {prenom}. Opening, body and closing are then
        // joined by blank lines.
        val corps = modele.assemble("Voici le devis <v2>.", "  Léa ")
        assertEquals("Bonjour Léa,\n\nVoici le devis <v2>.\n\nBien à vous,", corps)
        // A blank body is left out entirely. A null first name removes the placeholder together
        // with the space before it.
        assertEquals("Bonjour,\n\nBien à vous,", modele.assemble(" ", null))
        val sig = Signature(name = "Pro", text = "<b>Léa</b><br>Plium &amp; Cie", isHTML = true)
        assertEquals("Léa\nPlium & Cie", sig.plain)
        val html = MailLayout.render(modele.layout!!, corps, sig.htmlFragment)
        // The layout's [TEXTE] is replaced by paragraphs carrying an inline margin. The header's
        // existing entity is kept as written, while the body text is escaped.
        assertTrue("<header>Plium &amp; Cie</header><p style=\"margin:0 0 12px 0\">Bonjour Léa,</p>" in html)
        assertTrue("devis &lt;v2&gt;.</p>" in html && "<footer><b>Léa</b><br>Plium &amp; Cie</footer>" in html)
        // The plain rendering keeps the layout's text with entities decoded, then the body, then
        // the signature, separated by blank lines.
        assertEquals("Plium & Cie\n\n$corps\n\nLéa\nPlium & Cie", MailLayout.renderPlain(modele.layout!!, corps, sig.plain))
        // Sans [texte], le contenu suit la balise <body> ; une signature texte est échappée.
        val simple = Signature(name = "S", text = "Léa <lea@x.fr>\nTél. 01")
        assertEquals("<body id=b><p style=\"margin:0 0 12px 0\">Salut</p>--Léa &lt;lea@x.fr&gt;<br>Tél. 01</body>",
            MailLayout.render("<body id=b>--[signature]</body>", "Salut", simple.htmlFragment))
    }

    @Test
    fun trackingThenTrackers() {
        val url = "https://services.example/suivi.php"
        val id = Tracking.newID("ABCDE12345")
        // The id is the given prefix, a hyphen and 16 lowercase letters or digits.
        assertTrue(Regex("ABCDE12345-[a-z0-9]{16}").matches(id))
        val html = "<div><a href=\"https://shop.fr/p?a=1&amp;b=2\">x</a> <a href='mailto:a@b.fr'>m</a></div></body>"
        val out = Tracking.inject(html, url, id, "secret", liens = true)
        val lien = Regex("href=\"([^\"]*)\"").find(out)!!.groupValues[1].replace("&amp;", "&")
        val q = lien.substringAfter('?').split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // The first link is rewritten to the tracking URL with exactly three parameters: the id,
        // the original URL with its &amp; decoded, and a 32-character value.
        assertEquals(mapOf("lien" to id, "u" to "https://shop.fr/p?a=1&b=2", "s" to q["s"]), q)
        assertEquals(32, q.getValue("s").length)
        // The mailto link is left as it was. The output must end with a quoted attribute right
        // before </body>.
        assertTrue("href='mailto:a@b.fr'" in out && out.endsWith("\"></body>"))
        assertFalse("lien=" in Tracking.inject(html, url, id, "secret", liens = false))
        // Le lecteur de Plium reconnaît le pixel qu'il vient d'écrire.
        assertEquals(listOf("services.example"), Trackers.scan(out).names)

        val courrier = "<img src=\"https://x.list-manage.com/track/open.php?u=1\"><img src='https://cdn.fr/a.png' width=600>" +
            "<img style=\"display: none\" src=\"//t.mailjet.com/o\"><img src=https://pix.fr/p.gif width=\"1\" height=\"300\">"
        val scan = Trackers.scan(courrier)
        // Three images are removed: a known sender's open pixel, a hidden one, and one 1 px wide
        // despite its 300 px height. Known hosts get a provider name and unknown ones their host.
        // The 600 px image stays.
        assertEquals(TrackerScan("<img src='https://cdn.fr/a.png' width=600>", listOf("Mailchimp", "Mailjet", "pix.fr"), 3), scan)
        val (bloque, n) = Trackers.blockRemoteImages(scan.html + "<td style=\"background:url('https://b.fr/f.jpg')\">")
        // Both the remaining image and the CSS background count as blocked. The src moves to
        // data-plium-src, and the url becomes about:blank followed by the host.
        assertEquals(2, n)
        assertTrue("data-plium-src='https://cdn.fr" in bloque && "url('about:blank#b.fr" in bloque)
    }

    @Test
    fun safetyRules() {
        assertFalse(Safety.isSuspiciousLink("https://plium.fr/a"))
        // One failing case each: plain http, user info before the host, a punycode host, an IP
        // literal, a space, and a script scheme. The URL is passed as the failure message.
        listOf("http://plium.fr", "https://a@plium.fr", "https://xn--plum-9qa.fr", "https://10.0.0.1/x", "https://a b", "javascript:x")
            .forEach { assertTrue(Safety.isSuspiciousLink(it), it) }
        assertTrue(Safety.isRiskyAttachment("facture.PDF.exe") && Safety.isRiskyAttachment("LISEZMOI"))
        assertFalse(Safety.isRiskyAttachment("photo.jpg"))
        // Path separators cannot survive in the name. A name made only of dots falls back to a
        // fixed default.
        assertEquals("-..-etc-passwd", Safety.filename("../../etc/passwd"))
        assertEquals("piece-jointe", Safety.filename("..."))
        // The bidirectional override and the CR LF leave two spaces between a and b, so no line
        // break can enter a header.
        assertEquals("a  b", Safety.headerValue("a\u202E\r\nb"))
        assertFalse(Safety.isValidEmail("a@b") || Safety.isValidEmail("a b@c.fr") || Safety.isValidEmail("@c.fr"))
        assertNull(Unsubscribe(mail = "mailto:<x>@y.fr").mailParts)
        // A percent sign not followed by a valid escape stays literal in the subject.
        assertEquals("stop@y.fr" to "100%", Unsubscribe(mail = "mailto:stop@y.fr?subject=100%").mailParts)
    }

    @Test
    fun darkMail() {
        assertEquals(DarkMail.Kind.adapts, DarkMail.kind("<style>@media (prefers-color-scheme: dark){}</style>"))
        assertEquals(DarkMail.Kind.designed, DarkMail.kind("<td bgcolor=\"#3366cc\">"))
        // Both hex and rgb() white backgrounds with dark or absent text colours count as simple.
        assertEquals(DarkMail.Kind.simple, DarkMail.kind("<body style=\"background:#fff\"><p style=\"color:#000\">x</p>"))
        assertEquals(DarkMail.Kind.simple, DarkMail.kind("<body style=\"background-color: rgb(255, 255, 255)\"><p>x</p>"))
        val sombre = DarkMail.darken("<body style=\"background-color:#ffffff;color:#111111\"><td bgcolor=white><font color=\"#fafafa\">")
        // White style and bgcolor backgrounds become transparent. The near-white font colour
        // attribute is left as is, and the body's dark text colour is removed.
        assertTrue("background-color:transparent" in sombre && "bgcolor=transparent" in sombre && "color=\"#fafafa\"" in sombre)
        assertFalse("color:#111111" in sombre)
    }
}
