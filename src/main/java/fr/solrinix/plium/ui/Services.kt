package fr.solrinix.plium.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// Helpers d'extraction tolérants sur un objet JSON brut : get() renvoie simplement null
// si la clé est absente ou si la valeur n'est pas une primitive.
fun JsonObject.texte(cle: String): String? = (get(cle) as? JsonPrimitive)?.contentOrNull

/**
 * Absent, non-primitive or unparseable values all give 0, so a missing key reads like 0; a quoted
 * "42" still gives 42.
 */
fun JsonObject.entier(cle: String): Int {
    val v = (get(cle) as? JsonPrimitive) ?: return 0
    return v.intOrNull ?: v.contentOrNull?.toIntOrNull() ?: 0
}

/**
 * Unlike entier, any failure gives null rather than 0.
 */
fun JsonObject.long(cle: String): Long? {
    val v = (get(cle) as? JsonPrimitive) ?: return null
    return v.longOrNull ?: v.contentOrNull?.toLongOrNull()
}

fun JsonObject.oui(cle: String): Boolean? = (get(cle) as? JsonPrimitive)?.booleanOrNull

// Les mêmes, appelées sous forme de fonctions (PliumServices, IA).
@JvmName("texteDe") fun texte(o: JsonObject, cle: String): String? = o.texte(cle)
@JvmName("entierDe") fun entier(o: JsonObject, cle: String): Int = o.entier(cle)
@JvmName("longDe") fun long(o: JsonObject, cle: String): Long? = o.long(cle)
@JvmName("ouiDe") fun oui(o: JsonObject, cle: String): Boolean? = o.oui(cle)
