/*
 * Exposes `Plateforme.dns(nom, type)` as a plain two-string function, passing both arguments
 * unchanged.
 */
package fr.solrinix.plium.ui

/** Référence à `Plateforme.dns`. */
internal class AjoutCompteDns(
    private val plateforme: Plateforme,
) : (String, String) -> List<String> {
    override fun invoke(nom: String, type: String): List<String> =
        plateforme.dns(nom, type)
}
