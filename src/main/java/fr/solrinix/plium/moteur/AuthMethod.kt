package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

/** Authentication method: classic password, or OAuth. */
@Serializable
enum class AuthMethod { password, oauth }
