/*
 * Mutable message count, UID validity and next UID of a mailbox, all defaulting to zero.
 */
package fr.solrinix.plium.moteur

data class ImapMailboxStatus(
    var exists: Int = 0,
    var uidValidity: Long = 0,
    var uidNext: Long = 0
)
