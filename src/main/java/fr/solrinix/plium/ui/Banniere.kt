package fr.solrinix.plium.ui

/** Bannière transitoire, avec une action d'annulation facultative. */
class Banniere(val texte: String, val annuler: (() -> Unit)? = null, val id: Long = System.nanoTime())
