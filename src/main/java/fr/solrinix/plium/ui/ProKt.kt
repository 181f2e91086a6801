package fr.solrinix.plium.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Teinte des icônes d'atout.
private val Or = couleur(0xE0AE2B)

/** Icône à gauche, titre et détail empilés à droite. */
@Composable
private fun Atout(
    icone: ImageVector,
    titre: String,
    detail: String,
) {
    val p = LocalPalette.current
    Row {
        // Decorative icon (null description): the title beside it carries the meaning. width(26)
        // is applied before size(18), so the slot stays 26dp wide and size only sets its 18dp
        // height.
        Icon(
            icone,
            contentDescription = null,
            tint = Or,
            modifier = Modifier
                .width(26.dp)
                .size(18.dp),
        )
        // Text always starts 26 + 12 = 38dp from the row's start.
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                titre,
                color = p.text,
                style = Typo.sans(14.5f, FontWeight.SemiBold),
            )
            Text(
                detail,
                color = p.secondary,
                style = Typo.sans(13f),
            )
        }
    }
}
