package fr.solrinix.plium.moteur

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Mode sombre pour les mails. Les fonds neutres (blanc / transparent) laissent
 * voir le fond du lecteur ; les couleurs de texte sombres sont ÉCLAIRCIES
 * (moins saturées) plutôt que remplacées en blanc, pour préserver leur
 * identité. Ce qui est déjà clair reste tel quel.
 */
object DarkMail {

    /** Nature d'un mail vis-à-vis du mode sombre. */
    enum class Kind { adapts, simple, designed }

    /** Classe le mail : s'adapte au thème du système, simple, ou au design voulu. */
    fun kind(html: String): Kind {
        val h = html.lowercase()
        // The HTML is lowercased once, so none of the patterns below need a case-insensitive flag.
        if (Regex("""prefers-color-scheme\s*:\s*dark""").containsMatchIn(h) ||
            Regex("""<meta[^>]+name\s*=\s*["']?(supported-)?color-scheme["']?[^>]*dark""").containsMatchIn(h)
        ) return Kind.adapts

        // Image/texture de fond → design à respecter tel quel.
        if (Regex("""background-image\s*:|<[a-z]+[^>]*\sbackground\s*=\s*["']?[^\s"'>]""").containsMatchIn(h)) {
            return Kind.designed
        }

        // Tout fond (attribut ou CSS) qui n'est pas neutre (blanc / transparent)
        // = une couleur choisie → le petit design qu'on respecte tel quel.
        if (backgroundValues(h).any { !isNeutralBackground(it) }) return Kind.designed

        return Kind.simple
    }

    /** Valeurs de tous les fonds (attribut bgcolor et background/background-color CSS). */
    private fun backgroundValues(h: String): List<String> {
        val out = mutableListOf<String>()
        val patterns = listOf(
            """bgcolor\s*=\s*["']?([^\s"'>]+)""",
            """(?<![-\w])background(?:-color)?\s*:\s*([^;"'}!]+)"""
        )
        for (p in patterns) {
            for (m in Regex(p).findAll(h)) out.add(m.groupValues[1].trim())
        }
        return out
    }

    /** Vrai si la valeur est vide, transparente, blanche ou sans couleur propre. */
    fun isNeutralBackground(value: String): Boolean {
        val v = value.trim()
        if (v.isEmpty()) return true
        if (v in setOf("transparent", "none", "inherit", "initial", "unset", "white", "currentcolor")) return true
        // For shorthands like "white url(...)", only the leading token decides; a functional
        // notation such as "rgb(255, 255, 255)" is one token, spaces included.
        val first = Regex("""^[^\s(]*\([^)]*\)|^\S+""").find(v)?.value ?: v
        if (first in setOf("transparent", "none", "white")) return true
        // An unrecognised token (var(), a gradient, an unlisted name) counts as a chosen color.
        // This makes kind() return designed, and darken leaves the value unchanged.
        val c = parse(first) ?: return false // jeton non reconnu (var, couleur) → on préserve
        if (c.alpha < 0.05) return true       // quasi-transparent
        // The cutoff sits at about 237/255 per channel. #eeeeee counts as neutral, but #ededed
        // (0.929) does not.
        return c.r > 0.93 && c.g > 0.93 && c.b > 0.93
    }

    /** Adapte les couleurs de la page au fond sombre (style et présentation). */
    fun darken(html: String): String {
        var r = html
        // 1) <style>…</style>
        r = Regex("""(?is)(<style[^>]*>)(.*?)(</style>)""").replace(r) {
            it.groupValues[1] + recolorCSS(it.groupValues[2]) + it.groupValues[3]
        }
        // 2) attributs style="…"
        r = Regex("""(?i)(\sstyle\s*=\s*")([^"]*)(")""").replace(r) {
            it.groupValues[1] + recolorCSS(it.groupValues[2]) + it.groupValues[3]
        }
        r = Regex("""(?i)(\sstyle\s*=\s*')([^']*)(')""").replace(r) {
            it.groupValues[1] + recolorCSS(it.groupValues[2]) + it.groupValues[3]
        }
        // 3) attributs HTML de présentation
        r = Regex("""(?i)(\scolor\s*=\s*["']?)(#[0-9a-f]{3,8}|[a-z]+)(["']?)""").replace(r) {
            val light = lightened(it.groupValues[2]) ?: it.groupValues[2]
            it.groupValues[1] + light + it.groupValues[3]
        }
        // Un fond neutre (transparent/blanc) tombe avec le body → transparent
        // (pour voir le fond du lecteur). Un fond coloré est préservé.
        r = Regex("""(?i)(\sbgcolor\s*=\s*["']?)(#[0-9a-f]{3,8}|[a-z]+)(["']?)""").replace(r) {
            val v = it.groupValues[2].lowercase()
            // A colored value is returned untouched, keeping its original case and quotes.
            if (isNeutralBackground(v)) it.groupValues[1] + "transparent" + it.groupValues[3] else it.value
        }
        return r
    }

