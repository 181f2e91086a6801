/*
 * Builds the navigation drawer from AppModel. It shows a header with the compose button, then the
 * account list, then either the folders of the chosen account or role groups spanning all
 * accounts. Below come the "À traiter" smart views, saved searches and the bottom links. Every row
 * is drawn by LigneMenu, and every tap goes through agir, so the caller's apresAction runs after
 * each model change. Section open states live in model.organisation, except the hidden-views fold,
 * which is local remembered state.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AllInbox
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS

/** Rôles montrés pour « Tous les comptes » : chaque entrée réunit le dossier de ce rôle de chaque compte. */
private val rolesCommuns = listOf(
    FolderRole.inbox, FolderRole.flagged, FolderRole.sent, FolderRole.drafts,
    FolderRole.archive, FolderRole.junk, FolderRole.trash,
)

/** Menu principal : comptes, dossiers avec leurs non lus, vues intelligentes, réglages. */
@Composable
fun MenuPrincipal(model: AppModel, modifier: Modifier = Modifier, apresAction: () -> Unit = {}) {
    val p = LocalPalette.current
    // Wraps each tap: the model action runs first and apresAction second, so the hook always sees
    // the updated model.
    val agir = { action: () -> Unit -> action(); apresAction() }
    val vue = model.organisation.smartView
    val compte = model.selectedAccountID
    // Open state of the "Vues masquées" fold, kept only in this composable, unlike the "autres"
    // and "traiter" sections, which go through model.organisation.
    var masqueesOuvertes by remember { mutableStateOf(false) }
    Column(modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 6.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            LogoPlium(28f, model.services.isPro)
            Spacer(Modifier.weight(1f))
            BoutonIcone(Icons.Outlined.Edit, L("Écrire")) { agir { model.newDraft() } }
        }

        TitreMenu(L("Comptes"))
        // Selected when no account is chosen; tapping clears the account and shows the inbox role
        // across all accounts.
        LigneMenu(L("Tous les comptes"), Icons.Outlined.AllInbox, compte == null) {
            agir { model.selectedAccountID = null; model.show(FolderRole.inbox) }
        }
        for (a in model.accounts) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(if (compte == a.id) p.selection else p.selection.copy(alpha = 0f))
                    .clickable { agir { model.selectedAccountID = a.id; model.show(FolderRole.inbox) } }
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BadgeCompte(a, 22.dp, selectionne = compte == a.id)
                Spacer(Modifier.width(10.dp))
                TexteCourt(a.label, Typo.sans(14f), p.text, Modifier.weight(1f))
            }
        }

        TitreMenu(L("Dossiers"))
        if (compte == null) {
            for (role in rolesCommuns) {
                // Flagged always shows 0. Every other role sums the unread count of that role's
                // folder in each account, and an account without such a folder adds 0. For
                // example, inboxes with 3 and 5 unread give 8.
                val n = if (role == FolderRole.flagged) 0
                    else model.accounts.sumOf { a -> model.folder(a.id, role)?.let { model.nonLus(it) } ?: 0 }
                // Highlighted only while no smart view and no specific folder are shown and the
                // current role matches this one.
                LigneMenu(role.title, Icons.Outlined.Folder, vue == null && model.dossierCourant == null && model.roleCourant == role, n) {
                    agir { model.show(role) }
                }
            }
        } else {
            // Unselectable folders are dropped, both from the rows and from the depth lookup
            // below.
            val dossiers = model.folders(compte).filter { it.selectable }
            // Folders with a role keep their given order at the top; role "other" folders go to
            // the foldable "Autres dossiers" section.
            val (aRole, autres) = dossiers.partition { it.role != FolderRole.other }
            for (f in aRole) LigneMenu(f.name, Icons.Outlined.Folder, vue == null && model.dossierCourant?.id == f.id, model.nonLus(f)) {
                agir { model.show(f) }
            }
            if (autres.isNotEmpty()) {
                TitreMenu(L("Autres dossiers"), ouvert = model.organisation.isOpen("autres")) { model.organisation.toggle("autres") }
                if (model.organisation.isOpen("autres")) for (f in autres) {
                    // Depth counts ancestors by walking parentPath through dossiers, starting at
                    // the parent and stopping at a null parent or a path with no matching folder.
                    // With parentPath "A/B", where "A/B" has parent "A" and "A" has none, the
                    // sequence is "A/B", "A" and the depth is 2. A top-level folder gets 0. An
                    // ancestor absent from dossiers, such as an unselectable one, ends the walk
                    // early.
                    val profondeur = generateSequence(f.parentPath) { chemin -> dossiers.firstOrNull { it.path == chemin }?.parentPath }.count()
                    LigneMenu(f.name, Icons.Outlined.Folder, vue == null && model.dossierCourant?.id == f.id, model.nonLus(f), profondeur) {
                        agir { model.show(f) }
                    }
                }
            }
        }

        val o = model.organisation
        TitreMenu(L("À traiter"), ouvert = o.isOpen("traiter")) { o.toggle("traiter") }
        if (o.isOpen("traiter")) {
            // Appui long : la vue est masquée ; les vues masquées restent à portée, repliées en dessous.
            val (masquees, vues) = SmartView.entries.partition { o.isHidden("vue.${it.name}") }
            // The long press only changes the hidden flag; it does not go through agir, so
            // apresAction is not called.
            for (v in vues) LigneMenu(v.title, Icons.Outlined.Visibility, vue == v, onLongClick = { o.setHidden("vue.${v.name}", true) }) {
                agir { model.show(v) }
            }
            if (masquees.isNotEmpty()) TitreMenu(LS("Vues masquées (%@)", masquees.size.toString()), ouvert = masqueesOuvertes) {
                masqueesOuvertes = !masqueesOuvertes
            }
            if (masqueesOuvertes) for (v in masquees) LigneMenu(v.title, Icons.Outlined.VisibilityOff, vue == v) {
                // Tapping a hidden view unhides it first, outside agir, then shows it through
                // agir.
                o.setHidden("vue.${v.name}", false); agir { model.show(v) }
            }
        }

        // Recherches enregistrées ; appui long : retirée.
        if (o.data.searches.isNotEmpty()) TitreMenu(L("Recherches"))
        // A saved search is highlighted only when both the search text and the filters equal the
        // saved ones.
        for (s in o.data.searches) LigneMenu(s.name, Icons.Outlined.Search,
            model.searchText == s.text && o.filters == s.filters, onLongClick = { o.removeSearch(s.id) }) { agir { o.openSearch(s) } }

        Spacer(Modifier.height(14.dp))
        LigneMenu(L("Statistiques"), Icons.Outlined.BarChart, model.statistiques) { agir { model.statistiques = true } }
        LigneMenu(L("Réglages"), Icons.Outlined.Settings, model.page == Page.Reglages) { agir { model.page = Page.Reglages } }
        if (model.demo) LigneMenu(L("Quitter la démonstration"), Icons.Outlined.Logout, false) { agir { model.quitterDemonstration() } }
        Spacer(Modifier.height(16.dp))
        DeveloppeParSolriNix(Modifier.fillMaxWidth())
    }
}

