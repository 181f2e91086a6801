/*
 * Drives the opening screen from one elapsed-seconds value, which both the canvas scene and the
 * bottom credit row read. A coroutine updates that clock on each frame until 3.3 s pass or a tap
 * sets the skip flag. It then fades the whole Box out through its alpha and only after that calls
 * the completion callback.
 */
package fr.solrinix.plium.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import fr.solrinix.plium.moteur.L

/**
 * Ouverture : la scene animee (3,3 s), suivie de la mention du developpeur, puis un fondu
 * avant d'appeler [finir]. Un appui abrege la scene.
 */
@Composable
fun Ouverture(finir: () -> Unit) {
    // Each frame recomputes it from the first frame's timestamp rather than adding to it, so a
    // dropped frame does not slow the clock.
    var temps by remember { mutableFloatStateOf(0f) }
    val fondu = remember { Animatable(1f) }
    // This Float works as a flag: 0 means the scene is running and a tap sets it to 1. The loop
    // sees the change at its next check.
    var fini by remember { mutableFloatStateOf(0f) }
    val mesure = rememberTextMeasurer()
    val serif = LocalSerif.current

    // With a Unit key the effect starts once when the screen enters composition and does not
    // restart on recomposition.
    LaunchedEffect(Unit) {
        // horloge propre a l'animation, calee sur l'horloge de rendu
        val debut = withFrameNanos { it }
        // A tap at 1.0 s ends the loop with temps still near 1.0, so the scene and the credit stay
        // frozen at that moment during the fade.
        while (temps < 3.3f && fini == 0f) {
            // For example, a frame 16.7 ms after debut gives 0.0167 s.
            withFrameNanos { temps = (it - debut) / 1_000_000_000f }
        }
        // fondu de sortie, puis fin de l'ouverture
        fondu.animateTo(0f, tween(500))
        // This runs only after the 500 ms fade completes. If the screen leaves composition
        // earlier, the coroutine is cancelled and finir is never called.
        finir()
    }

    // clic sans indication visuelle
    val source = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(fondu.value)
            .clickable(interactionSource = source, indication = null) { fini = 1f }
            .semantics { contentDescription = "Plium" }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            ScenOuverture.dessiner(this, temps.toDouble(), mesure, serif)
        }
        // la mention apparait progressivement entre 1,5 s et 2,2 s
        val mention = ((temps - 1.5f) / 0.7f).coerceIn(0f, 1f)

        val images = LocalImages.current
        // When no image provider or resource is available, logo is null and the row shows only the
        // text.
        val logo = images?.ressource("images/solrinix.png")
        // The alpha is the square of mention, so the credit fades in slowly at first: at 1.85 s
        // mention is 0.5 and the alpha is 0.25.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(bottom = 30.dp)
                .alpha(mention * mention),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (logo != null) {
                Image(
                    bitmap = logo,
                    contentDescription = null,
                    modifier = Modifier.size(width = 16.dp, height = 12.dp)
                )
            }
            // The spacer is added whether or not the logo is shown.
            Spacer(Modifier.width(6.dp))
            Text(
                L("D\u00E9velopp\u00E9 par solriNix"),
                color = Color(0xFFF4F0E6).copy(alpha = 0.8f),
                style = TextStyle(fontSize = 12.sp)
            )
        }
    }
}
