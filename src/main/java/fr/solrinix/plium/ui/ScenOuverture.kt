/*
 * Paints one frame of an animated opening scene from a single time value `t`, so it keeps no state
 * between calls. Each frame layers a sky gradient, twinkling stars and two ridges, then a logo
 * group and finally the "Plium" text. Each stage of the logo group reads its own 0–1 progress from
 * `unite` over a fixed window, eases it with `sortie`, `entree` or `paliers`, and maps it to
 * position, size or opacity. The falling streak's end point, the impact ring and the round logo
 * all share the logo-space point (214, 790), so these stages meet at one spot.
 */
package fr.solrinix.plium.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

// Scène d'ouverture animée : chute, formation des gouttes, envol, onde,
// apparition du logo, puis le nom "Plium" en dessous.
object ScenOuverture {

    // Étoiles : semées de façon déterministe, y² pour les concentrer vers
    // le haut.
    private class Etoile(
        val x: Double, val y: Double, val rayon: Double,
        val alpha: Double, val periode: Double, val phase: Double,
    )

    /**
     * The stars are built once, when the object is first used, from a fixed seed, so every launch
     * and every frame shows the same sky.
     */
    private val etoiles: List<Etoile> = run {
        var e = 11L
        fun suivant(): Double {
            // Linear congruential step; Long multiplication wraps on overflow, and that wrap is
            // part of the sequence.
            e = e * 6364136223846793005L + 1442695040888963407L
            // `ushr 33` keeps the top 31 bits as a non-negative value, and `% 100000` maps it to
            // [0, 0.99999].
            return ((e ushr 33) % 100000).toDouble() / 100000.0
        }
        /**
         * Each of the 96 stars takes six draws in a fixed order, so reordering the fields or
         * changing the count reshuffles the whole sky.
         */
        List(96) {
            val x = suivant()
            val c = suivant()
            Etoile(
                x = x,
                y = c * c * 0.78,
                rayon = 0.7 + suivant() * 1.2,
                alpha = 0.3 + suivant() * 0.5,
                periode = 2.4 + suivant() * 3.6,
                phase = suivant() * 6.28,
            )
        }
    }

    // Timeline (début et durée des étapes)
    private const val DEBUT_ENVOL = 1.4
    private const val DUREE_ENVOL = 0.8
    /**
     * The ring starts at 0.84, just before the streak ends at 0.85 (0.15 + 0.7), so the impact
     * overlaps the landing.
     */
    private const val DEBUT_ONDE = 0.84
    private const val DUREE_ONDE = 0.7
    /**
     * The name starts at 2.1, while the flight is still finishing at 2.2 (1.4 + 0.8).
     */
    private const val DEBUT_NOM = 2.1

    /**
     * Stage progress is 0 before `debut` and 1 after `debut + duree`. For example, t = 1.0 with
     * window (0.78, 0.45) gives 0.489.
     */
    private fun unite(t: Double, debut: Double, duree: Double) =
        min(max((t - debut) / duree, 0.0), 1.0)

    /**
     * Cubic ease-out: sortie(0.5) = 0.875, so motion is fast at first and slows near the end.
     */
    private fun sortie(x: Double) = 1 - (1 - x).pow(3)
    private fun entree(x: Double) = x * x

    // Interpolation linéaire par paliers : liste de t → valeur, triée par t.
    private fun paliers(x: Double, p: List<Pair<Double, Double>>): Double {
        // Values outside the keys are held at the end values. The list must be non-empty and
        // sorted by its first component.
        if (x <= p.first().first) return p.first().second
        if (x >= p.last().first) return p.last().second
        for (i in 1 until p.size) {
            if (x <= p[i].first) {
                val (t0, v0) = p[i - 1]
                val (t1, v1) = p[i]
                // Example: x = 0.3 with (0, 0.2), (0.6, 1.18) gives 0.2 + 0.98 × 0.3 / 0.6 = 0.69.
                return v0 + (v1 - v0) * (x - t0) / (t1 - t0)
            }
        }
        return p.last().second
    }

