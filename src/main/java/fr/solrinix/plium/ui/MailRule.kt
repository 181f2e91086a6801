/*
 * Describes a serializable sorting rule and tests it against message metadata: matches trims the
 * rule's text, passes it through sansAccents, then looks for it inside the chosen field of a
 * MessageMeta. Field and Action give display titles built with L.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.MessageMeta
import fr.solrinix.plium.moteur.sansAccents
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Une règle de tri automatique : tout message reçu qui correspond au motif
 * reçoit l'action choisie.
 */
@Serializable
data class MailRule(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = true,
    val field: Field = Field.from,
    val text: String = "",
    val action: Action = Action.move,
    /** Compte sur lequel la règle s'applique. */
    val accountID: String? = null,
    val folderPath: String? = null,
) {
    @Serializable
    enum class Field {
        from,
        to,
        subject;

        val title: String
            get() =
                when (this) {
                    from -> L("L'expéditeur")
                    to -> L("Un destinataire")
                    subject -> L("L'objet")
                }
    }

    @Serializable
    enum class Action {
        move,
        archive,
        trash,
        markRead,
        flag;

        val title: String
            get() =
                when (this) {
                    move -> L("Déplacer vers un dossier")
                    archive -> L("Archiver")
                    trash -> L("Mettre à la corbeille")
                    markRead -> L("Marquer comme lu")
                    flag -> L("Suivre")
                }
    }

    /**
     * A blank text never matches: "  " trims to empty and returns false before any field is read.
     */
    fun matches(m: MessageMeta): Boolean {
        val needle = sansAccents(text.trim())
        if (needle.isEmpty()) return false
        return when (field) {
            // Email and name are joined by a space, so one needle can span the end of the address
            // and the start of the name.
            Field.from -> sansAccents(m.from.email + " " + m.from.name).contains(needle)
            Field.to ->
                (m.to + m.cc).any {
                    sansAccents(it.email + " " + it.name).contains(needle)
                }
            Field.subject -> sansAccents(m.subject).contains(needle)
        }
    }
}
