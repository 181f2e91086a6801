/*
 * Builds a serializable summary of one IMAP message within an account and folder. The companion's
 * from() parses the fetched MIME body, fills fallbacks for a missing sender, subject and date, and
 * classifies the message. The result then passes through withFlags, so its seen, flagged and
 * answered states come from the server's flag list. looksCut reports when the resulting summary is
 * degraded.
 */
package fr.solrinix.plium.moteur

import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
data class MessageMeta(
    val id: String,
    val accountID: String,
    val folderPath: String,
    val uid: Long,
    val messageID: String,
    val inReplyTo: String,
    val subject: String,
    val from: MailAddress,
    val to: List<MailAddress>,
    val cc: List<MailAddress>,
    val date: Long,          // ms epoch
    val preview: String,
    val seen: Boolean,
    val flagged: Boolean,
    val answered: Boolean,
    val hasAttachment: Boolean,
    val size: Int,
    val references: List<String>? = null,
    val category: MailCategory? = null,
) {
    /** Aperçu dégradé : expéditeur inconnu OU texte commençant par `<` sans `>`. */
    val looksCut: Boolean
        get() = from.email == UNKNOWN_SENDER ||
            (preview.startsWith("<") && !preview.contains(">"))

    /** Recopie de ce message avec les drapeaux IMAP appliqués. */
    fun withFlags(flags: List<String>): MessageMeta {
        // Flags are lowercased before matching, so "\Seen" and "\SEEN" both set seen; flags other
        // than these three are ignored.
        val f = flags.map { it.lowercase() }.toSet()
        return copy(
            seen = "\\seen" in f,
            flagged = "\\flagged" in f,
            answered = "\\answered" in f,
        )
    }

    companion object {
        const val UNKNOWN_SENDER = "inconnu@inconnu"

        /**
         * Joins the three keys with "|": account "a", folder "INBOX" and uid 42 give "a|INBOX|42".
         */
        fun makeID(accountID: String, folderPath: String, uid: Long): String =
            "$accountID|$folderPath|$uid"

        /** Construit les métadonnées à partir d'un message IMAP récupéré et de son corps MIME. */
        fun from(accountID: String, folderPath: String, fetched: ImapFetched): MessageMeta {
            // A null body is parsed as an empty byte array instead of being skipped.
            val envelope = MIME.parse(fetched.body ?: ByteArray(0))
            // A missing sender becomes UNKNOWN_SENDER, which looksCut then reports as degraded.
            val from = envelope.from ?: MailAddress("", UNKNOWN_SENDER)
            val subject = envelope.subject.ifEmpty { L("(sans objet)") }
            // The date falls back from the server's internal date to the header date, then to the
            // current time. References keep only the last 30 entries, and an empty list becomes
            // null. The three false flags are placeholders that withFlags overwrites.
            return MessageMeta(
                id = makeID(accountID, folderPath, fetched.uid),
                accountID = accountID,
                folderPath = folderPath,
                uid = fetched.uid,
                messageID = envelope.messageID,
                inReplyTo = envelope.inReplyTo,
                subject = subject,
                from = from,
                to = envelope.to,
                cc = envelope.cc,
                date = (fetched.internalDate ?: envelope.date ?: Date()).time,
                preview = envelope.preview,
                seen = false,
                flagged = false,
                answered = false,
                hasAttachment = envelope.announcesAttachments,
                size = fetched.size,
                references = envelope.references.takeIf { it.isNotEmpty() }?.takeLast(30),
                category = Triage.classify(from.email, subject, envelope.hints),
            ).withFlags(fetched.flags)
        }
    }
}
