package fr.solrinix.plium.moteur

import kotlinx.serialization.Serializable

/** How a connection to a mail server is protected. */
@Serializable
enum class TransportSecurity { none, tls, startTLS }
