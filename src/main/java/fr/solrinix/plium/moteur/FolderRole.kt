/*
 * Classifies an IMAP folder into a fixed role: first by its path, then by its special-use
 * attributes, and finally by its display name. Each role also maps to a French title passed
 * through L.
 */
package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

/** Folder roles, suggested by the LIST special-use flags (RFC 6154)
 *  when available, and by well-known names as a fallback. */
@Serializable
enum class FolderRole {
    inbox, flagged, drafts, sent, archive, junk, trash, all, other;

    val title get() = when (this) {
        inbox -> L("Boîte de réception")
        flagged -> L("Suivis")
        drafts -> L("Brouillons")
        sent -> L("Envoyés")
        archive -> L("Archives")
        junk -> L("Indésirables")
        trash -> L("Corbeille")
        all -> L("Tous les messages")
        other -> L("Dossier")
    }

    companion object {
        fun detect(path: String, name: String, attributes: List<String>): FolderRole {
            val flags = attributes.map { it.lowercase() }.toSet()
            // The path check comes first, so a folder whose path is INBOX in any letter case
            // becomes inbox even if it also carries \Sent or other flags.
            if (path.uppercase() == "INBOX") return inbox
            // Flags are lowercased, so \Sent and \SENT both match. When several flags are present,
            // the earliest check wins: \Drafts together with \Trash gives drafts. detect never
            // returns flagged.
            if ("\\sent" in flags) return sent
            if ("\\drafts" in flags) return drafts
            if ("\\trash" in flags) return trash
            if ("\\junk" in flags) return junk
            if ("\\archive" in flags) return archive
            if ("\\all" in flags) return all
            // Name-based fallback for servers without special-use
            return when (name.lowercase()) {
                "sent", "sent items", "sent messages", "sent mail", "éléments envoyés", "envoyés", "messages envoyés" -> sent
                "drafts", "brouillons" -> drafts
                "trash", "deleted", "deleted items", "deleted messages", "corbeille", "éléments supprimés" -> trash
                "junk", "junk email", "junk e-mail", "spam", "courrier indésirable", "indésirables", "bulk mail" -> junk
                "archive", "archives" -> archive
                else -> other
            }
        }
    }
}
