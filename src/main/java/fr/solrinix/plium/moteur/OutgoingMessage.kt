/*
 * An email to send, with its recipients, bodies, threading headers and attachments.
 */
package fr.solrinix.plium.moteur

import java.util.Date
import java.util.UUID

/**
 * A missing messageID becomes <lowercase-uuid@domain>, where domain is the text after the sender's
 * last '@', or plium.local if there is none.
 */
class OutgoingMessage(
    val from: MailAddress,
    val to: List<MailAddress>,
    val cc: List<MailAddress> = emptyList(),
    val bcc: List<MailAddress> = emptyList(),
    val subject: String,
    val textBody: String,
    val htmlBody: String? = null,
    val attachments: List<OutgoingAttachment> = emptyList(),
    val inReplyTo: String = "",
    val references: List<String> = emptyList(),
    val date: Date = Date(),
    messageID: String? = null
) {
    // Identifiant généré à partir du domaine de l'expéditeur si absent
    val messageID: String = messageID
        ?: "<${UUID.randomUUID().toString().lowercase()}@${from.email.substringAfterLast('@', "plium.local")}>"

    /**
     * Order is to, cc, then bcc, and duplicates are kept.
     */
    fun getAllRecipients(): List<String> = (to + cc + bcc).map { it.email }
}
