/*
 * Holds one serializable folder of a mail account; its id joins account and path.
 */
package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

@Serializable
data class MailFolderInfo(
    val accountID: String,
    val path: String,
    val name: String,
    val role: FolderRole,
    val selectable: Boolean = true,
    val parentPath: String? = null
) {
    /**
     * Account "a" with path "INBOX" gives the id "a|INBOX".
     */
    val id: String get() = "$accountID|$path"
}
