package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L

private val CREME = couleur(0xF4F0E6)

private val OR = couleur(0xE0AE2B)

@Composable
private fun BoutonsJeu(principal: String, quitter: () -> Unit, action: () -> Unit) {
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    // Clip comes before background and clickable so both the fill and the touch ripple follow the
    // pill shape; padding comes last, so the whole padded area stays clickable.
    Box(Modifier.height(40.dp).clip(RoundedCornerShape(50)).background(CREME.copy(alpha = .12f))
        .clickable { quitter() }.padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center) {
        Text(L("Quitter"), style = Typo.sans(15f, FontWeight.SemiBold), color = CREME)}
    // RoundedCornerShape(50) means 50 percent corners, so at 40dp height each end is a 20dp half
    // circle.
    Box(Modifier.height(40.dp).clip(RoundedCornerShape(50)).background(OR)
        .clickable { action() }.padding(horizontal = 26.dp),
        contentAlignment = Alignment.Center) {
        Text(principal, style = Typo.sans(15f, FontWeight.SemiBold),
            color = couleur(0x2A1E04))}
    }
    Spacer(Modifier.height(0.dp))
}
