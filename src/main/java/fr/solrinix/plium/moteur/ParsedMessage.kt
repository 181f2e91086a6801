package fr.solrinix.plium.moteur

import java.util.Base64
import java.util.Date

/**
 * Inline parts live in attachments too. The getters below read htmlBody and the content IDs to
 * decide what appears inline and what is listed for download.
 */
class ParsedMessage {
    var subject: String = ""
    var from: MailAddress? = null
    var to: List<MailAddress> = listOf()
    var cc: List<MailAddress> = listOf()
    var replyTo: List<MailAddress> = listOf()
    var date: Date? = null
    var messageID: String = ""
    var inReplyTo: String = ""
    var references: List<String> = listOf()
    var textBody: String? = null
    var htmlBody: String? = null
    val attachments: ArrayList<MailAttachment> = ArrayList()
    var announcesAttachments: Boolean = false
    var hints: MailHints = MailHints()
    var authFailure: String? = null
    var unsubscribe: Unsubscribe? = null

    /** Aperçu en une ligne : d'abord le texte brut (sans les lignes citées `>`,
     *  limité aux 4000 premiers caractères), sinon le HTML. */
    val preview: String
        get() {
            textBody?.takeIf { it.isNotBlank() }?.let {
                // Only the first 4000 characters are split, which bounds the work on long bodies.
                // Quoted `>` lines are dropped so a reply previews its new text.
                val contenu = it.take(4_000).lines().filterNot { it.startsWith(">") }
                return MIME.collapse(MIME.readablePreview(contenu.joinToString(" ")), 180)
            }
            // Used when there is no text body or it is blank. With no body at all, the preview is
            // "".
            return htmlBody?.let { MIME.collapse(MIME.readablePreview(MIME.plainText(it)), 180) } ?: ""
        }

    /** Le HTML avec les `cid:` des images remplacés par leurs octets inlinés en `data:`. */
    val htmlWithInlineImages: String?
        get() {
            var html = htmlBody ?: return null
            for (a in attachments) {
                // An empty ID would turn into a bare "cid:" and replace the start of every cid
                // reference.
                if (a.contentID.isEmpty()) continue
                val uri = "data:${a.mimeType};base64," +
                    Base64.getEncoder().encodeToString(a.data)
                // Every occurrence is replaced. Base64 adds about a third, so a 300 KB image
                // becomes about 400 KB of HTML.
                html = html.replace("cid:${a.contentID}", uri)
            }
            return html
        }

    /** Les pièces jointes à afficher sous le corps. Celles que ce corps utilise (par
     *  leur cid) s'y voient en place et ne sont pas reprises ici. */
    val downloadableAttachments: List<MailAttachment>
        get() = attachments.filter {
            // Non-inline parts are always listed. Inline parts are listed too unless this HTML
            // references their cid.
            !(it.isInline && it.contentID.isNotEmpty() &&
                htmlBody?.contains("cid:${it.contentID}") == true)
        }
}
