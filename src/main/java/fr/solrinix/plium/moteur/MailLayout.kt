package fr.solrinix.plium.moteur

/** Mise en page HTML des messages : un gabarit avec les balises [texte] et
 *  [signature], qui s'applique au contenu rédigé ou à un contenu HTML déjà
 *  prêt. */
object MailLayout {

    /**
     * Matching is case-insensitive everywhere, so "[TEXTE]" or "[Signature]" also count as tags.
     */
    const val textTag = "[texte]"
    const val signatureTag = "[signature]"

    /** Vrai si le gabarit contient [texte], quelle que soit la casse. */
    fun hasTextTag(layout: String) = layout.contains(textTag, ignoreCase = true)

    /** Vrai si le gabarit contient [signature], quelle que soit la casse. */
    fun hasSignatureTag(layout: String): Boolean {
        return layout.contains(signatureTag, ignoreCase = true)
    }

    /** Le gabarit en HTML complet : [texte] accueille le contenu rédigé,
     *  [signature] la signature, les autres balises restent telles quelles.
     *  Sans balise [texte], le contenu suit le <body> ou, à défaut, précède
     *  le gabarit entier. */
    fun render(layout: String, text: String, signatureHTML: String) =
        renderBody(layout, MessageComposer.bodyHTML(text), signatureHTML)

    /** Mêmes règles que [render], mais [texte] reçoit un contenu HTML déjà
     *  prêt, inséré brut. */
    fun renderBody(layout: String, bodyHTML: String, signatureHTML: String): String {
        val page = buildString {
            pieces(layout).forEach {
                when (it) {
                    is Piece.Fixed -> append(it.text)
                    Piece.Text -> append(bodyHTML)
                    Piece.Signature -> append(signatureHTML)
                }
            }
        }
        // The search below scans the rendered page, signature included, not the raw layout.
        if (hasTextTag(layout)) return page

        // Pas de [texte] : le contenu rédigé entre dans le gabarit — juste
        // après le <body> s'il y en a un, en tête du gabarit sinon.
        val open = page.indexOf("<body", ignoreCase = true)
        if (open >= 0) {
            val close = page.indexOf('>', open)
            // Insertion goes after the '>' closing the tag, so "<body class=x>" keeps its
            // attributes. Without a '>', the content falls back to the top.
            if (close >= 0) return page.substring(0, close + 1) + bodyHTML +
                page.substring(close + 1)
        }
        return bodyHTML + page
    }

    /** Le gabarit en texte brut : les morceaux fixes passent par
     *  MIME.plainText, la signature est fournie en texte brut, les blocs
     *  vides tombent. Sans [texte], le contenu vient en tête. */
    fun renderPlain(layout: String, text: String, signaturePlain: String): String {
        val parts = mutableListOf<String>()
        if (!hasTextTag(layout)) parts.add(text)
        pieces(layout).forEach {
            when (it) {
                is Piece.Fixed -> parts.add(MIME.plainText(it.text))
                Piece.Text -> parts.add(text)
                Piece.Signature -> parts.add(signaturePlain)
            }
        }
        // Pieces are trimmed and empty ones dropped before joining with a blank line. Example:
        // text "Bonjour", layout "[signature]", signature "Paul" gives "Bonjour\n\nPaul".
        return parts.map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
    }

    private sealed class Piece {
        class Fixed(val text: String) : Piece()
        object Text : Piece()
        object Signature : Piece()
    }

    private fun pieces(layout: String): List<Piece> {
        val out = mutableListOf<Piece>()
        var rest = layout
        while (rest.isNotEmpty()) {
            val t = rest.indexOf(textTag, ignoreCase = true)
            val s = rest.indexOf(signatureTag, ignoreCase = true)
            val at: Int
            val tag: Piece
            val length: Int
            // The earliest tag wins. 7 and 11 are the lengths of "[texte]" and "[signature]".
            // Example: "A[texte]B[signature]" gives Fixed("A"), Text, Fixed("B"), Signature.
            if (t >= 0 && (s < 0 || t < s)) { at = t; tag = Piece.Text; length = 7 }
            else if (s >= 0) { at = s; tag = Piece.Signature; length = 11 }
            else { out.add(Piece.Fixed(rest)); break }
            // No empty Fixed piece is added before a tag at position 0. An empty layout yields an
            // empty list.
            if (at > 0) out.add(Piece.Fixed(rest.substring(0, at)))
            out.add(tag)
            rest = rest.substring(at + length)
        }
        return out
    }
}