    /** Réécrit les propriétés couleur d'une déclaration CSS pour rester lisible
     *  sur fond sombre : éclaircit les textes sombres, et rend transparents les
     *  fonds neutres (blanc/transparent). Les fonds colorés sont préservés. */
    fun recolorCSS(css: String): String {
        // The lookbehind excludes background-color, border-color and similar properties, so only
        // the text color is lightened here.
        var out = Regex("""(?i)((?<![-\w])color\s*:\s*)(#[0-9a-f]{3,8}|rgba?\([^)]*\)|[a-z]+)""").replace(css) {
            val light = lightened(it.groupValues[2]) ?: it.groupValues[2]
            it.groupValues[1] + light
        }
        // Only the first color token of a shorthand is matched. In "background: #fff url(x)", just
        // "#fff" becomes transparent and the rest is kept.
        out = Regex("""(?i)((?<![-\w])background(?:-color)?\s*:\s*)(#[0-9a-f]{3,8}|rgba?\([^)]*\)|[a-z]+)""").replace(out) {
            val v = it.groupValues[2].lowercase()
            if (isNeutralBackground(v)) it.groupValues[1] + "transparent" else it.value
        }
        return out
    }

    // MARK: - Couleurs

    data class RGB(val r: Double, val g: Double, val b: Double, val alpha: Double = 1.0)

