package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

/** Réglage d'apparence. */
@Serializable enum class Apparence { systeme, clair, sombre }
