package fr.solrinix.plium.ui

/** Périodes possibles. */
private enum class Periode { semaine, mois, annee }
