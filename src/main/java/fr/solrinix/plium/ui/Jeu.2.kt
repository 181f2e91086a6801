package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Draws the remaining lives as a row of circles.
@Composable
private fun Vies(moteur: MoteurJeu, image: () -> Long) {
    // Invoked only for its read; the value is not used.
    image()
    Row(Modifier.padding(top = 16.dp, end = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // Always three slots: circle index vie is solid while below moteur.vies, else faded to 25%
        // alpha, so vies = 1 gives one solid and two faded circles.
        repeat(3) { vie ->
            Box(Modifier.size(18.dp).clip(CircleShape).background(OR.copy(alpha = if (vie < moteur.vies) 1f else 0.25f)))
        }
    }
}

/**
 * Shared fill for every circle; each circle overrides only its alpha.
 */
private val OR = couleur(0xE0AE2B)
