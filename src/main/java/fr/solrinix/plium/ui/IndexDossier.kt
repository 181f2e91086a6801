package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MessageMeta
import kotlinx.serialization.Serializable

/** Index local d'un dossier : [uidValidity] et métadonnées des messages. */
@Serializable
internal data class IndexDossier(
    val uidValidity: Long? = null,
    val mails: List<MessageMeta> = emptyList(),
)
