package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.Draft

// Contenu de la superposition, posé dans une boîte à contraintes.
@Composable
fun BoxWithConstraintsScope.SuperpositionsContent(
    offre: Boolean,
    draft: Draft?,
    page: Page,
    model: AppModel,
    stats: Boolean,
) {
    // Only width decides between the modal card and full screen.
    val large = maxWidth >= 700.dp
    // Grand écran : zone modale, la carte est centrée sur un voile translucide. Sur mobile, la
    // superposition remplit tout l'écran.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = if (large) 0.35f else 0f))
            // Le clic sur le voile est absorbé sans effet.
            .clicSimple {},
        contentAlignment = Alignment.Center,
    ) {
        // L'offre affichée par-dessus la boîte de réception tient dans une carte étroite.
        val etroit = offre && draft == null && page == Page.Mail
        val cadre = if (large) {
            // The 540dp cap applies only when the offer sits over the mail page with no draft
            // open.
            val cMax = if (etroit) 540.dp else 820.dp
            // fillMaxWidth(0.92f) comes after widthIn, so the cap wins. At 1000dp wide, 920dp
            // becomes 820dp (or 540dp). The shadow precedes the clip so the clip does not cut it
            // off.
            Modifier
                .widthIn(max = cMax)
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.9f)
                .shadow(24.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
        } else {
            Modifier.fillMaxSize()
        }

        // Grand écran : la carte remplit la zone disponible (l'encoche ne concerne que mobile).
        val insets = if (large) WindowInsets(0) else WindowInsets.safeDrawing
        // Insets are applied inside the frame, so on mobile the content clears the system bars.
        Box(
            modifier = cadre.windowInsetsPadding(insets),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order sets priority: the offer wins over settings, account setup, draft and stats,
            // in that sequence. If nothing matches, the frame shows empty.
            when {
                offre -> OffrePro(model) { model.services.offreVisible = false }
                page == Page.Reglages -> ReglagesVue(model) { model.page = Page.Mail; model.reglagesCompte = null }
                page == Page.AjoutCompte -> AjoutCompte(model) { model.page = Page.Mail }
                draft != null -> Redaction(model, draft) { model.composing = null }
                stats -> StatistiquesVue(model) { model.statistiques = false }
            }
        }
    }
}
