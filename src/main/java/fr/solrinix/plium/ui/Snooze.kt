/*
 * Serializable snooze record; returnedAt stays null and subject and sender stay empty unless
 * given.
 */
package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

@Serializable
data class Snooze(
    val until: Long,
    val returnedAt: Long? = null,
    val subject: String = "",
    val sender: String = "",
)
