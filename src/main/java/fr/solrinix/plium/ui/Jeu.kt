package fr.solrinix.plium.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import kotlin.math.max
import kotlin.math.min

private val CREME = couleur(0xF4F0E6)
private val OR = couleur(0xE0AE2B)

@Composable
fun JeuVue(model: AppModel, fermer: () -> Unit) {
    // Built once, seeded with the saved record.
    val moteur = remember { MoteurJeu(model.reglages.recordJeu) }
    val phase = remember { mutableStateOf(MoteurJeu.Phase.Pret) }
    val nouveauRecord = remember { mutableStateOf(false) }
    val image = remember { mutableLongStateOf(0L) }
    val son = model.reglages.sonJeu
    val texte = rememberTextMeasurer()
    // La police serif sert aux écritures dessinées du jeu, rendues via le TextMeasurer.
    val serif = LocalSerif.current
    val focus = remember { FocusRequester() }
    val tactile = model.plateforme.tactile
    // Marge haute des zones système, passée au dessin.
    val hautSur = WindowInsets.safeDrawing.getTop(LocalDensity.current).toFloat()

    // Reassigned on every recomposition so the callbacks always see the current model and state
    // holders. The engine itself is kept across recompositions.
    moteur.surPhase = { suivante, record -> surPhaseJeu(model, phase, nouveauRecord, moteur, suivante, record) }
    moteur.surPrise = { sorte -> surPriseJeu(model, sorte) }

    // Son du jeu, relancé quand le réglage change.
    DisposableEffect(son) { surEffetJeu(model, son, this) }

    LaunchedEffect(Unit) {
        // A failed focus request is ignored. Key events then only arrive once the box gains focus
        // some other way.
        try { focus.requestFocus() } catch (_: Exception) {}
        // Zero means no previous frame yet, so the first frame advances by 0.
        var avant = 0L
        while (true) {
            withFrameNanos { maintenant ->
                val dt = if (avant == 0L) 0.0 else (maintenant - avant) / 1e9
                // Long écart entre deux images : on met en pause, sans rattrapage.
                if (dt > 0.4) moteur.pause()
                // The step is clamped to 0–0.05 s, so a 0.2 s stall advances the engine by only
                // 0.05 s. A gap over 0.4 s also pauses the game first.
                moteur.avancer(min(max(dt, 0.0), 0.05))
                avant = maintenant
                // Writing this state each frame invalidates the Canvas, which reads it while
                // drawing.
                image.longValue = maintenant // repeint à chaque image.
            }
        }
    }

    // Back goes through the same exit path as Escape.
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
                // Returning true consumes the key. Returning false leaves other keys to the
                // parents.
                when (e.key) {
                    // Arrows forward both press and release, so the engine can track a held
                    // direction: -1 is up, 1 is down.
                    Key.DirectionUp -> { moteur.touche(-1, bas); true }
                    Key.DirectionDown -> { moteur.touche(1, bas); true }
                    Key.M -> { if (bas) basculerSon(model); true }
                    Key.Spacebar, Key.Enter, Key.Escape -> {
                        // Acting only on key down keeps one press from toggling twice. Outside
                        // play and pause, Escape quits and the other keys start a round.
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
        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                // Keyed on Unit, so touch tracking starts once and is not restarted on
                // recomposition.
                awaitPointerEventScope { suivreTouches(moteur) }
            },
        ) {
            dessinerJeu(moteur, texte, serif, hautSur, image.longValue, this)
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
                // Read from the phase state, so the button appears and disappears as the engine
                // changes phase.
                if (jeuVuePhase(phase) == MoteurJeu.Phase.EnJeu) {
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
            if (jeuVuePhase(phase) != MoteurJeu.Phase.Pret) Vies(moteur) { image.longValue }
        }

        // Boîte du centre, par-dessus le jeu, hors partie en cours.
        if (jeuVuePhase(phase) != MoteurJeu.Phase.EnJeu) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
                contentAlignment = Alignment.Center,
            ) {
                // The constraints scope is passed along so the content can size itself to the
                // space left inside the insets.
                contenuBoite(tactile, moteur, fermer, phase, nouveauRecord, this)
            }
        }
    }
}
