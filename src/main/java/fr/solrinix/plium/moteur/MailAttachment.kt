package fr.solrinix.plium.moteur

/** Une pièce jointe. */
class MailAttachment(
    val filename: String,
    val mimeType: String,
    val data: ByteArray,
    /** Identifiant pour s'y référer, comme dans <img src="cid:photo1">. */
    val contentID: String,
    val isInline: Boolean,
)
