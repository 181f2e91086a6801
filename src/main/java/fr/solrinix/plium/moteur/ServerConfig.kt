package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

/** The server related settings grouped together. */
@Serializable
data class ServerConfig(
    val host: String,
    val port: Int,
    val security: TransportSecurity
)
