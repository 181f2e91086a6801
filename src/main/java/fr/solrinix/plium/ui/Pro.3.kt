package fr.solrinix.plium.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS

// Teinte dorée du dégradé de la carte Pro.
private val Or = couleur(0xE0AE2B)

/** Carte Pro : logo, nom, badge, version et statut du compte. */
@Composable
fun CartePro(model: AppModel, onClick: () -> Unit) {
    val p = LocalPalette.current
    val s = model.services
    // The gold fades into the field colour from left to right, with a lower alpha in the dark
    // theme.
    Row(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(Brush.horizontalGradient(listOf(Or.copy(alpha = if (p.dark) 0.22f else 0.24f), p.field)))
        .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // When the resource returns null, no logo is drawn but the spacer below still indents the
        // text.
        model.images.ressource("images/icone-1024.png", 128)?.let {
            Image(it, null, Modifier.size(46.dp).clip(RoundedCornerShape(11.dp)))
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text the remaining width, keeping the chevron at the right edge. The
        // status line is cut to one line.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Plium", color = p.text, style = Typo.serif(20f, FontWeight.SemiBold))
                BadgePro(Modifier.padding(start = 5.dp))
            }
            // Order matters: a Pro account shows "Plium Pro" even when signed in. If signed in but
            // the account or its email is null, the status is empty and the line ends with " · ".
            val statut = when {
                s.isPro -> "Plium Pro"
                s.connecte -> s.compte?.email.orEmpty()
                else -> L("Découvrir Plium Pro")
            }
            Text("${LS("Version %@", model.plateforme.version)} · $statut",
                color = p.secondary, style = Typo.sans(12.5f), maxLines = 1)
        }
        Icon(Icons.Outlined.ChevronRight, null, tint = p.faint)
    }
}
