package fr.solrinix.plium.ui

/** Périodes possibles. */
enum class Periode { semaine, mois, annee }
