package fr.solrinix.plium.moteur

/** Un élément de donnée dans une réponse IMAP. */
sealed class ImapToken {
    /**
     * Through text, the atom NIL in any letter case reads as null.
     */
    data class Atom(val value: String) : ImapToken()
    /**
     * Through data, a quoted string is re-encoded as UTF-8.
     */
    data class Quoted(val value: String) : ImapToken()
    /**
     * This is not a data class, so two literals are equal only when they are the same object.
     */
    class Literal(val bytes: ByteArray) : ImapToken()
    object Open : ImapToken()
    object Close : ImapToken()

    /** Un texte. NIL vaut null. */
    val text: String?
        get() = when (this) {
            is Atom -> if (value.uppercase() == "NIL") null else value
            is Quoted -> value
            is Literal -> utf8Strict(bytes) ?: latin1String(bytes)
            else -> null
        }

    /** Du contenu brut tel qu'il sort du fil. */
    val data: ByteArray?
        get() = when (this) {
            is Literal -> bytes
            is Quoted -> value.toByteArray(Charsets.UTF_8)
            else -> null
        }
}
