/*
 * Composes and sends messages. The draft being edited lives in model.composing, and each field
 * change replaces it with a copy through maj. Top-level helpers split address text, refuse drafts
 * with bad recipients and copy chosen attachments to disk. envoyer checks the latest draft before
 * handing it to model.envoyer. The rich body is driven through ControleEditeur, whose callbacks
 * write HTML and text back into the draft. The editor leaves composition while a menu or dialog is
 * open and is rebuilt from the draft afterwards. A ";" trigger opens an AI instruction dialog
 * whose answer replaces the body.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.Draft
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.Later
import fr.solrinix.plium.moteur.MessageComposer
import fr.solrinix.plium.moteur.Safety
import fr.solrinix.plium.moteur.Storage
import java.io.File
import java.util.Base64

/** Adresses d'un champ À / Cc : séparées par des virgules ou des points-virgules. */
internal fun adresses(texte: String): List<String> =
    texte.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Refus d'envoi : pas de destinataire, ou une adresse mal formée (mêmes règles et mêmes messages
 * que le mode MCP). Null quand le brouillon peut partir.
 */
internal fun refusEnvoi(d: Draft): String? {
    if (d.to.isEmpty()) return L("Il manque le destinataire (« to »).")
    (d.to + d.cc).firstOrNull { !Safety.isValidEmail(it) }?.let { return LS("Adresse invalide : %@", it.take(80)) }
    // Null means the draft may be sent.
    return null
}

/** Range une pièce jointe choisie à côté des brouillons ; le brouillon garde son chemin. */
internal fun rangerPieceJointe(d: Draft, f: FichierChoisi): String {
    // Each draft gets its own "pieces/<draft id>" folder; mkdirs does nothing when it already
    // exists.
    val dossier = Storage.file("pieces/${d.id}").apply { mkdirs() }
    // File(f.nom).name keeps only the last path element, so the copy lands inside that folder. A
    // second file with the same name in the same draft overwrites the first.
    val cible = File(dossier, File(f.nom).name)
    cible.writeBytes(f.octets)
    // The absolute path is what the draft stores in attachments.
    return cible.absolutePath
}

