/*
 * A serializable setting for which new mails trigger a notification, from all through none, with a
 * display title for each level obtained from L.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L
import kotlinx.serialization.Serializable

/** Niveau de notification des nouveaux mails. */
@Serializable
enum class NotifyLevel {
    all, persons, priority, none;

    val title: String
        get() = when (this) {
            all -> L("Tous les nouveaux mails")
            persons -> L("Personnes seulement")
            priority -> L("Prioritaires seulement")
            none -> L("Aucune")
        }
}
