package fr.solrinix.plium.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Disposition principale : choisit l'agencement des panneaux selon la largeur
 * disponible et l'état du tiroir latéral.
 */
@Composable
fun Disposition(model: AppModel, modifier: Modifier) {
    val p = LocalPalette.current
    // Kept outside BoxWithConstraints so the drawer state survives a change of width between
    // layouts.
    val tiroirState = remember { mutableStateOf(false) }
    val detailed = model.isDetailedView   // choix utilisateur « Vue générale / détaillée » (préférences)
    // Largeur de la fenêtre : sélectionne un layout — 3 colonnes sur écran large, 2 sur
    // moyen, et 1 à la fois (liste ↔ lecture) sur étroit.
    BoxWithConstraints(modifier = modifier) {
        val largeur = maxWidth
        val large = largeur >= 1000.dp
        // Only reached when the width is under 1000dp, so this branch covers 640–999dp.
        val moyen = largeur >= 640.dp
        // Les colonnes s'appuient sur `detailed` pour poser leur fond et leurs séparateurs : en
        // « détaillée » chaque colonne est une carte distincte (fond + marges) laissant voir la
        // teinte de fond entre elles ; en « générale » les colonnes sont affleurantes.
        val gap = if (detailed) 10.dp else 0.dp
        // ── Tiroir latéral (menu dossiers) ───────────────────────────────────────────────────
        // Sert le menu dossiers et les outils sur les écrans étroits et moyens (absent du layout
        // large, qui garde sa 1ère colonne). Glisse depuis la gauche et se ferme au Retour
        // système, par clic hors zone ou après une action du menu.
        val tiroirOuvert = tiroirState.value
        val fermerTiroir = { tiroirState.value = false }
        // The wide layout has no drawer, so reaching it closes one left open.
        LaunchedEffect(large) { if (large) fermerTiroir() }
        // Registered at every width and before the narrow-layout handler. That handler is disabled
        // while the drawer is open, so only one of them is ever enabled, and Back closes the
        // drawer before it leaves the reader.
        GestionRetour(enabled = tiroirOuvert, onRetour = fermerTiroir)
        if (large) {
            Row(
                modifier = Modifier.fillMaxSize().padding(if (detailed) 10.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                MenuPrincipal(model = model, modifier = Modifier.width(262.dp).then(if (detailed) Modifier.panneau(model = model) else Modifier))
                // The separator is drawn only in the flush layout. In the detailed layout, the
                // spacedBy gap lets the background show between the cards instead.
                if (!detailed) Separateur(Modifier.width(1.dp).fillMaxHeight())
                ColonneListe(
                    model = model,
                    modifier = Modifier
                        .width((largeur * 0.32f).coerceIn(340.dp, 470.dp))
                        .fillMaxHeight()
                        .panneau(model = model, ombre = true),
                    onOuvrirMessage = { model.openMessage(it) },
                )
                if (!detailed) Separateur(Modifier.width(1.dp).fillMaxHeight())
                ColonneLecture(model = model, modifier = Modifier.weight(1f).fillMaxHeight().panneau(model = model, ombre = true))
            }
        } else if (moyen) {
            Row(
                modifier = Modifier.fillMaxSize().padding(if (detailed) 10.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                ColonneListe(
                    model = model,
                    modifier = Modifier
                        .width((largeur * 0.42f).coerceIn(300.dp, 430.dp))
                        .fillMaxHeight()
                        .panneau(model = model, ombre = true),
                    onOuvrirTiroir = { tiroirState.value = true },   // bouton Menu → tiroir
                    onOuvrirMessage = { model.openMessage(it) },
                )
                if (!detailed) Separateur(Modifier.width(1.dp).fillMaxHeight())
                ColonneLecture(model = model, modifier = Modifier.weight(1f).fillMaxHeight().panneau(model = model, ombre = true))
            }
        } else {
            // Étroit : une colonne à la fois — liste, ou lecture plein écran (slide latéral).
            val lecture = model.selectedMessageID != null
            // Retour système : ferme le tiroir d'abord, sinon revient de la lecture vers la liste
            // (plutôt que de quitter l'appli) ; à la racine (ni tiroir ni lecture), laisse le retour
            // quitter l'appli.
            GestionRetour(enabled = lecture && !tiroirOuvert) { model.closeReader() }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                ColonneListe(
                    model = model,
                    modifier = Modifier.fillMaxSize().panneau(model = model, ombre = true),
                    onOuvrirTiroir = { tiroirState.value = true },   // bouton Menu → tiroir
                    onOuvrirMessage = { model.openMessage(it) },
                )
                // The lambda returns the full width, so the reader enters from and leaves past the
                // right edge. The list stays composed underneath, so returning to it does not
                // rebuild it.
                AnimatedVisibility(
                    lecture,
                    enter = slideInHorizontally { it },
                    exit  = slideOutHorizontally { it },
                ) {
                    // The reader is stacked over the list in the same Box, so it needs the opaque
                    // p.fond background. Without it, the list would show through while the reader
                    // slides.
                    ColonneLecture(model = model, modifier = Modifier.fillMaxSize().background(p.fond).panneau(model = model, ombre = true))
                }
            }
        }

        // ── Scrim + menu latéral (écrans étroits/moyens) ─────────────────────────────────────
        if (!large) {
            // Scrim assombri posé sur tout le contenu, dessous le tiroir ; tapé, il le ferme.
            // Fade en bloc (≠ slide du tiroir).
            AnimatedVisibility(tiroirState.value, enter = fadeIn(), exit = fadeOut()) {
                // Declared before the drawer, so it is drawn beneath it. Its clickable consumes
                // taps, so nothing underneath receives them while the drawer is open.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable { tiroirState.value = false })
            }
            // Tiroir à gauche (menu dossiers), glissé depuis le bord gauche.
            AnimatedVisibility(
                tiroirState.value,
                enter = slideInHorizontally { -it },
                exit  = slideOutHorizontally { -it },
            ) {
                Box(Modifier.fillMaxHeight().width(240.dp).background(p.fond).panneau(model = model, ombre = true)) {
                    // apresAction closes the drawer once a menu action has run.
                    MenuPrincipal(model = model, modifier = Modifier.fillMaxHeight(), apresAction = { tiroirState.value = false })
                }
            }
        }
    }
}

/**
 * Calques superposés au contenu, hors de la disposition. Chaque titre imite un
 * dialogue système Android : fond plein, tire arrondie, texte à gauche.
 */
@Composable
fun Superpositions(model: AppModel) {
    val p = LocalPalette.current


    // ── App (réglages, comptes, raccourcis, journal) ─────────────────────────
    if (model.showApp) {
        ReglagesDialog(model = model, onDismiss = { model.showApp = false })
    }

    // ── Composer ────────────────────────────────────────────────────────────
    if (model.isComposing) {
        ComposeDialog(model = model)
    }

    // ── Déconnexion ──────────────────────────────────────────────────────────
    if (model.confirmSignOut) {
        AlertDialog(
            onDismissRequest = { model.confirmSignOut = false },
            containerColor = p.fond,
            shape = RoundedCornerShape(24.dp),
            title = { Text("Se déconnecter", fontWeight = FontWeight.SemiBold, fontSize = 21.sp, color = p.texte) },
            text = {
                Text("Voulez-vous retirer ${model.accountEmail ?: "ce compte"} de Plium ? Les messages déjà téléchargés restent sur l'appareil.", color = p.texteSecondaire)
            },
            confirmButton = {
                TextButton(onClick = { model.signOut() }) { Text("Se déconnecter", color = p.erreur) }
            },
            dismissButton = {
                TextButton(onClick = { model.confirmSignOut = false }) { Text("Annuler", color = p.teinte) }
            }
        )
    }

    // ── Nouveau dossier ──────────────────────────────────────────────────────
    if (model.folderModal == AppModel.FolderModal.CREATE) {
        FolderModalDialog(
            titre = "Nouveau dossier",
            textePrincipal = "Nom du dossier",
            hasTextePrincipal = true,
            texteConfirmer = "Créer",
            onConfirmer = { nom, _ -> model.creerDossier(nom) },
            onAnnuler = { model.folderModal = null }
        )
    }

    // ── Renommer / modifier le dossier ───────────────────────────────────────
    if (model.folderModal == AppModel.FolderModal.RENAME) {
        // Falls back to the selected folder when no explicit target was set. Cancelling clears
        // renameFolder so a later rename does not reuse a stale target.
        val folder = model.renameFolder ?: model.selectedFolder
        FolderModalDialog(
            titre = "Renommer le dossier",
            texteInitial = folder.userVisibleName,
            texteConfirmer = "Enregistrer",
            onConfirmer = { nom, couleur -> model.renommerDossier(folder, nom, couleur) },
            onAnnuler = { model.folderModal = null; model.renameFolder = null },
            folder = folder
        )
    }

    // ── Gérer les dossiers (masquage) ────────────────────────────────────────
    if (model.showManageFolders) {
        // isColorMasked is passed as a function reference, so the dialog reads the current model
        // state on each call.
        ManageFoldersDialog(
            comptes = model.panoramaAccounts,
            isColorMasked = model::isColorMasked,
            onSetColorMasked = { f, masked -> model.setColorMasked(f, masked) },
            onDismiss = { model.showManageFolders = false }
        )
    }

    // ── Supprimer le dossier ─────────────────────────────────────────────────
    if (model.folderModal == AppModel.FolderModal.DELETE) {
        // Same fallback as for renaming. Cancelling clears deleteFolder so the next deletion
        // starts from the selected folder.
        val folder = model.deleteFolder ?: model.selectedFolder
        FolderModalDialog(
            titre = "Supprimer le dossier",
            textePrincipal = "Voulez-vous vraiment supprimer le dossier « ${folder.userVisibleName} » ?",
            texteConfirmer = "Supprimer",
            destructif = true,
            onConfirmer = { _, _ -> model.supprimerDossier(folder) },
            onAnnuler = { model.folderModal = null; model.deleteFolder = null }
        )
    }

}
