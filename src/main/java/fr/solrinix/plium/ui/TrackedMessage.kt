/*
 * Serializable record of a sent message with its recipients, send time and tracked events.
 */
package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

/**
 * Input missing an events field still decodes, with events set to an empty list.
 */
@Serializable
data class TrackedMessage(
    val id: String,
    val messageID: String,
    val accountID: String,
    val subject: String,
    val to: List<String>,
    val sentAt: Long,
    val events: List<TrackedEvent> = emptyList(),
)
