/*
 * Runs a scrolling mini-game in Compose: JeuVue keeps one MoteurJeu for as long as it stays
 * composed, advances it from a frame loop, paints it on a Canvas and sends keyboard and pointer
 * input to it. The engine reports back through two callbacks. surPhase copies the new phase into
 * Compose state, which shows or hides the pause button, the lives and the central box, and stores
 * a new record in the settings. surPrise plays an effect sound. A timestamp state is written on
 * every frame and read while drawing, which forces a repaint each frame. Before each paint,
 * dessinerJeu gives the engine the canvas size in logical units.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private val CREME = couleur(0xF4F0E6)
private val OR = couleur(0xE0AE2B)

/**
 * Builds the game screen: canvas scene, top-right buttons, lives and, outside active play, the
 * central box; `fermer` is called only through quitter, after the engine is paused.
 */
@Composable
fun JeuVue(model: AppModel, fermer: () -> Unit) {
    // remember has no key, so the engine is built once with the record stored at that moment;
    // later changes to recordJeu do not rebuild it.
    val moteur = remember { MoteurJeu(model.reglages.recordJeu) }
    // Compose copy of the engine phase, written only by surPhaseJeu, so overlays recompose when
    // the engine changes phase.
    val phase = remember { mutableStateOf(MoteurJeu.Phase.Pret) }
    val nouveauRecord = remember { mutableStateOf(false) }
    // Holds the last frame time; its value is never used, but reading it in the drawing and in
    // Vies makes both repaint on every frame.
    val image = remember { mutableLongStateOf(0L) }
    val son = model.reglages.sonJeu
    val texte = rememberTextMeasurer()
    // La police serif sert aux écritures dessinées du jeu, rendues via le TextMeasurer.
    val serif = LocalSerif.current
    val focus = remember { FocusRequester() }
    val tactile = model.plateforme.tactile
    // Marge haute des zones système, passée au dessin.
    val hautSur = WindowInsets.safeDrawing.getTop(LocalDensity.current).toFloat()

    // Reassigned on each recomposition so the callbacks always use the current model and state
    // holders; the engine passes the next phase and whether a record was beaten.
    moteur.surPhase = { suivante, record -> surPhaseJeu(model, phase, nouveauRecord, moteur, suivante, record) }
    moteur.surPrise = { sorte -> surPriseJeu(model, sorte) }

    // Son du jeu, relancé quand le réglage change.
    DisposableEffect(son) { surEffetJeu(model, son, this) }

    // Keyed on Unit, so the loop lives as long as JeuVue and is cancelled when it leaves
    // composition; requestFocus can throw before the node is attached, and the error is swallowed
    // so the loop still starts.
    LaunchedEffect(Unit) {
        try { focus.requestFocus() } catch (_: Exception) {}
        var avant = 0L
        while (true) {
            // Example: the first frame has avant at 0 and so dt 0; frames 16.7 ms apart give dt ≈
            // 0.0167; a 0.5 s gap pauses the engine before the step.
            withFrameNanos { maintenant ->
                val dt = if (avant == 0L) 0.0 else (maintenant - avant) / 1e9
                // Long écart entre deux images : on met en pause, sans rattrapage.
                if (dt > 0.4) moteur.pause()
                // Clamps the step to 0–50 ms, so a slow or resumed frame never moves the game by
                // more than 0.05 s.
                moteur.avancer(min(max(dt, 0.0), 0.05))
                avant = maintenant
                image.longValue = maintenant // repeint à chaque image.
            }
        }
    }

    // The lambda given to GestionRetour pauses the engine before calling fermer.
    GestionRetour(true) { quitter(moteur, fermer) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(couleur(0x10192C))
            .focusRequester(focus)
            .focusable()
            // Au clavier : flèches (enfoncées/relâchées), M pour le son, Espace/Entrée/Échap pour lancer/pause.
            .onKeyEvent { e ->
                val bas = e.type == KeyEventType.KeyDown
                // Arrows go to the engine on both KeyDown and KeyUp, with direction -1 or 1 and
                // the pressed flag; handled keys return true to consume the event, others return
                // false.
                when (e.key) {
                    Key.DirectionUp -> { moteur.touche(-1, bas); true }
                    Key.DirectionDown -> { moteur.touche(1, bas); true }
                    Key.M -> { if (bas) basculerSon(model); true }
                    Key.Spacebar, Key.Enter, Key.Escape -> {
                        // Acts on KeyDown only and reads moteur.phase directly. EnJeu pauses,
                        // Pause resumes. In Pret or Fin, Escape quits and Space or Enter starts a
                        // game.
                        if (bas) when (moteur.phase) {
                            MoteurJeu.Phase.EnJeu -> moteur.pause()
                            MoteurJeu.Phase.Pause -> moteur.reprendre()
                            else -> if (e.key == Key.Escape) quitter(moteur, fermer) else moteur.demarrer()
                        }
                        true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The pointerInput key is Unit, which is enough because the engine instance never changes
        // during this composition.
        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                awaitPointerEventScope { suivreTouches(moteur) }
            },
        ) {
            // dessinerJeu reads `image`, which ties this draw block to the frame loop.
            dessinerJeu(moteur, texte, serif, hautSur, image, this)
        }

        // Couronne du haut : bouton pause (si en cours) + bouton son,
        // sous la barre système. Au premier plan pour recevoir les gestes.
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(top = 22.dp, end = 18.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reads the Compose state, not the engine, so the pause button appears and
                // disappears on phase callbacks.
                if (lirePhase(phase) == MoteurJeu.Phase.EnJeu) {
                    Row(
                        modifier = Modifier.size(44.dp).clip(CircleShape)
                            .clickable { moteur.pause() }
                            .semantics(mergeDescendants = false) { decrireBouton(this) },
                        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // « Pause » : deux barres crème.
                        repeat(2) {
                            Box(
                                modifier = Modifier
                                    .width(6.dp).height(22.dp).clip(RoundedCornerShape(3.dp))
                                    .background(CREME.copy(alpha = 0.7f)),
                            )
                        }
                    }
                }
                // The icon and its description follow `son`, read from the settings at
                // composition; a tap flips the setting through basculerSon.
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape)
                        .background(CREME.copy(alpha = 0.14f))
                        .border(1.dp, CREME.copy(alpha = 0.22f), CircleShape)
                        .clickable { basculerSon(model) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (son) Icons.AutoMirrored.Outlined.VolumeUp else Icons.AutoMirrored.Outlined.VolumeOff,
                        contentDescription = if (son) L("Couper le son") else L("Remettre le son"),
                        modifier = Modifier.size(22.dp),
                        tint = CREME.copy(alpha = 0.92f),
                    )
                }
            }
            // Vies sous les boutons dès que la partie a commencé.
            if (lirePhase(phase) != MoteurJeu.Phase.Pret) Vies(moteur) { image.longValue }
        }

        // Boîte du centre, par-dessus le jeu, hors partie en cours.
        if (lirePhase(phase) != MoteurJeu.Phase.EnJeu) {
            // BoxWithConstraints supplies maxWidth, which contenuBoite uses to pick its narrow
            // layout.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
                contentAlignment = Alignment.Center,
            ) {
                contenuBoite(tactile, moteur, fermer, phase, nouveauRecord)
            }
        }
    }
}