/** Éditeur d'un message : expéditeur, destinataires, objet, modèle, signature, corps riche, pièces jointes. */
@Composable
fun Redaction(model: AppModel, draft: Draft, onClose: () -> Unit) {
    val p = LocalPalette.current
    // One controller per draft id: opening another draft creates a new one.
    val controle = remember(draft.id) { ControleEditeur() }
    // Le brouillon vit dans model.composing : chaque modification le remplace, relu au moment voulu.
    fun maj(change: (Draft) -> Draft) { model.composing?.let { model.composing = change(it) } }
    // Le brouillon d'avant la dernière frappe : celui d'avant le « ; » qui ouvre la consigne à l'IA.
    val avant = remember(draft.id) { mutableStateOf<Draft?>(null) }
    // The callbacks are reassigned on each recomposition, so they capture the current state. The
    // current draft is saved in avant before each change, so when the ";" trigger fires, avant
    // still holds the body without it. Trailing whitespace is trimmed from the body text.
    controle.onChange = { html, texte -> avant.value = model.composing; maj { it.copy(body = texte.trimEnd(), html = html) } }
    // The To and Cc fields keep their raw text, so half-typed separators survive; the draft
    // receives only the parsed list.
    var aTexte by remember(draft.id) { mutableStateOf(draft.to.joinToString(", ")) }
    var ccTexte by remember(draft.id) { mutableStateOf(draft.cc.joinToString(", ")) }
    var erreur by remember(draft.id) { mutableStateOf<String?>(null) }
    // Names the open dropdown: "", "plusTard", "de", "modele" or "signature", so only one can be
    // open at a time.
    var menu by remember { mutableStateOf("") }
    var dateLibre by remember { mutableStateOf(false) }
    var consigne by remember { mutableStateOf(false) }
    controle.onDeclencheur = { consigne = true }
    controle.onLien = { model.plateforme.ouvrirLien(it) }

    val compte = model.account(draft.accountID)
    val original = draft.repliedMessageID?.let { model.message(it) }
    // Reads model.composing rather than the draft parameter, so the latest edits are checked.
    // erreur goes back to null when the draft passes, clearing an earlier message.
    fun envoyer(plusTard: Long? = null) {
        val d = model.composing ?: return
        erreur = refusEnvoi(d)
        if (erreur != null) return
        // Avec une date, le brouillon attend checkScheduled ; sans, il part après le délai d'annulation.
        model.envoyer(d.copy(scheduledAt = plusTard))
    }

    Column(Modifier.fillMaxSize().background(p.sheet).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                if (draft.repliedMessageID != null) L("Réponse") else L("Nouveau message"),
                style = Typo.serif(22f), color = p.text, modifier = Modifier.weight(1f),
            )
            BoutonIcone(Icons.Outlined.AttachFile, L("Joindre un fichier")) {
                // Each chosen file is copied with rangerPieceJointe and its path appended to the
                // draft current when the files arrive.
                model.plateforme.choisirFichiers { fichiers ->
                    maj { d -> d.copy(attachments = d.attachments + fichiers.map { rangerPieceJointe(d, it) }) }
                }
            }
            BoutonIcone(Icons.Outlined.Image, L("Insérer une image")) {
                model.plateforme.choisirImage { octets ->
                    val type = if (octets.size > 3 && octets[1] == 'P'.code.toByte()) "png" else "jpeg"
                    // The image is embedded as a base64 data URI and limited to the editor width.
                    controle.inserer("<img src=\"data:image/$type;base64,${Base64.getEncoder().encodeToString(octets)}\" style=\"max-width:100%\">")
                }
            }
            Box {
                BoutonIcone(Icons.Outlined.Schedule, L("Envoyer plus tard")) { menu = "plusTard" }
                DropdownMenu(menu == "plusTard", onDismissRequest = { menu = "" }) {
                    // Presets are computed from the current time at each recomposition; picking
                    // one sends with its date as scheduledAt.
                    Later.sendPresets(System.currentTimeMillis()).forEach { t ->
                        DropdownMenuItem(text = { Text(t.label) }, onClick = { menu = ""; envoyer(t.date) })
                    }
                    // Opens DialogueDateHeure below, which calls envoyer with the chosen value.
                    DropdownMenuItem(text = { Text(L("Choisir la date…")) }, onClick = { menu = ""; dateLibre = true })
                }
            }
            Pastille(L("Envoyer"), accent = true) { envoyer() }
            BoutonIcone(Icons.Outlined.Close, L("Fermer")) {
                // Closing saves the current draft without sending it.
                model.composing?.let { model.saveDraft(it) }
                onClose()
            }
        }

        // De : le compte et ses alias.
        Box {
            // Shows the draft's sender, falling back to the account address, or to an empty string
            // when the account is unknown.
            LigneChoix(L("De"), draft.fromAddress.ifEmpty { compte?.address ?: "" }) { menu = "de" }
            DropdownMenu(menu == "de", onDismissRequest = { menu = "" }) {
                // Lists every sending address of every account; choosing one also moves the draft
                // to that account.
                model.accounts.forEach { a ->
                    a.sendingAddresses.forEach { adr ->
                        DropdownMenuItem(text = { Text("${a.label} — $adr") }, onClick = {
                            menu = ""; maj { it.copy(accountID = a.id, fromAddress = adr) }
                        })
                    }
                }
            }
        }
        ChampAdresses(model, L("À"), aTexte) { aTexte = it; maj { d -> d.copy(to = adresses(it)) } }
        ChampAdresses(model, L("Cc"), ccTexte) { ccTexte = it; maj { d -> d.copy(cc = adresses(it)) } }
        ChampSaisie(L("Objet"), draft.subject) { s -> maj { it.copy(subject = s) } }

        // Modèle et signature choisis.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A template or signature id with no match shows as none.
            val modele = model.templates.firstOrNull { it.id == draft.templateID }
            val signature = model.signatures.firstOrNull { it.id == draft.signatureID }
            Box {
                Pastille(LS("Modèle : %@", modele?.name ?: L("aucun"))) { menu = "modele" }
                DropdownMenu(menu == "modele", onDismissRequest = { menu = "" }) {
                    DropdownMenuItem(text = { Text(L("Aucun")) }, onClick = { menu = ""; maj { it.copy(templateID = null) } })
                    // The first name is the first word of the replied message's sender name.
                    // Failing that, it comes from the name suggested for the first recipient whose
                    // email matches ignoring case, or is null. The template assembles the body
                    // from the current body and that name. Its signature replaces the draft's only
                    // when set, and its subject fills only a blank subject. The resulting HTML is
                    // also pushed into the editor with remplacer.
                    model.templates.forEach { t ->
                        DropdownMenuItem(text = { Text(t.name) }, onClick = {
                            menu = ""
                            val d = model.composing ?: return@DropdownMenuItem
                            // Le prénom : celui de l'auteur du message d'origine, sinon celui connu du premier destinataire.
                            val nom = original?.from?.name ?: d.to.firstOrNull()?.let { a -> model.suggestions(a).firstOrNull { it.email.equals(a, true) }?.name }
                            val prenom = nom?.trim()?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() }
                            val corps = t.assemble(d.body, prenom)
                            model.composing = d.copy(
                                templateID = t.id, signatureID = t.signatureID ?: d.signatureID,
                                subject = d.subject.ifBlank { t.subject ?: "" }, body = corps,
                                html = MessageComposer.bodyHTML(corps),
                            )
                            controle.remplacer(MessageComposer.bodyHTML(corps))
                        })
                    }
                }
            }
            Box {
                Pastille(LS("Signature : %@", signature?.name ?: L("aucune"))) { menu = "signature" }
                DropdownMenu(menu == "signature", onDismissRequest = { menu = "" }) {
                    DropdownMenuItem(text = { Text(L("Aucune")) }, onClick = { menu = ""; maj { it.copy(signatureID = null) } })
                    model.signatures.forEach { s ->
                        DropdownMenuItem(text = { Text(s.name) }, onClick = { menu = ""; maj { it.copy(signatureID = s.id) } })
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // Each button is tinted blue while the controller's matching flag is set, and sends
            // the command name "bold", "italic" or "underline".
            BoutonIcone(Icons.Outlined.FormatBold, L("Gras"), teinte = if (controle.gras) p.blue else null) { controle.commande("bold") }
            BoutonIcone(Icons.Outlined.FormatItalic, L("Italique"), teinte = if (controle.italique) p.blue else null) { controle.commande("italic") }
            BoutonIcone(Icons.Outlined.FormatUnderlined, L("Souligné"), teinte = if (controle.souligne) p.blue else null) { controle.commande("underline") }
        }

        if (draft.attachments.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a chip removes only that path from the draft's list.
                draft.attachments.forEach { chemin ->
                    Pastille(File(chemin).name, Icons.Outlined.Close) { maj { it.copy(attachments = it.attachments - chemin) } }
                }
            }
        }

        // L'éditeur est un composant Swing, peint par-dessus Compose : il s'efface sous un menu ou un
        // dialogue, puis revient avec le texte tapé, gardé dans le brouillon.
        val recouvert = menu != "" || dateLibre || consigne || model.ia.consentAsk != null
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // While covered, the editor leaves composition; key(draft.id) also rebuilds it for
            // another draft.
            if (!recouvert) key(draft.id) {
                // Remembered only for one editor instance, so each rebuild starts from the draft's
                // saved HTML, or from HTML made from its plain body.
                val initial = remember { draft.html ?: MessageComposer.bodyHTML(draft.body) }
                EditeurRiche(initial, p.dark, model.reglages.tailleMail, controle, Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)))
            }
        }
        // Previews the chosen signature's plain text under the editor, up to 3 lines.
        model.signatures.firstOrNull { it.id == draft.signatureID }?.let {
            Text(it.plain, color = p.faint, style = Typo.sans(12f), maxLines = 3)
        }
        erreur?.let { Text(it, color = p.danger, style = Typo.sans(13f, FontWeight.Medium)) }
    }

    if (dateLibre) DialogueDateHeure(L("Envoyer plus tard"), L("Programmer"), { dateLibre = false }) { envoyer(it) }
    // « ; » en début de ligne : l'IA termine la réponse selon la consigne donnée.
    if (consigne) DialogueTexte(L("Consigne pour l'IA"), "", L("Écrire"), { consigne = false }, vide = true) { texte ->
        // L'éditeur, effacé sous le dialogue, revient sans le « ; ».
        avant.value?.let { a -> maj { it.copy(body = a.body, html = a.html) } }
        // The restore above runs first, so the draft sent to the AI no longer has the ";". A null
        // answer leaves the body unchanged.
        model.composing?.let { d ->
            model.ia.reply(d, texte) { corps ->
                if (corps != null) {
                    // The answer is plain text: the draft gets HTML built from it, and the same
                    // HTML replaces the editor content.
                    maj { it.copy(body = corps, html = MessageComposer.bodyHTML(corps)) }
                    controle.remplacer(MessageComposer.bodyHTML(corps))
                }
            }
        }
    }
}

