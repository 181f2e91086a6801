package fr.solrinix.plium.windows

import java.net.URLConnection

/**
 * File-private; the type is guessed from the name alone, never from contents.
 */
private object Files {
    /** Type MIME le plus probable pour un nom de fichier (repli octet-stream). */
    fun type(name: String): String =
        URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
}