@Composable
private fun TitreMenu(texte: String, ouvert: Boolean? = null, onClick: (() -> Unit)? = null) {
    val p = LocalPalette.current
    // The title is made clickable only when onClick is given; the horizontal padding is added
    // after, so it lies inside the clickable area.
    val m = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp)
    // A null ouvert gives a plain title, true prefixes "▾ " and false "▸ "; the whole string is
    // then upper-cased.
    Text(
        (if (ouvert == null) texte else (if (ouvert) "▾ " else "▸ ") + texte).uppercase(),
        color = p.faint, style = Typo.label(),
        modifier = (if (onClick != null) m.clickable(onClick = onClick) else m).padding(horizontal = 8.dp),
    )
}

@Composable
private fun LigneMenu(
    texte: String, icone: ImageVector, choisi: Boolean, nonLus: Int = 0, retrait: Int = 0,
    onLongClick: (() -> Unit)? = null, onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // Each retrait level adds 14 dp of start padding, so depth 2 starts at 8 + 28 = 36 dp;
    // onLongClick may be null and is handed to appuiLong with onClick.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (choisi) p.selection else p.selection.copy(alpha = 0f))
            .appuiLong(onClick, onLongClick)
            .padding(start = 8.dp + 14.dp * retrait, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icone, null, Modifier.size(17.dp), tint = if (choisi) p.navy else p.secondary)
        Spacer(Modifier.width(10.dp))
        TexteCourt(texte, Typo.sans(14f, if (choisi) FontWeight.SemiBold else FontWeight.Normal), p.text, Modifier.weight(1f))
        Compteur(nonLus)
    }
}
