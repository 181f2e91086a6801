package fr.solrinix.plium.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import fr.solrinix.plium.moteur.L

/* ─────────── Page « Brouillons par IA » ─────────── */

@Composable
fun PageIA(model: AppModel) {
    val p = LocalPalette.current
    val ia = model.ia
    val r = model.reglages
    val choisi = AIProvider.of(r.iaFournisseur)
    // La clé affichée est relue à chaque changement de fournisseur.
    val cle = remember(choisi) { mutableStateOf(ia.key(choisi)) }
    // Remembered without a key, unlike the key field above, so its value survives a provider
    // change; writing a new number recomposes whatever reads it.
    val accordMaj = remember { mutableStateOf(0) }
    Section(L("Brouillons par IA")) {
        ContenuPageIA(choisi, model, cle, r, p, accordMaj, ia)
    }
    Indication(
        listOf(
            if (choisi == AIProvider.included)
                L("Quand vous demandez un brouillon, le mail ouvert est transmis à plium.fr puis à Claude (Anthropic), le temps d'écrire la réponse. solriNix n'en garde rien. 30 brouillons par jour.")
            else
                L("Avec votre clé, le mail va directement de cet appareil au fournisseur choisi, sans passer par solriNix. La clé reste dans le coffre de cet appareil."),
            L("« Reprendre mon style » joint le début de quelques mails déjà envoyés à ce correspondant, pour retrouver votre ton."),
        )
    )
}

// Groupe mobile de Compose identifié par k.
@Composable
private fun key(k: Any, content: @Composable () -> Unit) {
    // The full path is required because this private function shadows Compose's key; a bare key(k)
    // call here would call itself forever. Composable state created inside content is tied to k,
    // so a new k discards it.
    androidx.compose.runtime.key(k) {
        content()
    }
}

@Composable
fun DialogueAccordIA(model: AppModel, ask: AIConsentAsk) {
    val p = LocalPalette.current
    // Ce qui part chez le fournisseur : le fil pour un résumé, le mail ouvert et son contexte sinon.
    val envoi = if (ask.summary) {
        listOf(
            L("les messages de l'échange : expéditeurs, dates et textes"),
            L("votre nom et votre adresse e-mail"),
        )
    } else {
        listOf(
            L("le mail ouvert : expéditeur, objet, date et texte"),
            L("votre nom et votre adresse e-mail"),
            L("le début de vos derniers mails à ce correspondant, si « Reprendre mon style » est activé"),
            L("ce que vous demandez de répondre"),
            L("le début de réponse que vous avez déjà écrit, s'il y en a un"),
        )
    }
    // Pressing back or tapping outside the dialog runs ask.cancel, so leaving without choosing
    // always goes through cancellation.
    AlertDialog(
        onDismissRequest = ask.cancel,
        confirmButton = { BoutonConfirmerAccordIA(ask) },
        dismissButton = { BoutonRefuserAccordIA(ask) },
        title = { TitreAccordIA(ask, p) },
        text = { TexteAccordIA(ask, p, envoi, model) },
        containerColor = p.sheet
    )
}

/**
 * Each accessor below only reads or writes .value. A read made during composition subscribes the
 * caller, so a later write through the matching ecrire* recomposes it.
 */
private fun lirePrix(prix: MutableState<Map<String, String>>): Map<String, String> {
    return prix.value
}

private fun ecrirePrix(prix: MutableState<Map<String, String>>, valeur: Map<String, String>) {
    prix.value = valeur
}

private fun lireAchat(achat: MutableState<String?>): String? {
    return achat.value
}

private fun ecrireAchat(achat: MutableState<String?>, valeur: String?) {
    achat.value = valeur
}

private fun lireNote(note: MutableState<String?>): String? {
    return note.value
}

private fun ecrireNote(note: MutableState<String?>, valeur: String?) {
    note.value = valeur
}

private fun lireEmail(email: MutableState<String>): String {
    return email.value
}

private fun ecrireEmail(email: MutableState<String>, valeur: String) {
    email.value = valeur
}

private fun lireCode(code: MutableState<String>): String {
    return code.value
}

private fun ecrireCode(code: MutableState<String>, valeur: String) {
    code.value = valeur
}

private fun lireEnvoye(envoye: MutableState<Boolean>): Boolean {
    return envoye.value
}

private fun ecrireEnvoye(envoye: MutableState<Boolean>, valeur: Boolean) {
    envoye.value = valeur
}

private fun lireBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun ecrireBusy(busy: MutableState<Boolean>, valeur: Boolean) {
    busy.value = valeur
}

private fun lireErreur(erreur: MutableState<String>): String {
    return erreur.value
}

private fun ecrireErreur(erreur: MutableState<String>, valeur: String) {
    erreur.value = valeur
}

private fun lireSupprimer(supprimer: MutableState<Boolean>): Boolean {
    return supprimer.value
}

private fun ecrireSupprimer(supprimer: MutableState<Boolean>, valeur: Boolean) {
    supprimer.value = valeur
}

private fun lireOuvert(ouvert: MutableState<Boolean>): Boolean {
    return ouvert.value
}

private fun ecrireOuvert(ouvert: MutableState<Boolean>, valeur: Boolean) {
    ouvert.value = valeur
}

private fun lireCle(cle: MutableState<String>): String {
    return cle.value
}

private fun ecrireCle(cle: MutableState<String>, valeur: String) {
    cle.value = valeur
}

private fun lireAccordMaj(accordMaj: MutableState<Int>): Int {
    return accordMaj.value
}

private fun ecrireAccordMaj(accordMaj: MutableState<Int>, valeur: Int) {
    accordMaj.value = valeur
}

// Un achat qui échoue : plus d'achat en cours, l'erreur devient la note affichée.
private fun echecAchat(achat: MutableState<String?>, note: MutableState<String?>, erreur: String) {
    // Clearing the purchase and setting the note are both plain state writes, so either order
    // gives the same final screen.
    ecrireAchat(achat, null)
    ecrireNote(note, erreur)
}
