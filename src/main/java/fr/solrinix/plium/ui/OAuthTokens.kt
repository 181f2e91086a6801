package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

// Jetons OAuth (accès, rafraîchissement et instant d'expiration).
@Serializable
data class OAuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
)
