package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

/** Une adresse, avec son nom quand l'expéditeur a pris la peine d'en mettre un. */
@Serializable
data class MailAddress(val name: String = "", val email: String) {
    /**
     * If the name contains "@", the email is shown instead.
     */
    val display: String
        get() = if (name.isNotEmpty() && !name.contains("@")) name else email

    val initials: String
        get() {
            // On prend de préférence les mots qui commencent par une majuscule.
            val source = name.ifEmpty { email }
            val mots = source.split(" ").filter { it.firstOrNull()?.isUpperCase() == true }
            val pris = mots.ifEmpty { source.split(" ") }
            // Empty pieces from repeated spaces are dropped. Example: "jean Dupont Martin" gives
            // "DM".
            return pris.mapNotNull { it.firstOrNull() }.take(2)
                .joinToString("") { it.uppercase() }
        }
}
