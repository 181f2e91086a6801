package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.solrinix.plium.moteur.L
import kotlinx.coroutines.delay

// Banner shown at the bottom of the screen: it hides itself after a delay
// and can offer an optional undo action.

// --------------------------------------------------------------------------------------------- Banner
@Composable
private fun BanniereVue(model: AppModel) {
    val p = LocalPalette.current
    val b = model.banner ?: return
    // Keyed on the id, so a new banner restarts the timer while recompositions of the same banner
    // keep it running.
    LaunchedEffect(b.id) {
        // Banners with an undo action stay 6 s instead of 3.5 s, leaving time to tap.
        delay(if (b.annuler != null) 6_000 else 3_500)
        // Compare ids before clearing, so a newer banner that replaced this one during the delay
        // is not dismissed by the old timer.
        if (model.banner?.id == b.id) model.banner = null
    }
    Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(bottom = 24.dp), contentAlignment = Alignment.BottomCenter) {
        Row(
            modifier = Modifier.widthIn(max = 520.dp).shadow(12.dp, RoundedCornerShape(50))
                .clip(RoundedCornerShape(50))
                .background(if (p.dark) couleur(0x253247) else couleur(0x13213A))
                .padding(horizontal = 18.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight lets the message take the remaining width so the undo label keeps its room.
            Text(b.texte, modifier = Modifier.weight(1f), color = Color.White, style = Typo.sans(14f))
            b.annuler?.let { undo ->
                Spacer(Modifier.width(14.dp))
                Text(
                    L("Annuler"),
                    modifier = Modifier.clickable { undo(); model.banner = null },
                    color = p.gold, style = Typo.sans(14f, FontWeight.Bold)
                )
            }
        }
    }
}
