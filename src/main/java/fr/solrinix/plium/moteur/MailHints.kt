/*
 * Groups four hints about a message; flags default to false and texts to empty.
 */
package fr.solrinix.plium.moteur

data class MailHints(
    val listUnsubscribe: Boolean = false,
    val listID: Boolean = false,
    val precedence: String = "",
    val autoSubmitted: String = ""
)
