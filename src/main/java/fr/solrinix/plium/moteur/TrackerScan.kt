package fr.solrinix.plium.moteur

/** Résultat d'une recherche de pixels de suivi : HTML, noms relevés et leur nombre. */
data class TrackerScan(val html: String, val names: List<String>, val count: Int)
