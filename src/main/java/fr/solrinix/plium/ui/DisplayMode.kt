/*
 * Two display options, serializable with kotlinx.serialization under their constant names.
 */
package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

@Serializable
enum class DisplayMode { clean, detailed }
