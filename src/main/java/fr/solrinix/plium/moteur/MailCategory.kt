/*
 * Four serializable message categories, each with a display title built by L.
 */
package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

@Serializable
enum class MailCategory {
    person, notification, newsletter, receipt;

    val title: String
        get() = when (this) {
            person -> L("Personnes")
            notification -> L("Notifications")
            newsletter -> L("Lettres d'info")
            receipt -> L("Achats")
        }
}
