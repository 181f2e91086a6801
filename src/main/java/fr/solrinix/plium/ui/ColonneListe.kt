/*
 * Builds the message list column: a title, a search field, filter chips while a search is typed,
 * and a lazy list of messages grouped into day sections. In the drafts folder, local drafts sit on
 * top of the list. Day grouping, day headers and the time-or-date choice in each row all rely on
 * jour, which truncates a timestamp to local midnight. Each row is wrapped in Balayable, which
 * maps the swipe direction to the configured action and then snaps the row back. Filter chips
 * replace organisation.filters with a modified copy instead of mutating it.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.MessageMeta
import java.text.DateFormat
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date

/** Minuit du jour de [t]. */
private fun jour(t: Long): Long = Calendar.getInstance().apply {
    // Uses the default time zone and calendar. For example, 14:35:12.500 on some day becomes
    // 00:00:00.000 of that same day, so every message of one local day shares one key.
    timeInMillis = t
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** Liste des messages visibles, groupés par jour, dans le mode d'affichage choisi. */
@Composable
fun ColonneListe(
    model: AppModel,
    modifier: Modifier = Modifier,
    onOuvrirTiroir: (() -> Unit)? = null,
    onOuvrirMessage: (String) -> Unit,
) {
    val p = LocalPalette.current
    val vue = model.organisation.smartView
    // Title priority: a non-blank search, then the smart view, then the current folder's name,
    // then the current role's title.
    val titre = when {
        model.searchText.isNotBlank() -> L("Recherche")
        vue != null -> vue.title
        else -> model.dossierCourant?.name ?: model.roleCourant.title
    }
    val liste = model.visibleMessages()
    // Recomputed only when the visible list changes. Messages are grouped by midnight key; section
    // order comes from SectionsComparator.
    val sections = remember(liste) {
        liste.groupBy { jour(it.date) }.map { (j, ms) -> Section(j, ms) }.sortedWith(SectionsComparator())
    }
    // Local drafts appear only in the plain drafts folder, with no smart view and no search text.
    val brouillons = if (vue == null && model.searchText.isBlank() && model.roleCourant == FolderRole.drafts) model.drafts else emptyList()
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, top = 12.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            onOuvrirTiroir?.let { BoutonIcone(Icons.Outlined.Menu, L("Menu"), onClick = it) }
            TexteCourt(titre, Typo.serif(24f), p.text, Modifier.weight(1f).padding(start = 4.dp))
            BoutonIcone(Icons.Outlined.Refresh, L("Relever le courrier")) { model.refreshAll(false) }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(10.dp))
                .background(p.field).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Search, null, Modifier.size(16.dp), tint = p.faint)
            Spacer(Modifier.width(8.dp))
            // The placeholder is drawn under the field while the text is empty. Whitespace-only
            // text hides it, yet the filter panel below still stays closed because that test uses
            // isNotBlank.
            Box(Modifier.weight(1f)) {
                if (model.searchText.isEmpty()) Text(L("Rechercher"), color = p.faint, style = Typo.sans(14f))
                BasicTextField(
                    model.searchText, { model.searchText = it },
                    // Entrée : la recherche va aussi sur le serveur.
                    Modifier.fillMaxWidth().onPreviewKeyEvent {
                        // Returning true consumes Enter on key-down, so the single-line field does
                        // not receive it. Every other key event passes through.
                        if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) { model.chercherSurServeur(); true } else false
                    }, singleLine = true,
                    textStyle = Typo.sans(14f).copy(color = p.text), cursorBrush = SolidColor(p.text),
                )
            }
        }
        if (model.searchText.isNotBlank()) PanneauRecherche(model)
        // Item keys are "brouillons", "jour-" plus a midnight value, and draft and message ids.
        // LazyColumn rejects duplicate keys, so these must not collide within one list.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp)) {
            if (brouillons.isNotEmpty()) {
                item(key = "brouillons") { EnTeteJour(L("Sur cet appareil")) }
                items(brouillons, key = { it.id }) { d -> ListeBrouillonsItem(model, p, d) }
            }
            for (s in sections) {
                item(key = "jour-${s.jour}") { EnTeteJour(nomDuJour(s.jour, model)) }
                items(s.messages, key = { it.id }) { m ->
                    Balayable(model, m) { LigneMail(model, m, model.selectedMessageID == m.id, ListeMailsOpenAction(m, onOuvrirMessage)) }
                }
            }
            // The empty notice needs both the message list and the drafts to be empty.
            if (liste.isEmpty() && brouillons.isEmpty()) item {
                Text(L("Aucun message"), color = p.faint, style = Typo.sans(14f), modifier = Modifier.padding(20.dp))
            }
        }
    }
}

