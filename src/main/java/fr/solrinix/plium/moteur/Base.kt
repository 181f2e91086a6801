package fr.solrinix.plium.moteur

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.text.Normalizer

/** Localized string for [key]. */
fun L(key: String): String = Traductions.texte(key)

/**
 * Localized string with substitutions:
 * `%@` (next positional argument), `%1$@`, `%2$@`... (explicit index), and `%d`
 * (filled like `%@`). Unknown forms are left unchanged.
 */
fun LS(key: String, vararg values: String): String {
    val modele = L(key)
    val sb = StringBuilder()
    var prochain = 0
    var i = 0
    while (i < modele.length) {
        val c = modele[i]
        // A lone trailing % is copied as is.
        if (c != '%' || i + 1 >= modele.length) {
            sb.append(c); i++; continue
        }
        val suivant = modele[i + 1]
        when {
            // The counter advances even past the last value, so a missing argument renders as
            // nothing.
            suivant == '@' -> { if (prochain < values.size) sb.append(values[prochain]); prochain++; i += 2 }
            // Only one digit is read, so explicit indexes run from %1$@ to %9$@. This form does
            // not move the positional counter, e.g. "%2$@ %@" with ("a","b") gives "b a".
            suivant.isDigit() && i + 3 < modele.length && modele[i + 2] == '$' && modele[i + 3] == '@' -> {
                val idx = modele[i + 1].digitToInt(); if (idx in 1..values.size) sb.append(values[idx - 1]); i += 4
            }
            suivant == 'd' -> { if (prochain < values.size) sb.append(values[prochain]); prochain++; i += 2 }
            suivant == '%' -> { sb.append('%'); i += 2 }
            else -> { sb.append(c); i++ }
        }
    }
    return sb.toString()
}

/** Latin-1 decoding over [from, to): 1 byte = 1 char. */
fun latin1String(data: ByteArray, from: Int = 0, to: Int = data.size): String =
    String(data, from, to - from, Charsets.ISO_8859_1)

/** Strict UTF-8 decoding (fails on malformed or unmappable input), null on failure. */
fun utf8Strict(data: ByteArray): String? = try {
    // REPORT makes decode throw instead of inserting replacement characters, and the catch turns
    // that into null.
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(data)).toString()
} catch (_: Exception) {
    null
}

/** Accents/diacritics removed + lowercased. */
fun sansAccents(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

@JvmName("sansAccentsDe")
fun String.sansAccents(): String = sansAccents(this)

/** Start index of [pattern] within [from, until), -1 if absent. */
fun ByteArray.indexOf(pattern: ByteArray, from: Int = 0, until: Int = this.size): Int {
    // An empty pattern matches at the start of the window.
    if (pattern.isEmpty()) return from
    // When the pattern is longer than the window, the range is empty and -1 is returned.
    scan@ for (i in from..(until - pattern.size)) {
        for (j in pattern.indices) if (this[i + j] != pattern[j]) continue@scan
        return i
    }
    return -1
}
