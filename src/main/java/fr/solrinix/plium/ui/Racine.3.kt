package fr.solrinix.plium.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
private fun Disposition(model: AppModel, modifier: Modifier) {
    val p = LocalPalette.current
    val vueDetaillee = model.reglages.displayMode == DisplayMode.detailed
    // Le tiroir peut être ouvert d'office via la propriété système plium.tiroir=1.
    val tiroir = remember { mutableStateOf(System.getProperty("plium.tiroir") == "1") }

    BoxWithConstraints(modifier) {
        dispositionLambda3(vueDetaillee, model, tiroir, p, this)
    }
}

/** Superpositions de premier plan : rédaction, offre, statistiques, jeu. */
@Composable
private fun Superpositions(model: AppModel) {
    val brouillon = model.composing
    val page = model.page
    val offre = model.services.offreVisible
    val stats = model.statistiques
    // Dialogue d'accord IA, superposé à tout.
    model.ia.consentAsk?.let {
        DialogueAccordIA(model, it)
    }
    if (brouillon != null || page != Page.Mail || offre || stats) {
        if (page == Page.Jeu) {
            // The game page takes its own close action, which always returns to Mail.
            JeuVue(model) { model.page = Page.Mail }
        } else {
    val fermer = remember(offre, model, brouillon, page) {
        {
            // Closes one layer per call, in priority order: the offer first, then the draft, then
            // a non-Mail page, and the statistics last.
            when {
                offre -> model.services.offreVisible = false
                // The draft is saved before it is cleared, so closing it never discards the text.
                brouillon != null -> { model.saveDraft(brouillon); model.composing = null }
                page != Page.Mail -> model.page = Page.Mail
                else -> model.statistiques = false
            }
        }
    }
    // Back stays enabled while any overlay is shown, closing the top layer each time.
    GestionRetour(true) { fermer() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        superpositionsLambda6(offre, brouillon, page, model, stats, this)
    }
        }
    }
}
