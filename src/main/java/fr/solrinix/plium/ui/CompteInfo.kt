/*
 * Immutable account record read and written with kotlinx.serialization; every field has a default
 * value.
 */
package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, fields missing from the input decode to that default
 * instead of failing.
 */
@Serializable
data class CompteInfo(
    val email: String = "",
    val pro: Boolean = false,
    val proSource: String = "",
    val proFin: Long? = null,
    val stripe: Boolean = false,
    val version: Int = 0,
    val appareils: List<String> = emptyList(),
)