// Draws the remaining lives as a row of circles.
@Composable
private fun Vies(moteur: MoteurJeu, image: () -> Long) {
    // Invoked only for its read; the value is not used.
    image()
    Row(Modifier.padding(top = 16.dp, end = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // Always three circles: circle `vie` is opaque when vie < moteur.vies. With vies = 2,
        // circles 0 and 1 are full and circle 2 is at 25 % alpha.
        repeat(3) { vie ->
            Box(Modifier.size(18.dp).clip(CircleShape).background(OR.copy(alpha = if (vie < moteur.vies) 1f else 0.25f)))
        }
    }
}

/**
 * Two pill buttons: quit on the left, the phase's main action on the right.
 */
@Composable
private fun BoutonsJeu(principal: String, quitter: () -> Unit, action: () -> Unit) {
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    Box(Modifier.height(40.dp).clip(RoundedCornerShape(50)).background(CREME.copy(alpha = .12f))
        .clickable { quitter() }.padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center) {
        Text(L("Quitter"), style = Typo.sans(15f, FontWeight.SemiBold), color = CREME)}
    Box(Modifier.height(40.dp).clip(RoundedCornerShape(50)).background(OR)
        .clickable { action() }.padding(horizontal = 26.dp),
        contentAlignment = Alignment.Center) {
        Text(principal, style = Typo.sans(15f, FontWeight.SemiBold),
            color = couleur(0x2A1E04))}
    }
    Spacer(Modifier.height(0.dp))
}

