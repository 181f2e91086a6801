package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

/**
 * Organisation et triage : relances programmées, marqueurs, dossiers
 * récents, recherches enregistrées, règles, vues rangées/masquées, réglages, etc.
 */
@Serializable
data class OrganisationData(
    val snoozes: Map<String, Snooze> = emptyMap(),
    val marks: Map<String, MailMark> = emptyMap(),
    val dismissed: Set<String> = emptySet(),
    val recentFolders: List<String> = emptyList(),
    val searches: List<SavedSearch> = emptyList(),
    val rules: List<MailRule> = emptyList(),
    val hidden: Set<String> = setOf("vue.digest"),
    val folded: Set<String> = setOf("autres", "traiter"),
    val followUpDays: Int = 3,
    val looks: Map<String, FolderLook> = emptyMap(),
)
