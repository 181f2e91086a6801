/*
 * Maps each ProviderKind to a fixed Preset of IMAP and SMTP server settings, an authentication
 * method, whether the server itself files sent mail, and a colour value stored as a Long. The when
 * has no else branch, so adding a ProviderKind value fails to compile until a branch is added
 * here.
 */
package fr.solrinix.plium.moteur

object Provider {
    class Preset(
        val imap: ServerConfig,
        val smtp: ServerConfig,
        val auth: AuthMethod,
        val serverSavesSent: Boolean,
        val colorHex: Long,
    )

    fun preset(kind: ProviderKind): Preset {
        return when (kind) {
            ProviderKind.gmail -> Preset(
                imap = ServerConfig("imap.gmail.com", 993, TransportSecurity.tls),
                smtp = ServerConfig("smtp.gmail.com", 465, TransportSecurity.tls),
                auth = AuthMethod.password, serverSavesSent = true, colorHex = 0x3B7BEA,
            )
            // Outlook is the only preset using oauth; its SMTP uses port 587 with STARTTLS, where
            // Gmail uses 465 with direct TLS.
            ProviderKind.outlook -> Preset(
                imap = ServerConfig("outlook.office365.com", 993, TransportSecurity.tls),
                smtp = ServerConfig("smtp-mail.outlook.com", 587, TransportSecurity.startTLS),
                auth = AuthMethod.oauth, serverSavesSent = true, colorHex = 0x0F6CBD,
            )
            // Both iCloud kinds share servers and settings and differ only in colour.
            ProviderKind.icloud, ProviderKind.icloudCustom -> Preset(
                imap = ServerConfig("imap.mail.me.com", 993, TransportSecurity.tls),
                smtp = ServerConfig("smtp.mail.me.com", 587, TransportSecurity.startTLS),
                auth = AuthMethod.password, serverSavesSent = false,
                colorHex = if (kind == ProviderKind.icloud) 0x1FA88F else 0xD9911B,
            )
            // The generic IMAP preset names no host; only its ports and security modes are set.
            ProviderKind.imap -> Preset(
                imap = ServerConfig("", 993, TransportSecurity.tls),
                smtp = ServerConfig("", 587, TransportSecurity.startTLS),
                auth = AuthMethod.password, serverSavesSent = false, colorHex = 0x7A8699,
            )
        }
    }
}