private fun nomDuJour(j: Long, model: AppModel): String {
    // Today's midnight is compared with the section key, which comes from the same jour, so equal
    // values mean the same local day.
    val aujourdhui = jour(System.currentTimeMillis())
    return when {
        j == aujourdhui -> L("Aujourd'hui")
        // Yesterday is found by stepping 12 hours back from today's midnight, to noon the day
        // before, and truncating again. That lands on the previous midnight even on a 23- or
        // 25-hour day; other days get a full date in the model's locale.
        j == jour(aujourdhui - 12 * 3600_000L) -> L("Hier")
        else -> DateFormat.getDateInstance(DateFormat.FULL, model.locale()).format(Date(j))
    }
}

@Composable
private fun EnTeteJour(texte: String) {
    // Kotlin's uppercase() ignores the locale, so headers are capitalised the same way in every
    // language.
    Text(texte.uppercase(), color = LocalPalette.current.faint, style = Typo.label(),
        modifier = Modifier.padding(start = 10.dp, top = 12.dp, bottom = 4.dp))
}

/** Une ligne : expéditeur, objet et heure ; l'aperçu en plus en mode détaillé. */
@Composable
private fun LigneMail(model: AppModel, m: MessageMeta, choisi: Boolean, ouvrir: () -> Unit) {
    val p = LocalPalette.current
    val r = model.reglages
    val detaille = r.displayMode == DisplayMode.detailed
    // A text-size factor multiplies every font size in the row; at 1.2 the sender's 14.5 becomes
    // 17.4.
    val t = r.tailleTexte
    // Messages from today show a short time, older ones a short date. The check uses the same
    // midnight truncation as the sections.
    val heure = if (jour(m.date) == jour(System.currentTimeMillis()))
        DateFormat.getTimeInstance(DateFormat.SHORT, model.locale()).format(Date(m.date))
        else DateFormat.getDateInstance(DateFormat.SHORT, model.locale()).format(Date(m.date))
    // For outgoing mail the row names the first recipient, falling back to the sender when there
    // are no recipients.
    val qui = if (model.isOutgoing(m)) m.to.firstOrNull()?.display ?: m.from.display else m.from.display
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min).clip(RoundedCornerShape(10.dp))
            .background(if (choisi) p.selection else p.selection.copy(alpha = 0f))
            .clickable(onClick = ouvrir)
            .padding(end = 10.dp, top = 8.dp, bottom = 8.dp),
    ) {
        // The unread stripe keeps its 4 dp width even when transparent, so text stays aligned. The
        // row's IntrinsicSize.Min height lets the stripe fill exactly the content's height.
        Box(Modifier.width(4.dp).fillMaxHeight().padding(vertical = 2.dp)
            .background(if (!m.seen && r.bandeNonLus) p.gold else p.gold.copy(alpha = 0f)))
        Spacer(Modifier.width(8.dp))
        // Read rows are faded by the estompageLus alpha; unread rows stay fully opaque.
        Column(Modifier.weight(1f).alpha(if (m.seen) r.estompageLus else 1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TexteCourt(qui, Typo.sans(14.5f * t, if (m.seen) FontWeight.Medium else FontWeight.Bold), p.text, Modifier.weight(1f))
                if (m.hasAttachment) Icon(Icons.Outlined.AttachFile, null, Modifier.size(14.dp), tint = p.faint)
                if (m.flagged) Icon(Icons.Outlined.Flag, null, Modifier.size(14.dp), tint = p.gold)
                Text(" $heure", color = p.faint, style = Typo.sans(12f * t))
            }
            TexteCourt(m.subject, Typo.sans(13.5f * t, if (m.seen) FontWeight.Normal else FontWeight.SemiBold), p.text)
            val marque = model.organisation.mark(m)?.title
            // A snoozed message shows when it returns. The mark title and this line are joined
            // with a middle dot when both exist.
            val retour = model.organisation.snoozedUntil(m)?.let { LS("Reporté : de retour %@", Organisation.moment(it)) }
            if (marque != null || retour != null)
                Text(listOfNotNull(marque, retour).joinToString(" · "), color = p.gold, style = Typo.sans(12f * t, FontWeight.Medium))
            // The preview is limited to two lines and appears only in detailed mode with non-blank
            // preview text.
            if (detaille && m.preview.isNotBlank())
                Text(m.preview, color = p.secondary, style = Typo.sans(12.5f * t), maxLines = 2)
        }
    }
}

