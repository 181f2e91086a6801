package fr.solrinix.plium.moteur

import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * Un modèle d'e-mail : typographie, formule d'ouverture et de clôture, signature
 * par défaut, et le "petit plus" libre ([guidance]).
 */
@Serializable
data class Template(
    val id: String = UUID.randomUUID().toString(),
    /** Nom court du modèle. */
    val name: String,
    /** Police de l'e-mail. */
    val fontName: String = "Helvetica Neue",
    /** Taille de base du texte de l'e-mail. */
    val fontSize: Double = 14.0,
    /** Couleur du texte stockée en RVB `Long` (`0xRRGGBB`). */
    val colorHex: Long = 0x1A1A1AL,
    /** Formule d'ouverture (la salutation) — p. ex. « Bonjour {prenom}, ». */
    val opening: String = L("Bonjour {prenom},"),
    /** Formule de clôture — p. ex. « Bien cordialement, ». */
    val closing: String = L("Bien cordialement,"),
    /** id de la signature associée au modèle. */
    val signatureID: String? = null,
    /** Le « petit plus » : la direction donnée pour rédiger le corps de l'e-mail. */
    val guidance: String = "",

    /** Mise en page structurée optionnelle. */
    val layout: String? = null,
    /** Objet de l'e-mail. */
    val subject: String? = null,
    /** Corps de l'e-mail. */
    val body: String? = null,
    /** Adresses en copie (CC) du modèle. */
    val cc: List<String>? = null,
    /** Adresses en copie cachée (Cci) du modèle. */
    val bcc: List<String>? = null,
) {
    /** Ce modèle porte une vraie mise en page plutôt que le texte nu. */
    val usesLayout: Boolean get() = !layout.isNullOrBlank()

    /**
     * Le corps de l'e-mail : la salutation du modèle — avec `{prenom}` personnalisé —
     * puis [body], puis la clôture, séparés par une ligne vide. Les parties vides sont
     * sautées. Sans prénom, le jeton `{prenom}` est retiré de la salutation.
     */
    fun assemble(body: String, firstName: String?): String {
        // A null or whitespace-only first name counts as absent, and padding is trimmed before
        // substitution.
        val name = (firstName ?: "").trim()
        val greeting = if (name.isEmpty()) {
            // Strip the token with its leading space first, so "Bonjour {prenom}," becomes
            // "Bonjour," rather than "Bonjour ,"; the second replace catches a token with no space
            // before it.
            opening.replace(" {prenom}", "").replace("{prenom}", "")
        } else {
            opening.replace("{prenom}", name)
        }
        // Parts are trimmed and blank ones dropped, so an empty body yields "Bonjour Léa,\n\nBien
        // cordialement," with a single blank line between parts.
        return listOf(greeting, body, closing)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
    }
}
