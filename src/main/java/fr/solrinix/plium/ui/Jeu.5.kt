package fr.solrinix.plium.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Dessine la scène du jeu à l'échelle d, puis les textes par-dessus.
private fun DrawScope.dessiner(
    m: MoteurJeu,
    mesure: TextMeasurer,
    serif: FontFamily,
    d: Float,
    hautSur: Float,
) {
    // The top inset is converted to scene units so it can be added to the text coordinates below,
    // which are scene units passed with d.
    val dessus = hautSur / d
    val w = m.l
    val h = m.h
    scale(d, d, Offset.Zero) {
        // Ciel en dégradé vertical
        drawRect(
            Brush.verticalGradient(listOf(couleur(0x344E74), couleur(0x10192C)), 0f, h.toFloat()),
            size = Size(w.toFloat(), h.toFloat()),
        )

        // Étoiles qui défilent et scintillent
        for (e in MoteurJeu.etoiles) {
            // Kotlin's % keeps the sign of the dividend, so a negative result is wrapped back into
            // [0, 1). For example, -0.25 becomes 0.75. Larger stars scroll faster.
            var x = (e.x - m.defilement * e.rayon * 0.006) % 1.0
            if (x < 0.0) {
                x += 1
            }
            // Brightness swings between 0.2 and 1.0. The coerceIn keeps alpha legal even if
            // e.alpha is above 1.
            val lueur = 0.6 + 0.4 * sin(m.temps * 2 * PI / e.periode + e.decalage)
            disque(x * w, e.y * h, e.rayon, Color.White.copy(alpha = (e.alpha * lueur).toFloat().coerceIn(0f, 1f)))
        }

        // Étoiles filantes : apparition puis disparition en fondu
        val unite = min(w, h)
        for (f in m.filantes) {
            val p = f.age / f.vie
            // Distance grows with p squared, so the streak speeds up. At p = 0.5 it has covered a
            // quarter of 0.55 units.
            val trajet = unite * 0.55 * p * p
            val tx = f.x * w - trajet * 0.714
            val ty = f.y * h + trajet * 0.7
            val longueur = unite * f.longueur
            // The head moves down-left along (-0.714, 0.7), and the tail points back up-right
            // along the same line.
            val qx = tx + longueur * 0.714
            val qy = ty - longueur * 0.7
            // Fades in over the first 12% of the life and out over the last 15%. At p = 0.925 it
            // is at half strength.
            val visible = (if (p < 0.12) p / 0.12 else if (p > 0.85) (1 - p) / 0.15 else 1.0)
                .toFloat()
                .coerceIn(0f, 1f)
            drawLine(
                Brush.linearGradient(
                    listOf(Color.White.copy(alpha = 0.9f * visible), Color.White.copy(alpha = 0f)),
                    Offset(tx.toFloat(), ty.toFloat()),
                    Offset(qx.toFloat(), qy.toFloat()),
                ),
                Offset(tx.toFloat(), ty.toFloat()),
                Offset(qx.toFloat(), qy.toFloat()),
                strokeWidth = max(2.0, unite * 0.004).toFloat(),
                cap = StrokeCap.Round,
            )
            disque(tx, ty, max(1.5, unite * 0.003), Color.White.copy(alpha = visible))
        }

        // Deux rangées de crêtes, la plus proche défilant plus vite
        crete(
            m, w, this, h,
            listOf(
                0.0 to 830.0,
                170.0 to 700.0,
                300.0 to 790.0,
                470.0 to 660.0,
                640.0 to 800.0,
                800.0 to 720.0,
                1024.0 to 840.0,
                1024.0 to 1024.0,
                0.0 to 1024.0,
            ),
            couleur(0xA0B9DC, 0.08f),
            0.03,
        )
        // Drawn after the far ridge so it sits in front. It is darker and scrolls twice as fast.
        crete(
            m, w, this, h,
            listOf(
                0.0 to 930.0,
                230.0 to 820.0,
                450.0 to 910.0,
                690.0 to 830.0,
                1024.0 to 930.0,
                1024.0 to 1024.0,
                0.0 to 1024.0,
            ),
            couleur(0x080E1C, 0.47f),
            0.06,
        )

        // Enveloppes avec leur traînée
        val e = m.tailleEnveloppe
        for (o in m.objets) {
            val y = o.y * h
            // Five trailing dots to the right, with alpha falling from 0.42 to 0.10.
            for (point in 1..5) {
                disque(o.x + e * 0.6 + point * e * 0.22, y, 1.6, couleur(0xF4F0E6, (0.5 - point * 0.08).toFloat()))
            }
            withTransform({
                translate(o.x.toFloat(), y.toFloat())
                // Sway of ±3 degrees, phased by height so envelopes don't rock in sync.
                rotate((o.penche + sin(m.temps * 2 + o.y * 20) * 3).toFloat(), Offset.Zero)
            }) {
                val (fond, pli) = when (o.sorte) {
                    MoteurJeu.Sorte.Mail -> 0xF9FAFCL to 0x96A5BEL
                    MoteurJeu.Sorte.Or -> 0xF0CD6EL to 0x704C08L
                    MoteurJeu.Sorte.Spam -> 0xC8463CL to 0x6E1C16L
                }
                // Halo pulsant autour des enveloppes dorées
                if (o.sorte == MoteurJeu.Sorte.Or) {
                    // Halo radius varies between 0.92 and 1.08 of its base.
                    val pulse = 1 + 0.08 * sin(m.temps * 6)
                    drawCircle(
                        couleur(0xE0AE2B, 0.8f),
                        (e * 0.75 * pulse).toFloat(),
                        Offset.Zero,
                        style = Stroke(2.5f),
                    )
                }
                drawRoundRect(
                    couleur(fond),
                    Offset((-e / 2).toFloat(), (-e * 0.32).toFloat()),
                    Size(e.toFloat(), (e * 0.64).toFloat()),
                    CornerRadius((e * 0.08).toFloat()),
                )
                // The flap is inset by 2 from the card corners, meeting at y = 0.04 × e.
                val rabat = Path().apply {
                    moveTo((-e / 2 + 2).toFloat(), (-e * 0.32 + 2).toFloat())
                    lineTo(0f, (e * 0.04).toFloat())
                    lineTo((e / 2 - 2).toFloat(), (-e * 0.32 + 2).toFloat())
                }
                drawPath(rabat, couleur(pli), style = Stroke(2f))
            }
        }

        // Étincelles qui rétrécissent en s'éteignant
        for (s in m.etincelles) {
            val reste = 1 - s.age / s.vie
            // Pale colour only for the first 0.08 of a spark's age.
            val c = if (s.age < 0.08) couleur(0xF8E3A0) else couleur(0xE0AE2B)
            disque(s.x, s.y, s.taille * (0.4 + 0.6 * reste), c.copy(alpha = reste.toFloat().coerceIn(0f, 1f)))
        }

        // Avion, secoué quand il est blessé
        val secousse = if (m.blessure > 0.0) sin(m.temps * 70) * 6 * m.blessure else 0.0
        val s = (m.tailleAvion / 600).toFloat()
        withTransform({
            translate((m.avionX + secousse).toFloat(), (m.avionY * h + m.flottement).toFloat())
            rotate(m.angleAvion.toFloat(), Offset.Zero)
            scale(s, s, Offset.Zero)
            // The transforms apply to points bottom-up. The design-space pivot (545, 495) is moved
            // to the origin, scaled by tailleAvion / 600, rotated, then placed at the plane's
            // position.
            translate(-545f, -495f)
        }) {
            // Ombre décalée vers le bas
            translate(0f, 20f) {
                drawPath(
                    polygone(listOf(840.0 to 230.0, 250.0 to 470.0, 470.0 to 560.0, 560.0 to 760.0)),
                    couleur(0x050A19, 0.22f),
                )
            }
            drawPath(
                polygone(listOf(840.0 to 230.0, 250.0 to 470.0, 470.0 to 560.0)),
                couleur(0xF9FAFC),
            )
            drawPath(
                polygone(listOf(840.0 to 230.0, 470.0 to 560.0, 560.0 to 760.0)),
                couleur(0xCDD6E4),
            )
            drawPath(
                polygone(listOf(470.0 to 560.0, 560.0 to 760.0, 540.0 to 610.0)),
                couleur(0x96A5BE),
            )
        }

        // Voile rouge proportionnel à la blessure
        if (m.blessure > 0.0) {
            drawRect(couleur(0xC8463C, (0.18 * m.blessure).toFloat()), size = Size(w.toFloat(), h.toFloat()))
        }
    }

    // Textes dessinés hors de l'échelle
    val e = m.tailleEnveloppe
    for (o in m.objets) {
        if (o.sorte == MoteurJeu.Sorte.Spam) {
            texte(serif, mesure, d, this, L("spam"), o.x, o.y * h - e * 0.6, 13f, couleur(0xE8786E), true, true)
        }
    }
    for (g in m.gains) {
        texte(
            serif, mesure, d, this, g.texte, g.x, g.y - 30 - g.age * 40, 24f,
            g.couleur.copy(alpha = (1 - g.age / 0.9).toFloat().coerceIn(0f, 1f)),
            false, true,
        )
    }
    // The score is hidden during the Pret phase.
    if (m.phase != MoteurJeu.Phase.Pret) {
        texte(serif, mesure, d, this, nombre(m.score), 44.0, 28.0 + dessus, 44f, couleur(0xF4F0E6), false, false, true)
        texte(
            serif, mesure, d, this, L("mails attrapés"), 46.0, 82.0 + dessus, 16f,
            couleur(0xC8D4E4, 0.85f), true, false, true,
        )
    }
    // The record stays hidden until it is positive.
    if (m.record > 0) {
        texte(
            serif, mesure, d, this, LS("Record %@", nombre(m.record)), w / 2, 46.0 + dessus, 19f,
            couleur(0xEBC66B), false, true,
        )
    }
}
