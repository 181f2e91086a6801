/*
 * Describes a named search with its text and filters; each new instance defaults to a random UUID
 * id.
 */
package fr.solrinix.plium.ui

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class SavedSearch(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val text: String,
    val filters: SearchFilters = SearchFilters(),
)
