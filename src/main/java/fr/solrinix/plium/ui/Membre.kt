package fr.solrinix.plium.ui

/**
 * Identité locale : identifiant, clé et signature.
 */
data class Membre(
    val id:        String,
    val cle:       String,
    val signature: String,
) {
    /** Format stocké : champs séparés par '|'. */
    val stocke: String get() = "$id|$cle|$signature"

    companion object {
        /** Parse une valeur stockée. Renvoie null si format invalide. */
        fun lire(texte: String?): Membre? {
            val parties = texte.orEmpty().split('|')
            // A '|' inside any field gives more than three parts, so such a value is rejected.
            if (parties.size != 3) return null
            val (id, cle, signature) = parties
            // The id must be exactly ten characters long.
            if (id.length != 10) return null
            if (cle.isEmpty() || signature.isEmpty()) return null
            return Membre(id, cle, signature)
        }
    }
}
