package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L

private val CREME = couleur(0xF4F0E6)
private val OR    = couleur(0xE0AE2B)

// Boîte centrale : titre, texte et boutons selon la phase du jeu.
@Composable
private fun BoxWithConstraintsScope.jeuVueContenu(
    tactile: Boolean,
    moteur: MoteurJeu,
    fermer: () -> Unit,
    phaseDelegate: MutableState<MoteurJeu.Phase>,
    nouveauRecordDelegate: MutableState<Boolean>
) {
    // Stops the engine before closing so it does not keep running once the view is gone; every
    // phase's quit button goes through here.
    fun quitter() {
        moteur.arreter()
        fermer()
    }

    // Below 430 dp the margins, inner padding and Ready title shrink (18/22 dp instead of 30/44
    // dp, title 38 instead of 46).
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
        when (phaseDelegate.value) {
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
                BoutonsJeu(L("Jouer"), ::quitter) { moteur.demarrer() }
            }

            // Pause resumes the current game, while Ready and End both call demarrer().
            MoteurJeu.Phase.Pause -> {
                Text(text = L("Pause"), color = CREME, textAlign = centre, style = Typo.serif(44f))
                BoutonsJeu(L("Reprendre"), ::quitter) { moteur.reprendre() }
            }

            MoteurJeu.Phase.Fin -> {
                Text(text = L("Fin de la partie"), color = CREME, textAlign = centre, style = Typo.serif(42f))
                // The score turns gold only on a new record, together with the line below.
                Text(
                    text = nombre(moteur.score),
                    color = if (nouveauRecordDelegate.value) OR else CREME,
                    style = Typo.serif(60f)
                )
                if (nouveauRecordDelegate.value) {
                    Text(
                        text = L("Nouveau record !"),
                        color = OR,
                        style = Typo.serif(22f, italic = true)
                    )
                }
                BoutonsJeu(L("Rejouer"), ::quitter) { moteur.demarrer() }
            }

            // No text or buttons are shown while playing.
            MoteurJeu.Phase.EnJeu -> {}
        }
    }
}