    // Polygone fermé passant par les points donnés.
    private fun polygone(points: List<Pair<Double, Double>>): Path = Path().apply {
        points.forEachIndexed { i, (x, y) ->
            if (i == 0) moveTo(x.toFloat(), y.toFloat()) else lineTo(x.toFloat(), y.toFloat())
        }
        // Closing joins the last point back to the first, so callers don't repeat the first point.
        close()
    }

    // Couleur opaque 0xRRGGBB, alpha borné à [0, 1].
    private fun couleurAvecAlpha(hex: Long, alpha: Double = 1.0): Color =
        Color(0xFF000000 or hex).copy(alpha = alpha.toFloat().coerceIn(0f, 1f))

    // Crête remplie : coordonnées 1024×1024 ramenées à l'écran (y=640 à 70 %
    // de la hauteur, y=1024 en bas).
    private fun crete(largeur: Double, hauteur: Double, points: List<Pair<Double, Double>>) =
        polygone(points.map { (x, y) -> x / 1024 * largeur to hauteur * (0.7 + (y - 640) / 384 * 0.3) })

    // Lettre "P", centrée sur l'origine.
    private val lettre: Path = Path().apply {
        // Letter outline in logo units, roughly x −55…52 and y −71…63, so it fits inside the
        // radius-84 disc it is drawn on.
        moveTo(-54.3f, 63.2f)
        quadraticTo(-54.9f, 63.2f, -54.9f, 61.9f)
        quadraticTo(-54.9f, 60.6f, -54.3f, 60.6f)
        quadraticTo(-47.4f, 60.6f, -43.7f, 59.5f)
        quadraticTo(-39.9f, 58.5f, -38.1f, 55.3f)
        quadraticTo(-36.3f, 52.1f, -35.2f, 45.9f)
        lineTo(-17.9f, -53.2f)
        quadraticTo(-16.2f, -62.4f, -18.5f, -65.2f)
        quadraticTo(-20.9f, -68f, -31.4f, -68f)
        quadraticTo(-31.8f, -68f, -31.8f, -69.3f)
        quadraticTo(-31.8f, -70.5f, -31.4f, -70.5f)
        quadraticTo(-27.1f, -70.5f, -21.8f, -70.2f)
        quadraticTo(-16.6f, -69.9f, -10.6f, -69.9f)
        quadraticTo(-5.7f, -69.9f, 1.2f, -70.5f)
        quadraticTo(8f, -71.2f, 15.9f, -71.2f)
        quadraticTo(26.6f, -71.2f, 35.2f, -67.2f)
        quadraticTo(43.7f, -63.3f, 48.1f, -55f)
        quadraticTo(52.5f, -46.8f, 49.9f, -33.7f)
        quadraticTo(48f, -23f, 42.3f, -15.2f)
        quadraticTo(36.7f, -7.4f, 29f, -2.5f)
        quadraticTo(21.3f, 2.4f, 12.9f, 4.8f)
        quadraticTo(4.6f, 7.1f, -2.7f, 7.1f)
        quadraticTo(-5.3f, 7.1f, -7.3f, 6.9f)
        quadraticTo(-9.3f, 6.7f, -11.5f, 6.1f)
        quadraticTo(-12.1f, 5.8f, -11.7f, 4.5f)
        quadraticTo(-11.2f, 3.1f, -10.6f, 3.3f)
        quadraticTo(-8.9f, 3.7f, -7.3f, 3.9f)
        quadraticTo(-5.7f, 4.1f, -4.2f, 4.1f)
        quadraticTo(4.4f, 4.1f, 13f, 0.5f)
        quadraticTo(21.7f, -3.1f, 28.4f, -10.5f)
        quadraticTo(35.2f, -17.9f, 37.3f, -29.5f)
        quadraticTo(39.7f, -41.9f, 36.5f, -50.5f)
        quadraticTo(33.3f, -59.2f, 26.4f, -63.8f)
        quadraticTo(19.6f, -68.4f, 11.2f, -68.4f)
        quadraticTo(4.4f, -68.4f, 0.7f, -67.7f)
        quadraticTo(-2.9f, -66.9f, -4.7f, -63.7f)
        quadraticTo(-6.5f, -60.5f, -8f, -52.8f)
        lineTo(-25.4f, 45.9f)
        quadraticTo(-26.9f, 55.1f, -24.5f, 57.8f)
        quadraticTo(-22.2f, 60.6f, -11.7f, 60.6f)
        quadraticTo(-11.2f, 60.6f, -11.2f, 61.9f)
        quadraticTo(-11.2f, 63.2f, -11.7f, 63.2f)
        quadraticTo(-16f, 63.2f, -21.5f, 63f)
        quadraticTo(-27.1f, 62.8f, -33.5f, 62.8f)
        quadraticTo(-39.3f, 62.8f, -44.7f, 63f)
        quadraticTo(-50.2f, 63.2f, -54.3f, 63.2f)
        close()
    }

