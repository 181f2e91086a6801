package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

/** Réglages propres au compte. */
@Serializable data class ReglagesCompte(
    val notify: NotifyLevel = NotifyLevel.all,
    val apercu: Boolean = true,
    val son: Boolean = true,
)
