/*
 * One outgoing attachment: file name, MIME type and raw content.
 */
package fr.solrinix.plium.moteur

class OutgoingAttachment(
    val filename: String,
    val mimeType: String,
    val data: ByteArray,
)
