package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable
import java.util.UUID

/** A message being written, kept in brouillons.json until it is sent. */
@Serializable
data class Draft(
    val id: String = UUID.randomUUID().toString(),
    val accountID: String,
    val fromAddress: String = "",
    val to: List<String> = emptyList(),
    val cc: List<String> = emptyList(),
    val subject: String = "",
    val body: String = "",
    val templateID: String? = null,
    val signatureID: String? = null,
    val repliedMessageID: String? = null,
    val citationHTML: String? = null,
    val scheduledAt: Long? = null,
    /** The rich editor's HTML; [body] stays its plain text. */
    val html: String? = null,
    /** Attached files, as paths under the data folder. */
    val attachments: List<String> = emptyList(),
)