/** Précisions de la recherche locale (champ, pièce jointe, non lus, suivis, période, tous les comptes), recherche serveur et enregistrement. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PanneauRecherche(model: AppModel) {
    val o = model.organisation
    val f = o.filters
    // Returns the entry after x and wraps at the end. With 3 entries and x at index 2, (2 + 1) % 3
    // gives 0; an x not in the list gives index 0.
    fun <T> suivant(liste: List<T>, x: T) = liste[(liste.indexOf(x) + 1) % liste.size]
    FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The field chip cycles through every SearchField entry and is highlighted whenever it is
        // not the default all.
        Pastille(f.field.title, Icons.Outlined.Tune, accent = f.field != SearchField.all) {
            o.filters = f.copy(field = suivant(SearchField.entries, f.field))
        }
        Pastille(L("Pièce jointe"), accent = f.attachment) { o.filters = f.copy(attachment = !f.attachment) }
        Pastille(L("Non lus"), accent = f.unread) { o.filters = f.copy(unread = !f.unread) }
        Pastille(L("Suivis"), accent = f.flagged) { o.filters = f.copy(flagged = !f.flagged) }
        Pastille(f.period.title, accent = f.period != SearchPeriod.any) { o.filters = f.copy(period = suivant(SearchPeriod.entries, f.period)) }
        // Widening to all accounts is offered only while a single account is selected.
        if (model.selectedAccountID != null)
            Pastille(L("Tous les comptes"), accent = f.everywhere) { o.filters = f.copy(everywhere = !f.everywhere) }
        Pastille(L("Sur le serveur"), Icons.Outlined.Search) { model.chercherSurServeur() }
        // The search is saved with an empty string argument.
        Pastille(L("Enregistrer"), Icons.Outlined.BookmarkAdd) { o.saveSearch("") }
    }
}

/** Une ligne qu'on balaie : vers la droite, l'action réglée dans balayageDroite ; vers la gauche, balayageGauche. */
@Composable
private fun Balayable(model: AppModel, m: MessageMeta, contenu: @Composable () -> Unit) {
    val p = LocalPalette.current
    val r = model.reglages
    // Each row has its own swipe state, remembered at its position in the lazy list.
    val etat = rememberSwipeToDismissBoxState()
    // The coroutine scope lets the non-suspending dismiss callback launch the suspending reset of
    // the swipe state.
    val portee = rememberCoroutineScope()
    SwipeToDismissBox(
        etat,
        backgroundContent = {
            val droite = etat.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            if (etat.dismissDirection != SwipeToDismissBoxValue.Settled) Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(p.chip).padding(horizontal = 16.dp),
                contentAlignment = if (droite) Alignment.CenterStart else Alignment.CenterEnd) {
                // The background names the action for the current drag direction: right maps to
                // balayageDroite and left to balayageGauche.
                Text((if (droite) r.balayageDroite else r.balayageGauche).title, color = p.text, style = Typo.sans(13f, FontWeight.Medium))
            }
        },
        enableDismissFromStartToEnd = r.balayageDroite != SwipeAction.none,
        enableDismissFromEndToStart = r.balayageGauche != SwipeAction.none,
        onDismiss = { sens ->
            when (if (sens == SwipeToDismissBoxValue.StartToEnd) r.balayageDroite else r.balayageGauche) {
                // A right swipe runs balayageDroite, any other direction balayageGauche. The read
                // action toggles the seen state instead of only marking the message read.
                SwipeAction.none -> {}
                SwipeAction.archive -> model.archive(m.id)
                SwipeAction.trash -> model.trash(m.id)
                SwipeAction.read -> model.setSeen(m, !m.seen)
                SwipeAction.flag -> model.toggleFlag(m.id)
            }
            // La ligne qui reste (lu, suivi, pas de dossier Archives) revient en place.
            portee.launch { etat.reset() }
        },
    ) { contenu() }
}
