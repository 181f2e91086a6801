package fr.solrinix.plium.moteur

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * When a stored account has no id, decoding fills in a new random UUID, so each decode of the same
 * data yields a different id.
 */
@Serializable
data class MailAccount(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val kind: ProviderKind,
    val displayName: String,
    val address: String,            // adresse e-mail
    val username: String,           // identifiant IMAP (souvent == address)
    /** Identifiant SMTP, s'il diffère de l'IMAP. `null` = même que [username]. */
    val smtpUsername: String? = null,
    /** Adresses d'envoi secondaires (alias). */
    val aliases: List<String> = emptyList(),
    val imap: ServerConfig,
    val smtp: ServerConfig,
    val auth: AuthMethod,
    val oauth: OAuthConfig? = null,
    val colorHex: Long,             // couleur d'accentuation
    val serverSavesSent: Boolean,   // true = le serveur range lui-même "Éléments envoyés"
    /** Symbole de la teinte choisie par l'utilisateur ; `null` = automatique. */
    val iconName: String? = null,
    /**
     * Emoji choisi par l'utilisateur, remplace le cercle d'initiale. Stocké comme
     * le caractère lui-même. `null` = cercle d'initiale.
     */
    val avatar: String? = null,
    /** Modèle appliqué par défaut aux nouveaux brouillons de ce compte ; `null` = aucun. */
    val defaultTemplateID: String? = null,
    /**
     * Signature ajoutée par défaut aux nouveaux brouillons de ce compte ; `null`
     * = aucune.
     */
    val defaultSignatureID: String? = null,
) {
    /** Première lettre du libellé. */
    val initial: String
        get() = label.take(1)

    /**
     * Toutes les adresses d'envoi : l'adresse principale d'abord, puis les alias
     * qui en diffèrent.
     */
    val sendingAddresses: List<String>
        get() = listOf(address) + aliases.filter { it != address }

    /** Ce compte envoie-t-il depuis [email] (adresse principale, alias ou identifiant — casse ignorée) ? */
    fun owns(email: String): Boolean {
        val scrutiné = email.lowercase()
        // The IMAP username is checked too, since it may differ from every sending address. An
        // empty email matches only if one of these values is empty.
        return sendingAddresses.any { it.lowercase() == scrutiné } || username.lowercase() == scrutiné
    }
}
