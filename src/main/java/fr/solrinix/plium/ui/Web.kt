package fr.solrinix.plium.ui

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Appels HTTP renvoyant le code, le texte de la réponse et, s'il s'agit d'un objet JSON,
 * cet objet. Une erreur réseau donne le code 0 et le message d'erreur en texte.
 */
object Web {
    class Reponse(val code: Int, val json: JsonObject?, val texte: String) {
        /**
         * Only 200 counts, so 201 or 204 are not ok.
         */
        val ok get() = code == 200
    }

    fun appel(
        url: String,
        methode: String = "GET",
        entetes: Map<String, String> = emptyMap(),
        corps: String? = null,
        delai: Int = 20000,
    ): Reponse = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = methode
        c.connectTimeout = delai
        c.readTimeout = delai
        c.instanceFollowRedirects = false  // les redirections ne sont pas suivies
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "Plium")
        entetes.forEach { (k, v) -> c.setRequestProperty(k, v) }
        // Headers must be set first: opening outputStream connects, and setRequestProperty fails
        // after that.
        if (corps != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(corps.toByteArray(Charsets.UTF_8)) }
        }
        val code = c.responseCode
        // At 400 and above, inputStream throws, so errorStream is read instead. It may be null,
        // which gives "".
        val flux = if (code >= 400) c.errorStream else c.inputStream
        val texte = flux?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        val json = try {
            // An array or plain text leaves json null, while texte keeps the body.
            Json.parseToJsonElement(texte) as? JsonObject
        } catch (e: Exception) {
            null
        }
        Reponse(code, json, texte)
    } catch (e: Exception) {
        Reponse(0, null, e.message ?: e.toString())
    }

    /**
     * Form encoding turns a space into "+".
     */
    fun encode(texte: String): String = URLEncoder.encode(texte, "UTF-8")
}
