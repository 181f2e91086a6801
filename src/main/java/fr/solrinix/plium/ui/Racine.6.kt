package fr.solrinix.plium.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Colonne de lecture plein écran ; la fermeture passe par le modèle. */
@Composable
private fun AnimatedVisibilityScope.PanneauLecture(model: AppModel, palette: Palette) {
    // Keyed on model, the close callback is rebuilt only when model changes.
    ColonneLecture(
        model,
        Modifier
            .fillMaxSize()
            .background(palette.flat)
            .panneau(model, true),
        remember(model) { { model.closeReader() } },
    )
}

/** Fond assombri derrière le tiroir. Toucher le fond le ferme. */
@Composable
private fun AnimatedVisibilityScope.FondTiroir(tiroir: MutableState<Boolean>) {
    // The unkeyed remember keeps the first tiroir it captured; a different state passed later is
    // never reset.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clicSimple(remember { { tiroir.value = false } })
    )
}

/** Panneau latéral contenant le menu principal. */
@Composable
private fun AnimatedVisibilityScope.PanneauTiroir(model: AppModel, palette: Palette, tiroir: MutableState<Boolean>) {
    // The empty click handler consumes taps inside the panel, so they never reach the layer
    // beneath it, such as the backdrop.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(330.dp)
            .background(palette.sheet)
            .clicSimple(remember { {} }),   // intercepte les clics du panneau
    ) {
        // Same unkeyed capture of tiroir as the backdrop.
        MenuPrincipal(model, Modifier.fillMaxSize(), remember { { tiroir.value = false } })
    }
}
