package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

/**
 * État de suivi.
 */
@Serializable
data class TrackingState(
    val active: Boolean = true,
    val reason: String = "",
    val message: String = "",
    val quota: Int = 200,
    val sentToday: Int = 0,
    val maxRecipients: Int = 10,
    val day: String = "",
    /** null si la valeur n'est pas renseignée. */
    val offered: Boolean? = null,
)
