package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L

/**
 * Catalogue des fonds thématiques, clairs et sombres.
 *
 * Le fond personnalisé (photo de l'utilisateur) est un identifiant spécial,
 * distinct pour chaque mode.
 */
object Fonds {

    const val clairParDefaut = "foret"
    const val sombreParDefaut = "nuit-calme"
    const val photoClaire = "photo-claire"
    const val photoSombre = "photo-sombre"

    /** Tous les fonds de base (sans les fonds photo). */
    val tous: List<ChoixFond> = listOf(
        // Sombres
        ChoixFond("nuit-calme", "Nuit calme", true),
        ChoixFond("nuit", "Nuit étoilée", true),
        ChoixFond("crepuscule", "Crépuscule", true),
        ChoixFond("aurore", "Aurore boréale", true),
        ChoixFond("lac-nuit", "Lac de minuit", true),
        ChoixFond("foret-nuit", "Forêt de nuit", true),
        ChoixFond("ocean-nuit", "Océan de nuit", true),
        ChoixFond("ardoise", "Ardoise", true),
        // Clairs
        ChoixFond("foret", "Forêt", false),
        ChoixFond("brume", "Brume du matin", false),
        ChoixFond("dunes", "Dunes", false),
        ChoixFond("lac-ete", "Lac d'été", false),
        ChoixFond("aube", "Aube rose", false),
        ChoixFond("ocean", "Océan", false),
        ChoixFond("papier", "Neige", false),
    )

    /** Fonds de base pour le mode fourni. */
    fun choix(dark: Boolean): List<ChoixFond> = tous.filter { it.dark == dark }

    /**
     * Identifiant utilisable pour le mode fourni : le fond photo du mode ou un
     * fond de base du même mode, sinon le fond par défaut du mode.
     */
    fun valide(id: String?, dark: Boolean): String {
        val photo = if (dark) photoSombre else photoClaire
        // A photo identifier is kept only for its own mode, so "photo-claire" asked for in dark
        // mode falls back to the default.
        if (id == photo) return photo
        // A null id, an unknown id, or an id from the other mode gets the default. For example,
        // valide("nuit", false) returns "foret".
        if (id != null && tous.any { it.id == id && it.dark == dark }) return id
        return if (dark) sombreParDefaut else clairParDefaut
    }

    /**
     * Any id missing from tous, photo identifiers included, is labelled as the user's photo.
     */
    fun nom(id: String): String =
        tous.firstOrNull { it.id == id }?.let { L(it.label) } ?: L("Votre photo")
}
