/*
 * Enumerates the search date ranges, each giving a display title through L.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L

import kotlinx.serialization.Serializable

@Serializable
enum class SearchPeriod {
    any, week, month, year;
    /**
     * The when is exhaustive, so a new constant needs a title here to compile.
     */
    val title: String get() = when (this) {
        any -> L("N'importe quand")
        week -> L("7 derniers jours")
        month -> L("30 derniers jours")
        year -> L("Cette année")
    }
}
