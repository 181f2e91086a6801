package fr.solrinix.plium.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Cache d'images décodées, agnostique de la plateforme via [Plateforme]. */
class Images(private val plateforme: Plateforme) {

    /**
     * Null results are cached too, so a missing or undecodable image is not retried until oublier
     * clears it.
     */
    private val cache = HashMap<String, ImageBitmap?>()

    /** Image depuis les ressources packagées. */
    fun ressource(chemin: String, largeurMax: Int? = null): ImageBitmap? =
        synchronized(cache) {
            // Each width is cached separately: "x@null" and "x@200" are distinct entries.
            cache.getOrPut("$chemin@$largeurMax") {
                plateforme.ressource(chemin)
                    ?.let { plateforme.image(it, largeurMax) }
            }
        }

    /** Image depuis des [octets] chargés à la demande. */
    fun fichier(cle: String, octets: () -> ByteArray?, largeurMax: Int? = null): ImageBitmap? =
        synchronized(cache) { cache.getOrPut("$cle@$largeurMax") { octets()?.let { plateforme.image(it, largeurMax) } } }

    fun oublier(prefixe: String) = synchronized(cache) {
        // The keys are copied by filter before removal, so the map is not changed while its key
        // set is being iterated.
        cache.keys.filter { it.startsWith(prefixe) }.forEach { cache.remove(it) }
    }
}
