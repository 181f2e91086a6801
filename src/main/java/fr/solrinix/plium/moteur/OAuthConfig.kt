/*
 * Holds the OAuth client credentials, endpoints and scopes for one mail provider, and can be
 * serialized. The companion factories build Microsoft and Google presets. Each endpoint URL can be
 * replaced by a JVM system property and otherwise uses the provider's public default.
 */
package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

@Serializable
data class OAuthConfig(
    val clientID: String,
    val clientSecret: String = "",  // vide pour Microsoft, requis pour Google
    val authorizeURL: String,
    val tokenURL: String,
    val scopes: String,
    val redirectURI: String? = null
) {
    /**
     * The Microsoft tenant is inserted into both default URLs, so tenant "organizations" gives
     * .../organizations/oauth2/v2.0/token. A system property replaces the whole URL, and the
     * tenant is then ignored.
     */
    companion object {
        // Microsoft — tenant commun par défaut, pas de client secret
        fun microsoft(clientID: String, tenant: String = "common") = OAuthConfig(
            clientID = clientID,
            authorizeURL = System.getProperty("plium.oauth.microsoft.authorize", "https://login.microsoftonline.com/$tenant/oauth2/v2.0/authorize"),
            tokenURL     = System.getProperty("plium.oauth.microsoft.token", "https://login.microsoftonline.com/$tenant/oauth2/v2.0/token"),
            scopes       = "https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send offline_access"
        )

        // Google Gmail
        fun google(clientID: String, clientSecret: String, redirectURI: String? = null) = OAuthConfig(
            clientID = clientID,
            clientSecret = clientSecret,
            authorizeURL = System.getProperty("plium.oauth.google.authorize", "https://accounts.google.com/o/oauth2/v2/auth"),
            tokenURL     = System.getProperty("plium.oauth.google.token", "https://oauth2.googleapis.com/token"),
            scopes       = "https://mail.google.com/",
            redirectURI  = redirectURI
        )
    }
}
