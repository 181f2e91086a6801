package fr.solrinix.plium.moteur

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The current language and its texts. The key is the French text, which stands where the
 * language has no table (resource traductions/<langue>.json: {"French text": "translation"}).
 */
object Traductions {
    var langue: String = "fr"
        private set
    private var table: Map<String, String> = emptyMap()

    /** Switches to [code] ("auto" takes [systeme]); [charger] reads a packaged file, null when absent. */
    fun choisir(code: String, systeme: String, charger: (String) -> ByteArray?) {
        langue = if (code == "auto") systeme.substringBefore('-') else code
        table = charger("traductions/$langue.json")?.let { data ->
            runCatching { Json.parseToJsonElement(data.decodeToString()) as JsonObject }.getOrNull()
                ?.mapValues { it.value.jsonPrimitive.content }
        } ?: emptyMap()
    }

    fun texte(key: String): String = table[key] ?: key
}