    /** Renvoie une version plus claire (moins saturée) si la couleur est sombre. */
    fun lightened(text: String): String? {
        val c = parse(text) ?: return null
        /**
         * The weights are applied to the raw 0–1 channels. Gray #808080 scores about 0.50 and is
         * left alone, while navy #000080 scores about 0.036 and is lightened.
         */
        if (luminance(c) >= 0.45) return null // déjà claire → ne touche pas
        // Passage en TSL
        val maxV = max(c.r, max(c.g, c.b)); val minV = min(c.r, min(c.g, c.b))
        val l = (maxV + minV) / 2
        var h = 0.0; var s = 0.0
        if (maxV != minV) {
            val d = maxV - minV
            s = if (l > 0.5) d / (2 - maxV - minV) else d / (maxV + minV)
            h = when (maxV) {
                // Adding 6 keeps the hue in the range 0–6 before it is divided by 6.
                c.r -> (c.g - c.b) / d + (if (c.g < c.b) 6.0 else 0.0)
                c.g -> (c.b - c.r) / d + 2
                else -> (c.r - c.g) / d + 4
            } / 6
        }
        /**
         * Inverted mapping: the darker the input, the lighter the output. l = 0 gives 0.93, l =
         * 0.2 gives 0.84, and any l above about 0.467 is held at 0.72.
         */
        val newL = min(0.93, max(0.72, 0.93 - l * 0.45))
        val newS = s * 0.75
        // Retour en RVB
        val (nr, ng, nb) = if (newS == 0.0) {
            Triple(newL, newL, newL)
        } else {
            val q = if (newL < 0.5) newL * (1 + newS) else newL + newS - newL * newS
            val p = 2 * newL - q
            fun hue(t0: Double): Double {
                var t = t0
                if (t < 0) t += 1.0
                if (t > 1) t -= 1.0
                return when {
                    t < 1.0 / 6 -> p + (q - p) * 6 * t
                    t < 1.0 / 2 -> q
                    t < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - t) * 6
                    else -> p
                }
            }
            // These are the standard HSL-to-RGB offsets for red, green and blue (h + 1/3, h, h −
            // 1/3).
            Triple(hue(h + 1.0 / 3), hue(h), hue(h - 1.0 / 3))
        }
        /**
         * Values are clamped to 0–1 before scaling to a byte.
         */
        fun octet(v: Double): String = "%02x".format((min(max(v, 0.0), 1.0) * 255).roundToInt())
        return "#" + octet(nr) + octet(ng) + octet(nb)
    }

    fun luminance(c: RGB): Double = 0.2126 * c.r + 0.7152 * c.g + 0.0722 * c.b

    /** Parse une couleur CSS (#hex, rgb(...), ou nom courant). null si non reconnue. */
    fun parse(text: String): RGB? {
        val v = text.trim().lowercase()
        when {
            v.startsWith("#") -> {
                var hex = v.drop(1)
                if (hex.length == 3 || hex.length == 4) hex = hex.map { "$it$it" }.joinToString("")
                if (hex.length != 6 && hex.length != 8) return null
                // Long, because 8 hex digits can exceed the range of a signed Int.
                val n = hex.toLongOrNull(16) ?: return null
                // An 8-digit hex is RRGGBBAA, so alpha is the low byte and the color is the upper
                // three bytes. A 4-digit form is expanded the same way first.
                val rgb = if (hex.length == 8) n shr 8 else n
                val a = if (hex.length == 8) (n and 0xFF) / 255.0 else 1.0
                return RGB(((rgb shr 16) and 0xFF) / 255.0, ((rgb shr 8) and 0xFF) / 255.0, (rgb and 0xFF) / 255.0, a)
            }
            v.startsWith("rgb") -> {
                val d = v.indexOf('('); val f = v.lastIndexOf(')')
                if (d < 0 || f <= d) return null
                // Splitting on commas, spaces and slashes accepts both "rgb(1,2,3)" and "rgb(1 2 3
                // / 50%)".
                val composantes = v.substring(d + 1, f).split(',', ' ', '/').filter { it.isNotBlank() }
                if (composantes.size < 3) return null
                fun canal(x: String): Double? = if (x.endsWith("%")) x.dropLast(1).toDoubleOrNull()?.div(100)
                    else x.toDoubleOrNull()?.div(255)
                val r = canal(composantes[0]) ?: return null
                val g = canal(composantes[1]) ?: return null
                val b = canal(composantes[2]) ?: return null
                // An alpha that cannot be read falls back to fully opaque.
                val a = if (composantes.size >= 4)
                    (if (composantes[3].endsWith("%")) (composantes[3].dropLast(1).toDoubleOrNull() ?: 100.0) / 100 else composantes[3].toDoubleOrNull() ?: 1.0)
                    else 1.0
                return RGB(r, g, b, a)
            }
            else -> {
                val nom = noms[v] ?: return null
                return RGB(((nom shr 16) and 0xFF) / 255.0, ((nom shr 8) and 0xFF) / 255.0, (nom and 0xFF) / 255.0)
            }
        }
    }

    private val noms: Map<String, Long> = mapOf(
        "black" to 0x000000L, "white" to 0xFFFFFFL,
        "gray" to 0x808080L, "grey" to 0x808080L, "dimgray" to 0x696969L, "dimgrey" to 0x696969L,
        "darkgray" to 0xA9A9A9L, "darkgrey" to 0xA9A9A9L,
        "navy" to 0x000080L, "darkblue" to 0x00008BL, "blue" to 0x0000FFL,
        "maroon" to 0x800000L, "darkred" to 0x8B0000L, "red" to 0xFF0000L,
        "green" to 0x008000L, "darkgreen" to 0x006400L,
        "purple" to 0x800080L, "teal" to 0x008080L, "olive" to 0x808000L,
        "brown" to 0xA52A2AL, "midnightblue" to 0x191970L,
        "darkslategray" to 0x2F4F4FL, "darkslategrey" to 0x2F4F4FL, "silver" to 0xC0C0C0L
    )
}