    /**
     * Redraws the full frame from scratch on each call, so callers may pass any `t`, in any order.
     * The sky and ridges use screen fractions. The logo group uses logo units through `x0`, `y0`
     * and `unite`. Paint order decides overlap: each later layer covers the earlier ones.
     */
    fun dessiner(d: DrawScope, t: Double, mesure: TextMeasurer, serif: FontFamily?) {
        val largeur = d.size.width.toDouble()
        val hauteur = d.size.height.toDouble()

        // Ciel : dégradé vertical.
        val ciel = Brush.verticalGradient(
            listOf(couleurAvecAlpha(0x344E74), couleurAvecAlpha(0x10192C)),
        )
        // With no size given, the rectangle fills the whole draw area.
        d.drawRect(brush = ciel)

        // Constellation, scintillement porté par `t`.
        for (e in etoiles) {
            // Brightness factor swings between 0.2 and 1.0, with one cycle every `periode` units
            // of `t`.
            val eclat = 0.6 + 0.4 * sin(t * 2 * PI / e.periode + e.phase)
            val couleur = Color.White.copy(alpha = (e.alpha * eclat).toFloat())
            // Radii are kept in density-independent units and scaled to pixels here.
            val rayonPx = (e.rayon * d.density).toFloat()
            d.drawCircle(
                color = couleur,
                radius = rayonPx,
                center = Offset((e.x * largeur).toFloat(), (e.y * hauteur).toFloat()),
            )
        }

        // Crêtes au premier plan.
        d.drawPath(
            path = crete(largeur, hauteur, listOf(
                0.0 to 830.0, 170.0 to 700.0, 300.0 to 790.0, 470.0 to 660.0,
                640.0 to 800.0, 800.0 to 720.0, 1024.0 to 840.0,
                1024.0 to 1024.0, 0.0 to 1024.0,
            )),
            color = couleurAvecAlpha(0xA0B9DC, 0.08),
        )
        // The darker ridge is drawn after the pale one, so it covers the pale ridge's lower part.
        d.drawPath(
            path = crete(largeur, hauteur, listOf(
                0.0 to 930.0, 230.0 to 820.0, 450.0 to 910.0, 690.0 to 830.0,
                1024.0 to 930.0, 1024.0 to 1024.0, 0.0 to 1024.0,
            )),
            color = couleurAvecAlpha(0x080E1C, 0.47),
        )

        // Logo, dessiné dans son propre repère mis à l'échelle.
        val logoL = minOf(largeur * 0.34, hauteur * 0.46 * 770 / 900, 400 * d.density.toDouble())
        // Maps 770 logo units onto `logoL`. Example: 1080×2340 px at density 2.75 gives min(367.2,
        // 920.9, 1100) = 367.2, so `unite` ≈ 0.477.
        val unite = logoL / 770
        // Places logo x = 485 at the horizontal centre of the screen.
        val x0 = largeur / 2 - 485 * unite
        // Places logo y = 650 at 47 % of the screen height.
        val y0 = hauteur * 0.47 - 650 * unite

        // A logo point (x, y) lands on screen at (x0 + x·unite, y0 + y·unite). The name text below
        // repeats this mapping by hand.
        d.withTransform({
            translate(x0.toFloat(), y0.toFloat())
            scale(unite.toFloat(), unite.toFloat(), pivot = Offset.Zero)
        }) {
            // 1 — Goutte en chute : trait en dégradé, opacité à paliers,
            // entrée quadratique.
            val chute = unite(t, 0.15, 0.7)
            // Drawn only strictly inside its window, so the streak disappears once it lands.
            if (chute > 0.0 && chute < 1.0) {
                val c = entree(chute)
                // The head moves from (1214, −190) at c = 0 to (214, 790) at c = 1, which is the
                // impact and logo centre.
                val depart = Offset((1214 - 1000 * c).toFloat(), (-190 + 980 * c).toFloat())
                // The tail sits up and to the right of the head, behind the head's direction of
                // travel, and the gradient fades to transparent toward it.
                val arrivee = Offset(depart.x + 129f, depart.y - 126f)
                // Opacity rises over the first 10 %, holds, then fades over the last 12 %.
                val opa = paliers(chute, listOf(0.0 to 0.0, 0.1 to 1.0, 0.88 to 1.0, 1.0 to 0.0)).toFloat()
                drawLine(
                    brush = Brush.linearGradient(
                        listOf(Color.White.copy(alpha = opa), Color.White.copy(alpha = 0f)),
                        start = depart, end = arrivee,
                    ),
                    start = depart, end = arrivee,
                    strokeWidth = 7f, cap = StrokeCap.Round,
                )
            }

            // 2 — Formation des gouttes : enflement rapide puis amortissement.
            val graines = listOf(
                Triple(300.0, 742.0, 0.35), Triple(338.0, 677.6, 0.51),
                Triple(376.0, 629.0, 0.68), Triple(414.0, 602.6, 0.84),
                Triple(452.0, 592.0, 1.0),
            )
            // Dot i starts 0.09 later than the one before, so the last dot runs from 1.46 to 1.76.
            // The radius grows from 2.2 to a peak of 12.98 at 60 %, then settles at 11. Opacity
            // reaches `gA` at 60 %. The dots stay at their final size after their window ends.
            graines.forEachIndexed { i, (gx, gy, gA) ->
                val env = unite(t, 1.1 + i * 0.09, 0.3)
                if (env > 0.0) {
                    val r = 11 * paliers(env, listOf(0.0 to 0.2, 0.6 to 1.18, 1.0 to 1.0))
                    val alpha = gA * min(1.0, env / 0.6)
                    drawCircle(
                        color = couleurAvecAlpha(0xE0AE2B, alpha),
                        radius = r.toFloat(), center = Offset(gx.toFloat(), gy.toFloat()),
                    )
                }
            }

            // 3 — Envol : translation, légère rotation et échelle qui grandit
            // de 0.22 à 1.0, fondu d'entrée sur les premiers 14 %.
            val vol = unite(t, DEBUT_ENVOL, DUREE_ENVOL)
            // Scale goes from 0.22 to 1. Full opacity is reached at 14 % of the flight, which is t
            // ≈ 1.512.
            if (vol > 0.0) {
                val v = sortie(vol)
                val echelle = (0.22 + 0.78 * v).toFloat()
                val croisiere = min(1.0, vol / 0.14)
                // The last translate applies first, so rotation and scale pivot on logo point
                // (470, 560). At v = 1 the outer translate is (470, 560) with no rotation, which
                // leaves the shape at rest. At v = 0 the shape starts at (220, 768), tilted −9°.
                withTransform({
                    translate((470 - 250 * (1 - v)).toFloat(), (560 + 208 * (1 - v)).toFloat())
                    rotate((-9 * (1 - v)).toFloat(), pivot = Offset.Zero)
                    scale(echelle, echelle, pivot = Offset.Zero)
                    translate(-470f, -560f)
                }) {
                    // The shadow covers all three faces, lies 26 units lower, and is drawn first
                    // so the faces cover it.
                    translate(0f, 26f) {
                        drawPath(
                            path = polygone(listOf(
                                840.0 to 230.0, 250.0 to 470.0, 470.0 to 560.0, 560.0 to 760.0,
                            )),
                            color = couleurAvecAlpha(0x050A19, 0.22 * croisiere),
                        )
                    }
                    // The three faces share vertex (470, 560) and go from light to darker, so
                    // changing a vertex means editing every polygon that uses it.
                    drawPath(
                        path = polygone(listOf(840.0 to 230.0, 250.0 to 470.0, 470.0 to 560.0)),
                        color = couleurAvecAlpha(0xF9FAFC, croisiere),
                    )
                    drawPath(
                        path = polygone(listOf(840.0 to 230.0, 470.0 to 560.0, 560.0 to 760.0)),
                        color = couleurAvecAlpha(0xCDD6E4, croisiere),
                    )
                    drawPath(
                        path = polygone(listOf(470.0 to 560.0, 560.0 to 760.0, 540.0 to 610.0)),
                        color = couleurAvecAlpha(0x96A5BE, croisiere),
                    )
                }
            }

            // 4 — Onde d'impact : anneau qui se déploie (rayon ≈×2.8) en
            // s'évanouissant.
            val onde = unite(t, DEBUT_ONDE, DUREE_ONDE)
            // Over its window the ring's radius grows from 86 to 240.8 (86 × 2.8) while its alpha
            // falls from 0.9 to 0.
            if (onde > 0.0 && onde < 1.0) {
                drawCircle(
                    color = couleurAvecAlpha(0xEBC66B, 0.9 * (1 - onde)),
                    radius = (86 * (1 + 1.8 * sortie(onde))).toFloat(),
                    center = Offset(214f, 790f),
                    style = Stroke(width = 6f),
                )
            }

            // 5 — Apparition du logo, échelle à paliers.
            val arrivee = unite(t, 0.78, 0.45)
            // Scale rises from 0.2 to 1.0 at 60 %, then eases back to 0.86. Opacity is full from
            // 60 %, which is t = 1.05.
            if (arrivee > 0.0) {
                val e = paliers(arrivee, listOf(0.0 to 0.2, 0.6 to 1.0, 1.0 to 0.86)).toFloat()
                val accueil = min(1.0, arrivee / 0.6)
                withTransform({
                    translate(214f, 790f)
                    scale(e, e, pivot = Offset.Zero)
                }) {
                    // Shadow disc, slightly larger and 12 units lower, drawn first so it shows
                    // only below the rim.
                    drawCircle(
                        color = couleurAvecAlpha(0x0A0800, 0.35 * accueil),
                        radius = 104f, center = Offset(0f, 12f),
                    )
                    // The layers go outer rim, face, then highlight ring, and the letter is drawn
                    // last so it stays on top.
                    drawCircle(couleurAvecAlpha(0xC6921A, accueil), 100f, Offset.Zero)
                    drawCircle(couleurAvecAlpha(0xE0AE2B, accueil), 84f, Offset.Zero)
                    drawCircle(couleurAvecAlpha(0xF0CD6E, accueil), 84f, Offset.Zero, style = Stroke(width = 4f))
                    drawPath(lettre, couleurAvecAlpha(0x704C08, accueil))
                }
            }
        }

        // Nom "Plium", centré sous le logo, en fondu.
        val noms = unite(t, DEBUT_NOM, 0.6)
        if (noms > 0.0) {
            val e = sortie(noms)
            // Text height in pixels. Dividing by both density and font scale makes `.sp` turn back
            // into exactly this size, whatever the user's font setting.
            val taillePt = 150 * unite
            val style = TextStyle(
                fontSize = (taillePt / d.density / d.fontScale).sp,
                color = couleurAvecAlpha(0xF4F0E6, e),
                fontFamily = serif,
                fontWeight = FontWeight.Medium,
            )
            // Text is measured again each frame because its colour changes with `e`.
            val rendu = mesure.measure("Plium", style)
            val cxNom = x0 + 484 * unite
            // The text centre sits at logo point (484, 1000) and starts 26 units lower, rising as
            // `e` reaches 1. Half the measured size is subtracted so the text is centred there.
            val yBase = y0 + (1000 + 26 * (1 - e)) * unite
            d.drawText(
                rendu,
                topLeft = Offset(
                    (cxNom - rendu.size.width / 2).toFloat(),
                    (yBase - rendu.size.height / 2).toFloat(),
                ),
            )
        }
    }
}
