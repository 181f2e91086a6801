/*
 * Lists the account kinds, serialized by constant name, so renaming one breaks stored data; label
 * wraps only the two descriptive names in L.
 */
package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

@Serializable
enum class ProviderKind {
    icloud, icloudCustom, gmail, outlook, imap;

    val label: String
        get() = when (this) {
            icloud -> "iCloud"
            icloudCustom -> L("iCloud, adresse personnalisée")
            gmail -> "Gmail"
            outlook -> "Hotmail / Outlook"
            imap -> L("Autre (IMAP)")
        }
}
