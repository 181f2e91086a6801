package fr.solrinix.plium.moteur

/** Identity and visible UID state of a folder. */
class FolderSurvey(
    val uidValidity: Long,
    val uids: List<Long> = emptyList(),
    val unseen: Set<Long> = emptySet(),
    val flagged: Set<Long> = emptySet(),
)
