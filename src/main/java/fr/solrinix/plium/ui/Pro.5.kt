package fr.solrinix.plium.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L

/**
 * Petit bloc d'information optionnel, repliable : « En savoir plus » → explications.
 */
@Composable
fun Indication(textes: List<String>) {
    val p = LocalPalette.current
    // Starts closed, and resets when the block leaves the composition, since remember does not
    // survive configuration changes.
    var ouvert by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Order matters: clip comes before clickable so the ripple keeps the rounded corners, and
        // padding comes after so the touch area includes it.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { ouvert = !ouvert }
                .padding(4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description, because the text beside the icon already carries the
            // meaning.
            Icon(Icons.Outlined.Info, null, modifier = Modifier.size(15.dp), tint = p.secondary)
            Spacer(Modifier.width(6.dp))
            Text(
                text = if (ouvert) L("Masquer les explications") else L("En savoir plus"),
                color = p.secondary, style = Typo.sans(12.5f, FontWeight.Medium)
            )
        }
        // With an empty list, opening changes only the label.
        if (ouvert) {
            textes.forEach {
                Text(it, modifier = Modifier.padding(top = 6.dp), color = p.secondary, style = Typo.sans(12f))
            }
        }
    }
}
