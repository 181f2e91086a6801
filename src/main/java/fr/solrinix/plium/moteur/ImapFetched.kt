/*
 * A mutable holder for one fetched message's UID, flags, internal date, size and body.
 */
package fr.solrinix.plium.moteur

import java.util.Date

class ImapFetched {
    var uid: Long = 0
    var flags: List<String> = ArrayList()
    var internalDate: Date? = null
    var size: Int = 0
    var body: ByteArray? = null
}
