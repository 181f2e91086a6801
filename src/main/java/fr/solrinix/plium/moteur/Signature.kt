package fr.solrinix.plium.moteur

import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * A named signature.
 *
 * [isHTML] decides how the body is used: **plain** text goes through
 * [MessageComposer.signatureHTML] for the HTML form; **HTML** text is embedded as-is.
 *
 * Optional in the JSON, so [isHTML] is nullable, resolved through [usesHTML] (absent = plain).
 */
@Serializable
data class Signature(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val text: String,
    val isHTML: Boolean? = null
) {
    /**
     * Both plain and htmlFragment branch on this value, so a missing isHTML sends the text through
     * signatureHTML rather than embedding it, and plain returns it unconverted.
     */
    val usesHTML: Boolean get() = isHTML ?: false

    /** The signature as plain text, whatever it is stored as. */
    val plain: String get() = (if (usesHTML) MIME.plainText(text) else text).trim()

    /** The HTML form: an HTML signature embedded as-is, a plain one converted by [MessageComposer.signatureHTML]. */
    val htmlFragment: String get() = if (usesHTML) text.trim() else MessageComposer.signatureHTML(text)
}
