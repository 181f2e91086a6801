package fr.solrinix.plium.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import fr.solrinix.plium.moteur.L

/**
 * L'éditeur de texte riche, dans une vue Web portée par [PanneauEditeur] et pilotée par
 * [ControleEditeur].
 */
@Composable
fun EditeurRiche(
    html: String,
    sombre: Boolean,
    echelle: Float,
    controle: ControleEditeur,
    modifier: Modifier,
) {
    JavaFx.demarrer()
    // La page n'est reconstruite qu'au changement de thème.
    val page = remember(sombre) { ControleEditeur.page(html, sombre, echelle, L("Votre message")) }
    // The factory loads the page once. Update reloads only when the remembered page changes, so
    // later html or echelle values are ignored until sombre flips.
    SwingPanel(
        factory = { PanneauEditeur(controle).apply { charger(page) } },
        modifier = modifier,
        update = { if (it.page != page) it.charger(page) },
    )
    // À la sortie du composable, le contrôle n'envoie plus ses commandes au panneau.
    DisposableEffect(controle) { onDispose { controle.executer = null } }
}
