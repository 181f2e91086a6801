package fr.solrinix.plium.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Rule
import androidx.compose.material.icons.outlined.Snooze
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.Later
import fr.solrinix.plium.moteur.MessageMeta

/**
 * Actions d'organisation de la barre de lecture : relance, marque, report, déplacement et règles.
 * [ouvert] nomme le menu ou le dialogue affiché ("" : aucun) ; la lecture efface sa vue HTML tant qu'il y en a un.
 */
@Composable
fun ActionsOrganisation(model: AppModel, m: MessageMeta, ouvert: MutableState<String>) {
    val p = LocalPalette.current
    val o = model.organisation
    var regle by remember(m.id) { mutableStateOf(MailRule()) }
    // Un dialogue ne se ferme que s'il est encore affiché : son choix a pu ouvrir l'étape suivante.
    val fermer = { etape: String -> { if (ouvert.value == etape) ouvert.value = "" } }
    val dossiers = model.folders(m.accountID).filter { it.selectable && it.role != FolderRole.all && it.role != FolderRole.flagged }

    o.followUpAge(m)?.let { jours ->
        BoutonIcone(Icons.Outlined.Replay, LS("Relancer (%@ j)", jours.toString())) { o.newFollowUpDraft(m) }
    }
    val marque = o.mark(m)
    MenuAction(ouvert, "marque", if (marque == null) Icons.Outlined.BookmarkBorder else Icons.Outlined.Bookmark,
        marque?.title ?: L("Marquer"), if (marque != null) p.gold else null) {
        for (k in MailMark.entries) Choix(ouvert, (if (k == marque) "✓ " else "") + k.title) { o.setMark(m, if (k == marque) null else k) }
        if (o.smartView == SmartView.toReply || o.smartView == SmartView.followUp)
            Choix(ouvert, L("Ne plus afficher dans À traiter")) { o.dismissFromTriage(m.id) }
    }
    val reporte = o.snoozedUntil(m)
    MenuAction(ouvert, "reporter", Icons.Outlined.Snooze, L("Reporter"), if (reporte != null) p.gold else null) {
        if (reporte != null) Choix(ouvert, L("Annuler le report")) { o.unsnooze(m.id) }
        for (t in Later.snoozePresets(System.currentTimeMillis())) Choix(ouvert, t.label) { o.snooze(m.id, t.date) }
        DropdownMenuItem(text = { Text(L("Choisir la date…")) }, onClick = { ouvert.value = "date" })
    }
    MenuAction(ouvert, "deplacer", Icons.Outlined.DriveFileMove, L("Déplacer")) {
        val recents = o.recentFolders().filter { it.accountID == m.accountID }
        for (f in recents + dossiers.filter { it !in recents }) if (f.path != m.folderPath)
            Choix(ouvert, f.name) { o.noteFolder(f); model.move(m, f, LS("Déplacé dans %@", f.name)) }
    }
    MenuAction(ouvert, "regles", Icons.Outlined.Rule, L("Règles")) {
        DropdownMenuItem(text = { Text(L("Nouvelle règle…")) }, onClick = { ouvert.value = "regle.champ" })
        Choix(ouvert, L("Appliquer les règles")) { o.appliquerRegles(model.visibleMessages()) }
        for (r in o.data.rules) Choix(ouvert, LS("Supprimer : %@ « %@ » → %@", r.field.title, r.text, r.action.title)) { o.removeRule(r.id) }
    }

    when (ouvert.value) {
        "date" -> DialogueDateHeure(L("Reporter"), L("Reporter"), fermer("date")) { o.snooze(m.id, it) }
        "regle.champ" -> DialogueChoix(L("Nouvelle règle : quand…"), MailRule.Field.entries.map { f ->
            f.title to {
                val texte = when (f) {
                    MailRule.Field.from -> m.from.email
                    MailRule.Field.to -> m.to.firstOrNull()?.email.orEmpty()
                    MailRule.Field.subject -> m.subject
                }
                regle = MailRule(field = f, text = texte, accountID = m.accountID)
                ouvert.value = "regle.texte"
            }
        }, fermer("regle.champ"))
        "regle.texte" -> DialogueTexte(LS("%@ contient", regle.field.title), regle.text, L("Suivant"), fermer("regle.texte")) {
            regle = regle.copy(text = it); ouvert.value = "regle.action"
        }
        "regle.action" -> DialogueChoix(L("Alors…"), MailRule.Action.entries.map { a ->
            a.title to {
                regle = regle.copy(action = a)
                if (a == MailRule.Action.move) ouvert.value = "regle.dossier" else o.saveRule(regle)
            }
        }, fermer("regle.action"))
        "regle.dossier" -> DialogueChoix(L("Déplacer vers un dossier"), dossiers.map { f ->
            f.name to { o.saveRule(regle.copy(folderPath = f.path)) }
        }, fermer("regle.dossier"))
    }
}

/** Un bouton de la barre et le menu qu'il ouvre. */
@Composable
private fun MenuAction(
    ouvert: MutableState<String>, id: String, icone: ImageVector, titre: String, teinte: Color? = null,
    contenu: @Composable ColumnScope.() -> Unit,
) = Box {
    BoutonIcone(icone, titre, teinte = teinte) { ouvert.value = id }
    DropdownMenu(ouvert.value == id, onDismissRequest = { if (ouvert.value == id) ouvert.value = "" }, content = contenu)
}

@Composable
private fun Choix(ouvert: MutableState<String>, libelle: String, action: () -> Unit) =
    DropdownMenuItem(text = { Text(libelle) }, onClick = { ouvert.value = ""; action() })
