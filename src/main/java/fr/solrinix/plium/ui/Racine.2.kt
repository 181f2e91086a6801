package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.solrinix.plium.moteur.L

// Home screen sheet: icon, logo, tagline, add-account button and demonstration link.
@Composable
private fun Accueil(model: AppModel, modifier: Modifier) {
    val p = LocalPalette.current
    Box(modifier, contentAlignment = Alignment.Center) {
        // Modifier order matters here. The first padding is an outer margin, clip comes before
        // background so the fill gets rounded corners, and the last padding insets the content
        // inside the sheet.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .padding(28.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(p.sheet.copy(alpha = 0.92f))
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val icone = model.images.ressource("images/icone-1024.png", 256)
            // If the resource is null the icon is left out and the rest of the layout stays the
            // same.
            if (icone != null) {
                // A null content description makes accessibility services skip the icon.
                Image(icone, null, modifier = Modifier.size(96.dp).clip(RoundedCornerShape(22.dp)))
            }
            Spacer(Modifier.size(14.dp))
            LogoPlium(40f)
            Text(
                L("Le mail, posément"),
                style = Typo.serif(20f, italic = true),
                color = p.secondary,
            )
            Spacer(Modifier.size(22.dp))
            Bouton(label = L("Ajouter un compte"), onClick = { model.page = Page.AjoutCompte })
            Spacer(Modifier.size(10.dp))
            // The clip before clickable keeps the press ripple inside the rounded shape, and the
            // padding after clickable adds to the touch area.
            Text(
                L("Essayer avec une boîte de démonstration"),
                style = Typo.sans(14f, FontWeight.SemiBold),
                color = p.blue,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { model.entrerDemonstration() }
                    .padding(10.dp),
            )
            Spacer(Modifier.size(14.dp))
            DeveloppeParSolriNix()
        }
    }
}
