package fr.solrinix.plium.ui

/** Réduction d'image en vignette de côté [cote]. */
interface ReducteurImage {
    fun vignette(octets: ByteArray, cote: Int): ByteArray
}
