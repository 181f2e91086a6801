package fr.solrinix.plium.moteur

/** Réponse d'une commande IMAP, découpée en segments. */
class ImapResponse(
    /**
     * Segments successifs de la réponse ; un segment peut être suivi d'un littéral
     * (`{n}` + `n` octets).
     */
    val segments: List<Pair<String, ByteArray?>>,
) {
    /** Texte du premier segment, vide s'il n'y en a pas. */
    val firstLine: String get() = segments.firstOrNull()?.first ?: ""

    /** Toute la réponse comme une suite de jetons, littéraux et parenthèses compris. */
    val tokens: List<ImapToken>
        get() {
            val all = mutableListOf<ImapToken>()
            for ((text, literal) in segments) {
                all += tokenize(text)
                // The literal follows the text of its own segment, which keeps the wire order.
                if (literal != null) all += ImapToken.Literal(literal)
            }
            return all
        }

    companion object {
        /**
         * Découper une ligne en jetons. Les jetons entre crochets (`[HIGHESTMODSEQ 42]`)
         * restent d'un seul tenant, y compris ce qu'ils contiennent d'espaces.
         */
        fun tokenize(text: String): List<ImapToken> {
            val tokens = mutableListOf<ImapToken>()
            var i = 0
            val count = text.length
            while (i < count) {
                when (text[i]) {
                    ' ' -> i++
                    '(' -> { tokens += ImapToken.Open; i++ }
                    ')' -> { tokens += ImapToken.Close; i++ }
                    '"' -> {
                        val value = StringBuilder()
                        i++
                        while (i < count && text[i] != '"') {
                            // A backslash makes the next character literal. A backslash that ends
                            // the line is kept as is.
                            if (text[i] == '\\' && i + 1 < count) i++
                            value.append(text[i])
                            i++
                        }
                        // This steps over the closing quote. On an unterminated string it passes
                        // the end, and the outer loop stops.
                        i++
                        tokens += ImapToken.Quoted(value.toString())
                    }
                    else -> {
                        val atom = StringBuilder()
                        var brackets = 0
                        // The first character always belongs to the atom, so each pass advances.
                        // Inside brackets, spaces and parentheses stay in the atom, so
                        // "[HIGHESTMODSEQ 42]" is one token. An unclosed "[" takes the rest of the
                        // line.
                        while (i < count) {
                            val c = text[i]
                            // A stray "]" never drives the depth below zero.
                            if (c == '[') brackets++
                            if (c == ']') brackets = maxOf(0, brackets - 1)
                            if (brackets == 0 && (c == ' ' || c == '(' || c == ')')) break
                            atom.append(c)
                            i++
                        }
                        tokens += ImapToken.Atom(atom.toString())
                    }
                }
            }
            return tokens
        }
    }
}
