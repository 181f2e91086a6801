package fr.solrinix.plium.moteur

import java.net.URLDecoder

/** Moyens de se désabonner d'un envoi par email. */
data class Unsubscribe(
    /** URL de désabonnement à ouvrir dans un navigateur. */
    var web: String? = null,
    /** Adresse de désabonnement, en général sous forme "mailto:". */
    var mail: String? = null,
    /** Vrai si le désabonnement se fait en un clic. */
    var oneClick: Boolean = false
) {
    /** Décompose un `mailto:` en cible et sujet (sujet par défaut `unsubscribe`). */
    val mailParts: Pair<String, String>?
        get() {
            val m = mail ?: return null
            // Only the exact "mailto:" and "MAILTO:" prefixes are removed.
            val rest = m.removePrefix("mailto:").removePrefix("MAILTO:")
            val address = rest.substringBefore('?')
            var subject = "unsubscribe"
            // Without '?', this yields a single empty pair, so the default subject stays. A later
            // subject parameter overrides an earlier one.
            rest.substringAfter('?', "").split("&").forEach { pair ->
                val (k, v) = pair.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                if (k.lowercase() == "subject" && v.isNotEmpty()) {
                    // Like the address below, a subject that fails to decode is kept raw.
                    subject = try { URLDecoder.decode(v, "UTF-8") } catch (e: Exception) { v }
                }
            }
            // If decoding fails, the raw address is kept and still has to pass validation.
            val decoded = try {
                URLDecoder.decode(address, "UTF-8")
            } catch (e: Exception) {
                address
            }
            return if (Safety.isValidEmail(decoded)) decoded to subject else null
        }
}
