package fr.solrinix.plium.moteur

/** What an account signs in with: a password, or an OAuth access token (XOAUTH2). */
sealed class Credential {
    data class Password(val value: String) : Credential()
    data class OAuthToken(val value: String) : Credential()
}