/** Une ligne « libellé : valeur » cliquable. */
@Composable
private fun LigneChoix(libelle: String, valeur: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // The 90 dp label column lines values up with ChampSaisie rows.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(p.field).clickable(onClick = onClick).padding(10.dp)) {
        Text(libelle, color = p.faint, style = Typo.sans(14f), modifier = Modifier.width(90.dp))
        Text(valeur, color = p.text, style = Typo.sans(14f))
    }
}

/** Champ d'une ligne avec son libellé. */
@Composable
internal fun ChampSaisie(libelle: String, valeur: String, masque: Boolean = false, onChange: (String) -> Unit) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(p.field).padding(10.dp)) {
        Text(libelle, color = p.faint, style = Typo.sans(14f), modifier = Modifier.width(90.dp))
        // masque hides the typed characters with the password transformation; the field is always
        // single-line.
        BasicTextField(
            valeur, onChange, singleLine = true, modifier = Modifier.weight(1f),
            textStyle = Typo.sans(14f).copy(color = p.text), cursorBrush = SolidColor(p.text),
            visualTransformation = if (masque) androidx.compose.ui.text.input.PasswordVisualTransformation()
                else androidx.compose.ui.text.input.VisualTransformation.None,
        )
    }
}

/** Champ d'adresses, avec les correspondants connus qui ressemblent à la dernière adresse tapée. */
@Composable
private fun ChampAdresses(model: AppModel, libelle: String, texte: String, onChange: (String) -> Unit) {
    val p = LocalPalette.current
    Column {
        ChampSaisie(libelle, texte, onChange = onChange)
        val debut = texte.substringAfterLast(',').substringAfterLast(';').trim().lowercase()
        val deja = adresses(texte).map { it.lowercase() }
        // Suggestions need at least 2 typed characters, skip addresses already in the field
        // ignoring case, and stop at 5.
        val proposees = if (debut.length < 2) emptyList()
            else model.suggestions(debut).map { it.email }.filter { it.lowercase() !in deja }.take(5)
        // Indented by 100 dp, the 90 dp label plus the field's 10 dp padding, so suggestions sit
        // under the typed text.
        proposees.forEach { adr ->
            Text(adr, color = p.blue, style = Typo.sans(13f), modifier = Modifier.fillMaxWidth().clickable {
                val avant = texte.substring(0, maxOf(texte.lastIndexOf(','), texte.lastIndexOf(';')) + 1)
                onChange((if (avant.isEmpty()) "" else "$avant ") + adr + ", ")
            }.padding(horizontal = 100.dp, vertical = 3.dp))
        }
    }
}
