package fr.solrinix.plium.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Décrit une rubrique : identifiant, titre, détail, icône et couleur. */
private class Rubrique(
    val id: String,
    val titre: String,
    val detail: String,
    val icone: ImageVector,
    val couleur: Long,
)