/**
 * Formats with the default locale's grouping; for example, 12345 gives "12,345" in an English
 * locale.
 */
private fun nombre(n: Int): String = java.text.NumberFormat.getIntegerInstance().format(n)

/**
 * The first point starts the outline and each later one adds a straight edge; close() joins the
 * last point back to the first.
 */
private fun polygone(points: List<Pair<Double, Double>>): Path = Path().apply {
    points.forEachIndexed { i, p ->
        if (i == 0) moveTo(p.first.toFloat(), p.second.toFloat())
        else lineTo(p.first.toFloat(), p.second.toFloat())
    }
    close()
}

private fun DrawScope.disque(x: Double, y: Double, r: Double, c: Color) =
    drawCircle(c, r.toFloat(), Offset(x.toFloat(), y.toFloat()))

// Dessine la scène du jeu à l'échelle d, puis les textes par-dessus.
private fun DrawScope.dessiner(
    m: MoteurJeu,
    mesure: TextMeasurer,
    serif: FontFamily,
    d: Float,
    hautSur: Float,
) {
    // Converts the top system inset from pixels to logical units so the score text sits below it;
    // for example, 72 px at density 3 gives 24.
    val dessus = hautSur / d
    val w = m.l
    val h = m.h
    // Inside this scale, positions are in logical units (pixels divided by density), the same
    // units dessinerJeu passes to moteur.taille.
    scale(d, d, Offset.Zero) {
        // Ciel en dégradé vertical
        drawRect(
            Brush.verticalGradient(listOf(couleur(0x344E74), couleur(0x10192C)), 0f, h.toFloat()),
            size = Size(w.toFloat(), h.toFloat()),
        )

        // Étoiles qui défilent et scintillent
        for (e in MoteurJeu.etoiles) {
            // Kotlin's % keeps the sign of the dividend, so a negative result is brought back into
            // 0..1. For example, 0.2 − 0.5 gives −0.3, which becomes 0.7. A larger rayon scrolls
            // faster.
            var x = (e.x - m.defilement * e.rayon * 0.006) % 1.0
            if (x < 0.0) {
                x += 1
            }
            // Brightness swings between 0.2 and 1.0, once every e.periode seconds, offset by
            // e.decalage.
            val lueur = 0.6 + 0.4 * sin(m.temps * 2 * PI / e.periode + e.decalage)
            disque(x * w, e.y * h, e.rayon, Color.White.copy(alpha = (e.alpha * lueur).toFloat().coerceIn(0f, 1f)))
        }

        // Étoiles filantes : apparition puis disparition en fondu
        val unite = min(w, h)
        // p is the progress from 0 to 1. The head moves along (−0.714, 0.7) with distance growing
        // as p², and the tail points back the opposite way. Opacity fades in over the first 12 %
        // and out over the last 15 %: p = 0.06 gives 0.5, and p = 0.925 gives 0.5.
        for (f in m.filantes) {
            val p = f.age / f.vie
            val trajet = unite * 0.55 * p * p
            val tx = f.x * w - trajet * 0.714
            val ty = f.y * h + trajet * 0.7
            val longueur = unite * f.longueur
            val qx = tx + longueur * 0.714
            val qy = ty - longueur * 0.7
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
        // Both crest shapes use a 1024-unit grid; the nearer, darker crest moves at 0.06 of the
        // scroll, twice the rate of the far one.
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
        // o.x is already in logical units while o.y is a fraction of the height. Five trail dots
        // go to the right of the envelope, with alpha falling from 0.42 to 0.10.
        for (o in m.objets) {
            val y = o.y * h
            for (point in 1..5) {
                disque(o.x + e * 0.6 + point * e * 0.22, y, 1.6, couleur(0xF4F0E6, (0.5 - point * 0.08).toFloat()))
            }
            // Tilt is o.penche plus a ±3° wobble whose phase depends on height, so envelopes do
            // not sway in step.
            withTransform({
                translate(o.x.toFloat(), y.toFloat())
                rotate((o.penche + sin(m.temps * 2 + o.y * 20) * 3).toFloat(), Offset.Zero)
            }) {
                // Exhaustive when: a new Sorte needs its pair of body and fold colours here.
                val (fond, pli) = when (o.sorte) {
                    MoteurJeu.Sorte.Mail -> 0xF9FAFCL to 0x96A5BEL
                    MoteurJeu.Sorte.Or -> 0xF0CD6EL to 0x704C08L
                    MoteurJeu.Sorte.Spam -> 0xC8463CL to 0x6E1C16L
                }
                // Halo pulsant autour des enveloppes dorées
                if (o.sorte == MoteurJeu.Sorte.Or) {
                    // The gold halo's radius pulses by ±8 % around 0.75 envelope widths.
                    val pulse = 1 + 0.08 * sin(m.temps * 6)
                    drawCircle(
                        couleur(0xE0AE2B, 0.8f),
                        (e * 0.75 * pulse).toFloat(),
                        Offset.Zero,
                        style = Stroke(2.5f),
                    )
                }
                // The body is centred on the origin, e wide and 0.64e tall; the flap is a V from
                // the top corners, inset by 2, down to just below centre.
                drawRoundRect(
                    couleur(fond),
                    Offset((-e / 2).toFloat(), (-e * 0.32).toFloat()),
                    Size(e.toFloat(), (e * 0.64).toFloat()),
                    CornerRadius((e * 0.08).toFloat()),
                )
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
            // reste falls from 1 to 0 as the spark ages; the radius shrinks from full size to 40 %
            // and alpha follows reste. The first 0.08 s use a lighter colour.
            val reste = 1 - s.age / s.vie
            val c = if (s.age < 0.08) couleur(0xF8E3A0) else OR
            disque(s.x, s.y, s.taille * (0.4 + 0.6 * reste), c.copy(alpha = reste.toFloat().coerceIn(0f, 1f)))
        }

        // Avion, secoué quand il est blessé
        val secousse = if (m.blessure > 0.0) sin(m.temps * 70) * 6 * m.blessure else 0.0
        // tailleAvion maps to 600 art units. The transforms apply in order: move to the plane,
        // rotate, scale, then shift the art by (−545, −495), so the rotation pivots on art point
        // (545, 495). The shake is horizontal, 6·blessure units at 70 rad/s.
        val s = (m.tailleAvion / 600).toFloat()
        withTransform({
            translate((m.avionX + secousse).toFloat(), (m.avionY * h + m.flottement).toFloat())
            rotate(m.angleAvion.toFloat(), Offset.Zero)
            scale(s, s, Offset.Zero)
            translate(-545f, -495f)
        }) {
            // Ombre décalée vers le bas
            translate(0f, 20f) {
                // The shadow uses the outline of all three facets, shifted 20 art units down and
                // drawn first so it stays underneath.
                drawPath(
                    polygone(listOf(840.0 to 230.0, 250.0 to 470.0, 470.0 to 560.0, 560.0 to 760.0)),
                    couleur(0x050A19, 0.22f),
                )
            }
            // The three facets share the vertices (840, 230) and (470, 560); they are drawn light
            // to dark.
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
            // Veil alpha is 0.18·blessure; for example, blessure 0.5 gives 0.09.
            drawRect(couleur(0xC8463C, (0.18 * m.blessure).toFloat()), size = Size(w.toFloat(), h.toFloat()))
        }
    }

    // Textes dessinés hors de l'échelle
    val e = m.tailleEnveloppe
    // Text is drawn after the scale because texte multiplies positions by d itself and sp sizes
    // already follow density; inside the scale both would be enlarged twice.
    for (o in m.objets) {
        if (o.sorte == MoteurJeu.Sorte.Spam) {
            // The spam label is centred horizontally and sits 0.6 envelope widths above the
            // envelope.
            texte(serif, mesure, d, this, L("spam"), o.x, o.y * h - e * 0.6, 13f, couleur(0xE8786E), true, true)
        }
    }
    // Gains start 30 units above their point, rise 40 units per second and fade out over 0.9 s; at
    // age 0.45 they are 48 units up at half alpha.
    for (g in m.gains) {
        texte(
            serif, mesure, d, this, g.texte, g.x, g.y - 30 - g.age * 40, 24f,
            g.couleur.copy(alpha = (1 - g.age / 0.9).toFloat().coerceIn(0f, 1f)),
            false, true,
        )
    }
    // Score and its caption are top-anchored (haut = true) and hidden in Pret; the record line
    // shows only once a record exists.
    if (m.phase != MoteurJeu.Phase.Pret) {
        texte(serif, mesure, d, this, nombre(m.score), 44.0, 28.0 + dessus, 44f, CREME, false, false, true)
        texte(
            serif, mesure, d, this, L("mails attrapés"), 46.0, 82.0 + dessus, 16f,
            couleur(0xC8D4E4, 0.85f), true, false, true,
        )
    }
    if (m.record > 0) {
        texte(
            serif, mesure, d, this, LS("Record %@", nombre(m.record)), w / 2, 46.0 + dessus, 19f,
            couleur(0xEBC66B), false, true,
        )
    }
}

private fun lirePhase(phase: MutableState<MoteurJeu.Phase>): MoteurJeu.Phase = phase.value
private fun ecrirePhase(phase: MutableState<MoteurJeu.Phase>, valeur: MoteurJeu.Phase) {
  phase.value = valeur
}
private fun lireNouveauRecord(nouveauRecord: MutableState<Boolean>): Boolean = nouveauRecord.value
private fun ecrireNouveauRecord(nouveauRecord: MutableState<Boolean>, valeur: Boolean) {
  nouveauRecord.value = valeur
}
private fun lireImage(image: MutableLongState): Long = image.longValue
private fun ecrireImage(image: MutableLongState, valeur: Long) {
  image.longValue = valeur
}

/**
 * Settings change only through modifierReglages with the pure basculerSonReglages, so the sound
 * effect and icon react to the new settings.
 */
private fun basculerSon(model: AppModel) {
  model.modifierReglages { basculerSonReglages(it) }
}
/** Quitte la partie : on met le moteur en pause avant de rendre la main. */
internal fun quitter(moteur: MoteurJeu, fermer: () -> Unit) {
  moteur.pause()
  fermer()
}

/**
 * Draws three copies of the crest, each w wide, mirroring every odd copy. The shape therefore
 * repeats every 2w, which is why the offset is taken modulo 2w and made non-negative. With an
 * offset below 2w, the three copies always cover 0..w. For example, defilement 100, vitesse 0.03
 * and w 400 give 1200 % 800 = 400.
 */
private fun crete(
  m: MoteurJeu, w: Double, scope: DrawScope, h: Double, points: List<Pair<Double, Double>>, c: Color,
  vitesse: Double,
) {
  var decalage = (m.defilement * vitesse * w) % (2 * w)
  if (decalage < 0) decalage += 2 * w
  for (tuile in 0 until 3) {
    val gauche = tuile * w - decalage
    val retourne = tuile % 2 == 1
    // Grid y from 640 to 1024 maps to 0.7h–1.0h; for example, py = 830 gives 0.7 + (190/384)·0.3 ≈
    // 0.848h.
    val destination = points.map { (px, py) ->
      val x = if (retourne) 1024 - px else px
      (gauche + (x / 1024) * w) to h * (0.7 + ((py - 640) / 384) * 0.3)
    }
    scope.drawPath(polygone(destination), c)
  }
}

/** Texte dessiné en coordonnées logiques, mises à l'échelle par `d`. */
private fun texte(
  serif: FontFamily, mesure: TextMeasurer, d: Float, scope: DrawScope, t: String, x: Double, y: Double, taille: Float, c: Color,
  italique: Boolean = false, centre: Boolean = false, haut: Boolean = false,
) {
  // x and y are logical and are multiplied by d to get pixels. centre shifts left by half the
  // measured width. When haut is false, the text is centred vertically on y; otherwise its top is
  // at y.
  val style = TextStyle(color = c, fontSize = taille.sp, fontFamily = serif, fontStyle = if (italique) FontStyle.Italic else FontStyle.Normal)
  val r = mesure.measure(t, style)
  scope.drawText(r, topLeft = Offset((x * d).toFloat() - if (centre) r.size.width / 2f else 0f, (y * d).toFloat() - if (haut) 0f else r.size.height / 2f))
}

/**
 * On a record, the score stored is moteur.score as read when the callback runs.
 */
private fun surPhaseJeu(model: AppModel, phase: MutableState<MoteurJeu.Phase>, nouveauRecord: MutableState<Boolean>, moteur: MoteurJeu, suivante: MoteurJeu.Phase, record: Boolean) {
  ecrirePhase(phase, suivante)
  ecrireNouveauRecord(nouveauRecord, record)
  if (record) model.modifierReglages { it.copy(recordJeu = moteur.score) }
}
/**
 * Reads the current sound setting on each catch, so muting takes effect at once; each Sorte maps
 * to its own effect name.
 */
private fun surPriseJeu(model: AppModel, sorte: MoteurJeu.Sorte) { if (model.reglages.sonJeu) model.plateforme.effetJeu(when (sorte) { MoteurJeu.Sorte.Mail -> "jeu-mail"; MoteurJeu.Sorte.Or -> "jeu-super-mail"; MoteurJeu.Sorte.Spam -> "jeu-spam" }) }
/**
 * The effect is keyed on `son`. Toggling disposes the old one, which stops the music, then starts
 * music again with the new value. Leaving the screen also stops it.
 */
private fun surEffetJeu(model: AppModel, son: Boolean, scope: DisposableEffectScope): DisposableEffectResult {
  model.plateforme.musiqueJeu(son)
  return scope.onDispose { model.plateforme.musiqueJeu(false) }
}
/**
 * Converts the canvas size from pixels to logical units and hands it to the engine before each
 * paint; for example, 1080×2340 px at density 2.75 gives about 392.7×850.9.
 */
private fun dessinerJeu(moteur: MoteurJeu, texte: TextMeasurer, serif: FontFamily, hautSur: Float, image: MutableLongState, canvas: DrawScope) {
// Lecture de l'image courante : le dessin est refait à chaque nouvelle image.
  lireImage(image)
  val d = canvas.density
  val w = canvas.size.width / d
  val h = canvas.size.height / d
  moteur.taille(w, h)
  canvas.dessiner(moteur, texte, serif, d, hautSur)
}
/**
 * Gives the pause button, which shows only two bars, a spoken description.
 */
private fun decrireBouton(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = L("Pause") }

// Boîte centrale : titre, texte et boutons selon la phase du jeu.
@Composable
private fun BoxWithConstraintsScope.contenuBoite(
    tactile: Boolean,
    moteur: MoteurJeu,
    fermer: () -> Unit,
    phase: MutableState<MoteurJeu.Phase>,
    nouveauRecord: MutableState<Boolean>
) {
    // Pauses the engine before closing (quitter above); every phase's quit button goes through here.
    fun quitter() {
        quitter(moteur, fermer)
    }

    // Below 430 dp the box uses smaller outer and inner padding and a smaller title.
    val etroit = maxWidth < 430.dp
    Column(
        modifier = Modifier
            .padding(if (etroit) 18.dp else 30.dp)
            .widthIn(max = 520.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(couleur(0x10192C, 0.55f))
            .border(1.dp, CREME.copy(alpha = 0.12f), RoundedCornerShape(26.dp))
            .padding(horizontal = if (etroit) 22.dp else 44.dp, vertical = 34.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val centre = TextAlign.Center
        // Reads phase.value directly. The EnJeu branch is empty because JeuVue does not show the
        // box during play.
        when (phase.value) {
            MoteurJeu.Phase.Pret -> {
                Text(
                    text = L("Courrier de nuit"),
                    color = CREME,
                    textAlign = centre,
                    style = Typo.serif(if (etroit) 38f else 46f)
                )
                Text(
                    text = L("Attrapez les mails, évitez le spam."),
                    color = CREME.copy(alpha = 0.85f),
                    textAlign = centre,
                    style = Typo.serif(20f, italic = true)
                )
                Text(
                    text = if (tactile) L("Glissez le doigt pour monter et descendre.")
                    else L("↑ ↓ ou la souris. Espace : pause. M : son."),
                    color = CREME.copy(alpha = 0.6f),
                    textAlign = centre,
                    style = Typo.sans(13f)
                )
                // Jouer and Rejouer both call demarrer; the quit button receives the local
                // quitter, which pauses first.
                BoutonsJeu(L("Jouer"), ::quitter) { moteur.demarrer() }
            }

            MoteurJeu.Phase.Pause -> {
                Text(text = L("Pause"), color = CREME, textAlign = centre, style = Typo.serif(44f))
                BoutonsJeu(L("Reprendre"), ::quitter) { moteur.reprendre() }
            }

            MoteurJeu.Phase.Fin -> {
                Text(text = L("Fin de la partie"), color = CREME, textAlign = centre, style = Typo.serif(42f))
                Text(
                    text = nombre(moteur.score),
                    color = if (nouveauRecord.value) OR else CREME,
                    style = Typo.serif(60f)
                )
                // The "new record" line and the gold score colour both depend on the flag set by
                // the last phase callback.
                if (nouveauRecord.value) {
                    Text(
                        text = L("Nouveau record !"),
                        color = OR,
                        style = Typo.serif(22f, italic = true)
                    )
                }
                BoutonsJeu(L("Rejouer"), ::quitter) { moteur.demarrer() }
            }

            MoteurJeu.Phase.EnJeu -> {}
        }
    }
}

/**
 * Loops until the pointerInput coroutine is cancelled. Each pointer event's first change turns its
 * y from pixels into logical units, the same scale as drawing, and passes it to viser. Events are
 * not consumed.
 */
private suspend fun AwaitPointerEventScope.suivreTouches(moteur: MoteurJeu) {
        while (true) {
            val evenement = awaitPointerEvent()
            evenement.changes.firstOrNull()?.let { change ->
                moteur.viser(change.position.y / density)
            }
        }
}

/** Inverts the in-game sound setting, leaving every other setting unchanged. */
private fun basculerSonReglages(reglages: Reglages): Reglages =
    reglages.copy(sonJeu = !reglages.sonJeu)
