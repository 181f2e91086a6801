package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

// Cache sérialisable des services : chaque champ absent reprend sa valeur par défaut.
@Serializable
internal data class ServicesCache(
    val compte: CompteInfo? = null,
    val etat: TrackingState = TrackingState(),
    val apres: Int = 0,
    val suiviActif: Boolean = true,
    val suiviLiens: Boolean = true,
    val reglagesVersion: Int = 0,
)
