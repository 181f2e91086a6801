package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L
import kotlinx.serialization.Serializable

/**
 * Portée de la recherche : `all` (tout), `from` (expéditeur) ou `subject` (objet).
 * Les libellés affichés passent par `L`.
 */
@Serializable
enum class SearchField {
    /**
     * Lowercase constant names are the serialized form; renaming one changes the stored value.
     */
    all,
    from,
    subject;

    val title: String
        get() = when (this) {
            all -> L("Tout")
            from -> L("Expéditeur")
            subject -> L("Objet")
        }
}
