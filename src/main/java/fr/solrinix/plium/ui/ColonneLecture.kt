/*
 * Shows the reading pane for the message the model has selected: a centred placeholder when there
 * is none, otherwise an action bar, the subject and sender lines, and then the body area. The body
 * area appears only once the model's opened message carries the same id. The HTML always passes
 * through Trackers.scan. Remote images stay blocked until the user clicks the notice, which flips
 * a per-message flag. Suspicious-link confirmations, attachment choices and the AI prompt all go
 * into one local dialog slot. The Swing HTML view is composed only while no overlay, dialog or
 * organisation menu would sit above it.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material.icons.outlined.ReplyAll
import androidx.compose.material.icons.outlined.Shortcut
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.DarkMail
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.MessageComposer
import fr.solrinix.plium.moteur.Safety
import fr.solrinix.plium.moteur.Trackers
import java.text.DateFormat
import java.util.Date

/** Le message sélectionné : en-tête, actions, avis (authentification, pixels, images, liens), pièces jointes, IA et corps HTML. */
@Composable
fun ColonneLecture(model: AppModel, modifier: Modifier = Modifier, onFermer: (() -> Unit)? = null) {
    val p = LocalPalette.current
    // message() may return null for a missing or unset id; that case draws the placeholder and
    // returns before any remembered state is created.
    val m = model.message(model.selectedMessageID)
    if (m == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text(L("Aucun message sélectionné"), color = p.faint, style = Typo.serif(20f, italic = true))
        }
        return
    }
    // Menu ou dialogue ouvert par les actions d'organisation ("" : aucun).
    val action = remember(m.id) { mutableStateOf("") }
    Column(modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only when the caller passes a close callback.
            onFermer?.let { BoutonIcone(Icons.Outlined.ArrowBack, L("Retour"), onClick = it) }
            Spacer(Modifier.weight(1f))
            BoutonIcone(Icons.Outlined.Reply, L("Répondre")) { model.newDraft(m, ReplyMode.Reply) }
            BoutonIcone(Icons.Outlined.ReplyAll, L("Répondre à tous")) { model.newDraft(m, ReplyMode.ReplyAll) }
            BoutonIcone(Icons.Outlined.Shortcut, L("Transférer")) { model.newDraft(m, ReplyMode.Forward) }
            // Flagged messages tint the flag gold; null keeps the button's default tint.
            BoutonIcone(Icons.Outlined.Flag, L("Suivre"), teinte = if (m.flagged) p.gold else null) { model.toggleFlag(m.id) }
            // The icon and label describe the action a click performs, the opposite of the current
            // seen state, which is then passed negated to setSeen.
            BoutonIcone(if (m.seen) Icons.Outlined.MarkEmailUnread else Icons.Outlined.MarkEmailRead,
                if (m.seen) L("Marquer comme non lu") else L("Marquer comme lu")) { model.setSeen(m, !m.seen) }
            // ActionsOrganisation gets the shared action state, which is also read below so the
            // HTML view hides while one of its menus is open.
            ActionsOrganisation(model, m, action)
            BoutonIcone(Icons.Outlined.Archive, L("Archiver")) { model.archive(m.id) }
            BoutonIcone(Icons.Outlined.Delete, L("Supprimer")) { model.trash(m.id) }
        }
        Text(m.subject, color = p.text, style = Typo.serif(24f), modifier = Modifier.padding(vertical = 6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(m.from.display, color = p.text, style = Typo.sans(14f, FontWeight.SemiBold))
            TexteCourt("  <${m.from.email}>", Typo.sans(13f), p.secondary, Modifier.weight(1f))
            // m.date is used as epoch milliseconds and formatted with a medium date and a short
            // time in the model's locale.
            Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, model.locale()).format(Date(m.date)),
                color = p.faint, style = Typo.sans(12f))
        }
        if (m.to.isNotEmpty())
            TexteCourt(LS("À : %@", m.to.joinToString(", ") { it.display }), Typo.sans(12.5f), p.secondary)
        // A loaded message is used only if its id matches the selection, so the previous message's
        // body is never shown under the new header; until then it reads as loading.
        val o = model.opened?.takeIf { it.id == m.id }
        val parsed = o?.parsed
        when {
            o == null -> Text(L("Chargement…"), color = p.faint, style = Typo.sans(14f), modifier = Modifier.padding(top = 20.dp))
            // A loaded message that could not be parsed shows its own error, or a generic fallback
            // when there is none.
            parsed == null -> Text(o.error ?: L("Message illisible"), color = p.danger, style = Typo.sans(14f), modifier = Modifier.padding(top = 20.dp))
            else -> {
                // Keyed on the message id, so every newly selected message starts with remote
                // images blocked.
                var images by remember(m.id) { mutableStateOf(false) }
                // Un choix ou une confirmation ouverts au-dessus du mail (la vue HTML s'efface dessous).
                var dialogue by remember(m.id) { mutableStateOf<(@Composable () -> Unit)?>(null) }
                // Clears the dialog slot; every dialog below receives it as its dismiss action.
                val fermer = { dialogue = null }
                // HTML with inline images is preferred; otherwise the plain text body, or an empty
                // string when there is none, is wrapped into HTML.
                val html = parsed.htmlWithInlineImages ?: MessageComposer.bodyHTML(parsed.textBody.orEmpty())
                // Les pixels espions sont retirés, même quand l'utilisateur affiche les images.
                val espions = remember(html) { Trackers.scan(html) }
                // With images allowed, the page is the scanned HTML and the blocked count is 0.
                // Otherwise blockRemoteImages returns the page and the number it blocked. Either
                // way the scanned HTML is the base.
                val (page, bloquees) = remember(espions, images) { if (images) espions.html to 0 else Trackers.blockRemoteImages(espions.html) }
                // Shared by the unsubscribe link and the HTML view. Ordinary links open at once.
                // Suspicious ones set a confirmation dialog showing at most 300 characters of the
                // URL and open only on confirm.
                val ouvrirLien = { url: String ->
                    if (!Safety.isSuspiciousLink(url)) model.plateforme.ouvrirLien(url)
                    else dialogue = { DialogueConfirmation(L("Lien suspect"),
                        LS("Ce lien ne mène pas à une adresse sûre (https) ordinaire :\n%@\nL'ouvrir quand même ?", url.take(300)),
                        L("Ouvrir"), fermer) { model.plateforme.ouvrirLien(url) } }
                }
                parsed.authFailure?.let {
                    Text(LS("L'expéditeur n'a pas pu être authentifié (%@) : ce mail peut venir d'un imposteur.", it),
                        color = p.danger, style = Typo.sans(12.5f))
                }
                if (espions.count > 0) Text(
                    LS("Pixel espion retiré : %@", espions.names.joinToString(", ")),
                    color = p.secondary, style = Typo.sans(12.5f),
                )
                // Clicking sets images to true. That recomputes the pair above with a count of 0,
                // so this notice disappears and the page is shown with its images.
                if (bloquees > 0) Text(
                    LS("Images distantes bloquées (%@) : les afficher", bloquees.toString()),
                    color = p.blue, style = Typo.sans(12.5f),
                    modifier = Modifier.padding(vertical = 4.dp).clickable { images = true },
                )
                // A web unsubscribe link wins over the mail form. For mail, the pair's first value
                // is the address and its second the subject; if newDraft returns null, nothing
                // opens.
                parsed.unsubscribe?.let { u ->
                    Text(L("Se désabonner"), color = p.blue, style = Typo.sans(12.5f), modifier = Modifier.clickable {
                        val web = u.web
                        val adresse = u.mailParts
                        if (web != null) ouvrirLien(web)
                        else if (adresse != null) model.newDraft(adresse.first)?.let { model.composing = it.copy(subject = adresse.second) }
                    })
                }
                val pieces = parsed.downloadableAttachments
                if (pieces.isNotEmpty()) Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (a in pieces) {
                        // Risky file names get a warning icon and a caution text in place of the
                        // bare file name.
                        val risque = Safety.isRiskyAttachment(a.filename)
                        Pastille(a.filename, if (risque) Icons.Outlined.Warning else Icons.Outlined.AttachFile) {
                            dialogue = { DialogueChoix(
                                if (risque) LS("%@ : ce type de fichier peut contenir un programme. Ne l'ouvrez que si vous l'attendiez.", a.filename) else a.filename,
                                listOf(
                                    L("Ouvrir") to { model.plateforme.ouvrirPieceJointe(a.filename, a.mimeType, a.data) },
                                    L("Enregistrer…") to { model.plateforme.enregistrer(a.filename, a.mimeType, a.data) },
                                ), fermer) }
                        }
                    }
                }
                // L'IA : un brouillon de réponse à ce mail, ou le résumé de l'échange (Pro, avec accord).
                Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The label shows progress only when the AI's busy id is this message.
                    Pastille(if (model.ia.busy == m.id) L("Brouillon IA en préparation…") else L("Brouillon IA"), Icons.Outlined.AutoAwesome) {
                        // Opens a text prompt with an empty initial value; vide = true is passed
                        // along with the default. The typed instruction goes to ia.draft for this
                        // message.
                        dialogue = { DialogueTexte(L("Consigne pour l'IA"), "", L("Écrire"), fermer, vide = true) { model.ia.draft(m, it) } }
                    }
                    Pastille(if (model.ia.summarizing == m.id) L("Résumé en cours…") else L("Résumer l'échange"), Icons.Outlined.Summarize) {
                        model.ia.summarize(m)
                    }
                }
                // A summary appears once the summaries map holds an entry for this message's id.
                model.ia.summaries[m.id]?.let { Text(it, color = p.text, style = Typo.sans(13.5f), modifier = Modifier.padding(vertical = 4.dp)) }
                // The dialog is composed inside this column after the notices. It also counts as
                // an overlay below, so the HTML view is removed while it is open.
                dialogue?.invoke()
                // La vue HTML est un composant Swing, peint par-dessus Compose : elle s'efface sous une
                // superposition et laisse libre la place de la bannière.
                val recouvert = model.composing != null || model.page != Page.Mail || model.statistiques ||
                    model.services.offreVisible || model.ia.consentAsk != null || dialogue != null || action.value != ""
                // En sombre : un mail simple est éclairci, un mail au design propre garde le sien.
                val genre = remember(page) { DarkMail.kind(page) }
                // Dark rendering needs a dark palette, the dark-mail setting and a kind other than
                // designed. For example, in a dark palette with the setting on, a simple mail gets
                // darkened HTML, while a designed mail keeps its page and sombre is false.
                val sombre = p.dark && model.reglages.mailsSombres && genre != DarkMail.Kind.designed
                // The bottom padding is 76 dp while a banner is shown and 0 otherwise. Links
                // clicked inside the view go through the same suspicious-link check.
                if (!recouvert) VueHtml(
                    if (sombre && genre == DarkMail.Kind.simple) DarkMail.darken(page) else page,
                    sombre = sombre, echelle = model.reglages.tailleMail,
                    modifier = Modifier.fillMaxSize().padding(top = 8.dp, bottom = if (model.banner != null) 76.dp else 0.dp),
                    onLien = ouvrirLien,
                )
            }
        }
    }
}
