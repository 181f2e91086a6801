package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

/**
 * One tracked event. [detail] and [serial] are optional when decoding and
 * fall back to their defaults.
 */
@Serializable
data class TrackedEvent(
    val kind: String,
    val at: Long,
    val detail: String = "",
    val serial: Int = 0,
)
