package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

// Cache d'un compte : dossiers et métadonnées des messages.
@Serializable
data class AccountCache(
    val folders: List<MailFolderInfo> = emptyList(),
    val messages: List<MessageMeta> = emptyList(),
    // UIDVALIDITY observé par dossier.
    val uidValidity: Map<String, Long> = emptyMap(),
)
