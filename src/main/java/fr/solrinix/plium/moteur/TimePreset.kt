package fr.solrinix.plium.moteur

/** Plage de temps prédéfinie : identifiant, libellé et date. */
data class TimePreset(val id: String, val label: String, val date: Long)
