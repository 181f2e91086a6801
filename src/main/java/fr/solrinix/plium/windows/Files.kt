package fr.solrinix.plium.windows

import java.net.URLConnection

/**
 * The type is guessed from the name alone, never from contents.
 */
internal object Files {
    /** Type MIME le plus probable pour un nom de fichier (repli octet-stream). */
    fun type(name: String): String =
        URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
}
