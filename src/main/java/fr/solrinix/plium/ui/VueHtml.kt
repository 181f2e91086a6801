package fr.solrinix.plium.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel

/**
 * Affiche du HTML dans un PanneauHtml intégré via SwingPanel. Le style est injecté juste après
 * la balise <head> (ou dans une page construite autour du HTML) ; les liens sont transmis à
 * onLien ; le zoom (echelle) est appliqué à chaque chargement.
 */
private const val STYLE =
    "<meta charset=\"utf-8\"><style>" +
    "body{font-family:'Segoe UI',Helvetica,Arial,sans-serif;font-size:15px;line-height:1.5;" +
    "color:#222;margin:16px;word-wrap:break-word}img{max-width:100%;height:auto}table{max-width:100%}</style>"

/** Feuille propre au thème sombre, ajoutée après STYLE pour l'emporter. */
private const val STYLE_SOMBRE =
    "<meta name=\"color-scheme\" content=\"dark\">" +
    "<style>html,body{background:#1b2130!important;color:#e4e7ee}a{color:#9dbcff}</style>"

@Composable
fun VueHtml(html: String, sombre: Boolean, echelle: Float, modifier: Modifier, onLien: (String) -> Unit) {
    JavaFx.demarrer()  // démarre JavaFX avant le premier rendu
    // Recomputed only when html or sombre change. echelle is left out because the zoom is applied
    // by montrer, not written into the page.
    val page = remember(html, sombre) {
        val style = if (sombre) STYLE + STYLE_SOMBRE else STYLE
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        // The style goes right after the '>' of the first match. For "<head lang=fr>", range.last
        // is the index of that '>'.
        if (head != null) html.substring(0, head.range.last + 1) + style + html.substring(head.range.last + 1)
        else "<html><head>$style</head><body>$html</body></html>"
    }
    SwingPanel(
        factory = { PanneauHtml(onLien).also { it.montrer(page, echelle.toDouble()) } },
        modifier = modifier,
        update = { panneau ->
            panneau.lien = onLien
            if (panneau.contenu != page || panneau.zoom != echelle.toDouble()) panneau.montrer(page, echelle.toDouble())
        },
    )
}

/** Gestion du bouton « Retour » : sans effet ici. */
@Composable
fun GestionRetour(actif: Boolean, action: () -> Unit) {
}
