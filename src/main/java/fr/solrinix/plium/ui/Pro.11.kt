package fr.solrinix.plium.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS

// Scrollable body of the AI consent dialog: where the data goes, what is sent, and a privacy link.
@Composable
private fun dialogueAccordIaContent(
    ask: AIConsentAsk,
    p: Palette,
    envoi: List<String>,
    model: AppModel,
) {
    // Scrolls because the bullet count varies and the text can be taller than the dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // The retention note below branches on the same provider test, so the intro and the note
        // always describe the same route for the data.
        Text(
            text = if (ask.provider == AIProvider.included) {
                L("Pour écrire un brouillon, Plium envoie ces données à plium.fr (solriNix), qui les remet à Claude, l'IA d'Anthropic :")
            } else {
                LS("Pour écrire un brouillon, Plium envoie ces données directement de cet appareil à %@, avec votre clé :", ask.provider.company)
            },
            color = p.text,
            style = Typo.sans(13.5f),
        )
        // One bullet per entry in envoi, in list order. An empty list shows no bullets, and the
        // intro's closing colon is then followed directly by the retention note.
        for (line in envoi) {
            Text(
                text = "• $line",
                color = p.text,
                style = Typo.sans(13f),
                modifier = Modifier.padding(start = 6.dp, top = 3.dp),
            )
        }
        Text(
            text = if (ask.provider == AIProvider.included) {
                L("solriNix n'en garde rien. Anthropic peut les conserver jusqu'à 30 jours et ne s'en sert pas pour entraîner ses modèles.")
            } else {
                L("Rien ne passe par solriNix. Ce fournisseur traite ces données selon ses propres conditions.")
            },
            color = p.secondary,
            style = Typo.sans(12.5f),
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = L("Rien ne part tant que vous ne demandez pas un brouillon. Vous pouvez retirer cet accord dans Réglages > Plium Pro."),
            color = p.secondary,
            style = Typo.sans(12.5f),
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(
            text = L("Confidentialité"),
            color = p.blue,
            style = Typo.sans(12.5f, FontWeight.Medium),
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable { model.plateforme.ouvrirLien(pageConfidentialite()) },
        )
    }
}
