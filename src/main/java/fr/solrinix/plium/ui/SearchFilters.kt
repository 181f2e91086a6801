/*
 * Holds serializable search filter choices; active is true once any field differs from its
 * default, because data-class equality compares every property.
 */
package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

@Serializable
data class SearchFilters(
    val field: SearchField = SearchField.all,
    val attachment: Boolean = false,
    val unread: Boolean = false,
    val flagged: Boolean = false,
    val period: SearchPeriod = SearchPeriod.any,
    val everywhere: Boolean = false,
) { val active: Boolean get() = this != SearchFilters() }
