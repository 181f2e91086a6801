/*
 * Shows the settings screen. ReglagesVue keeps the open sub-page in local state and shows either a
 * Pro sub-page or the main list. The main list reads model.reglages at each composition and writes
 * each change as a copied Reglages through model.modifierReglages. Signatures and templates are
 * edited in place with Editeur. Each save passes the whole updated list to modifierSignatures or
 * modifierModeles, replacing the entry with the same id or appending a new one.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.Safety
import fr.solrinix.plium.moteur.Signature
import fr.solrinix.plium.moteur.Template

/** Pages ouvertes depuis les réglages. */
private enum class SousPage { pro, suivi, ia, claude }

/**
 * Réglages : apparence, langue, fonds, comportement, comptes, signatures et modèles,
 * et les pages Plium Pro. Chaque changement passe par [AppModel.modifierReglages].
 */
@Composable
fun ReglagesVue(model: AppModel, fermer: () -> Unit) {
    val p = LocalPalette.current
    // Null means the main list; the header shows a back button only on a sub-page.
    var sousPage by remember { mutableStateOf<SousPage?>(null) }
    Column(Modifier.fillMaxSize().background(p.flat)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (sousPage != null) BoutonIcone(Icons.AutoMirrored.Outlined.ArrowBack, L("Retour")) { sousPage = null }
            Text(L("Réglages"), style = Typo.serif(24f, FontWeight.SemiBold), color = p.text,
                modifier = Modifier.weight(1f).padding(start = 8.dp))
            BoutonIcone(Icons.Outlined.Close, L("Fermer"), onClick = fermer)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp)) {
            // Each sub-page replaces the main list inside the same scrolling column.
            when (sousPage) {
                SousPage.pro -> PagePro(model)
                SousPage.suivi -> PageSuivi(model)
                SousPage.ia -> PageIA(model)
                SousPage.claude -> PageClaude(model)
                null -> ReglagesPrincipaux(model) { sousPage = it }
            }
        }
    }
}

@Composable
private fun ReglagesPrincipaux(model: AppModel, ouvrir: (SousPage) -> Unit) {
    // A snapshot for this composition; each setter below copies one field through maj.
    val r = model.reglages
    var prioritaires by remember { mutableStateOf(false) }
    fun maj(change: (Reglages) -> Reglages) = model.modifierReglages(change)

    CartePro(model) { ouvrir(SousPage.pro) }
    Section(L("Apparence")) {
        ChoixMenu(L("Apparence"), nomApparence(r.apparence), Apparence.entries.map { nomApparence(it) to it }) { v ->
            maj { it.copy(apparence = v) }
        }
        ChoixMenu(L("Affichage"), nomAffichage(r.displayMode), DisplayMode.entries.map { nomAffichage(it) to it }) { v ->
            maj { it.copy(displayMode = v) }
        }
        // "auto" comes first. The current value shows its label, or the raw code when it is not in
        // the list. The pairs are swapped because ChoixMenu takes the label first and the value
        // second.
        val langues = listOf("auto" to L("Langue du système")) + Langues
        ChoixMenu(L("Langue"), langues.firstOrNull { it.first == r.langue }?.second ?: r.langue,
            langues.map { it.second to it.first }) { v -> maj { it.copy(langue = v) } }
        Interrupteur(L("Voile sur le fond"), r.fondEpure) { v -> maj { it.copy(fondEpure = v) } }
        Interrupteur(L("Mails en sombre"), r.mailsSombres, L("En apparence sombre, les mails s'affichent aussi en sombre.")) { v ->
            maj { it.copy(mailsSombres = v) }
        }
        Interrupteur(L("Animation d'ouverture"), r.animationOuverture) { v -> maj { it.copy(animationOuverture = v) } }
    }
    Section(L("Fonds")) {
        ChoixFonds(model, dark = false)
        ChoixFonds(model, dark = true)
    }
    Section(L("Comportement")) {
        Interrupteur(L("Notifications"), r.notifications) { v -> maj { it.copy(notifications = v) } }
        Interrupteur(L("Relever en arrière-plan"), r.releveEnFond,
            L("Fermer la fenêtre laisse Plium dans la zone de notification.")) { v -> maj { it.copy(releveEnFond = v) } }
        // The offered delays are 0, 5, 10, 20 and 30 seconds; 0 is shown as disabled.
        ChoixMenu(L("Annuler l'envoi pendant"), secondes(r.annulerEnvoi), listOf(0, 5, 10, 20, 30).map { secondes(it) to it }) { v ->
            maj { it.copy(annulerEnvoi = v) }
        }
        Ligne(L("Expéditeurs prioritaires"), r.prioritaires.joinToString(", ").ifEmpty { L("Aucun") }) { prioritaires = true }
        // nomRequis is false, so the single field may be saved empty, which clears the list.
        // Entries may be separated by lines, commas or semicolons.
        if (prioritaires) Editeur(listOf(L("Une adresse par ligne") to r.prioritaires.joinToString("\n")),
            fermer = { prioritaires = false }, nomRequis = false) { v ->
            val liste = v[0].split('\n', ',', ';').map { it.trim() }.filter { it.isNotEmpty() }
            // Une adresse invalide refuse toute la liste.
            val fausse = liste.firstOrNull { !Safety.isValidEmail(it) }
            // The banner names the first bad address, cut to 80 characters, and the setting stays
            // as it was.
            if (fausse != null) model.banner = Banniere(LS("Adresse invalide : %@", fausse.take(80)))
            else maj { it.copy(prioritaires = liste) }
        }
    }
    Section(L("Comptes")) {
        val comptes = model.accounts
        comptes.forEachIndexed { i, a ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BadgeCompte(a, taille = 30.dp)
                Column(Modifier.weight(1f)) {
                    Text(a.label, color = LocalPalette.current.text, style = Typo.sans(14f, FontWeight.Medium))
                    Text(a.address, color = LocalPalette.current.secondary, style = Typo.sans(12.5f))
                }
                // Monter le compte d'un cran : l'ordre complet est enregistré.
                if (i > 0) BoutonIcone(Icons.Outlined.ArrowUpward, L("Monter")) {
                    // Swaps the account with the one above and saves the whole order: "Monter" on
                    // c in [a, b, c] gives [a, c, b]. The first account has no button.
                    val ids = comptes.map { it.id }.toMutableList()
                    ids[i] = ids[i - 1]; ids[i - 1] = a.id
                    maj { it.copy(ordreComptes = ids) }
                }
                BoutonIcone(Icons.Outlined.Tune, L("Réglages du compte")) {
                    // Only one account's panel can be open at a time; tapping the open one closes
                    // it.
                    model.reglagesCompte = if (model.reglagesCompte == a.id) null else a.id
                }
            }
            if (model.reglagesCompte == a.id) ReglagesDuCompte(model, a.id)
        }
        Ligne(L("Ajouter un compte"), icon = { Icon(Icons.Outlined.Add, null, tint = LocalPalette.current.secondary) }) {
            model.page = Page.AjoutCompte
        }
    }
    Signatures(model)
    Modeles(model)
    Section(L("Plium Pro")) {
        Ligne(L("Suivi des envois")) { ouvrir(SousPage.suivi) }
        Ligne(L("Brouillons par IA")) { ouvrir(SousPage.ia) }
        // Shown only when the platform offers an mcp.
        if (model.plateforme.mcp != null) Ligne(L("Plium pour Claude")) { ouvrir(SousPage.claude) }
    }
}

private fun nomApparence(a: Apparence) = when (a) {
    Apparence.systeme -> L("Comme le système")
    Apparence.clair -> L("Claire")
    Apparence.sombre -> L("Sombre")
}

private fun nomAffichage(d: DisplayMode) = when (d) {
    DisplayMode.clean -> L("Épuré")
    DisplayMode.detailed -> L("Détaillé")
}

/**
 * 0 gives the disabled label; any other value gives, for example, "10 secondes".
 */
private fun secondes(n: Int) = if (n == 0) L("Désactivé") else LS("%@ secondes", n.toString())

/** Fonds d'une apparence : les fonds intégrés, et une photo choisie par l'utilisateur. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoixFonds(model: AppModel, dark: Boolean) {
    val p = LocalPalette.current
    // actuel is the selected id, used to highlight its chip.
    val actuel = model.fond(dark)
    val photo = if (dark) Fonds.photoSombre else Fonds.photoClaire
    Text(if (dark) L("Apparence sombre") else L("Apparence claire"), color = p.secondary, style = Typo.sans(12.5f),
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The built-in backgrounds of this appearance come first, followed by the photo entry,
        // always last.
        for (id in Fonds.choix(dark).map { it.id } + photo) {
            Pastille(Fonds.nom(id), accent = id == actuel) {
                // The photo chip always opens the image picker, even when the photo is already
                // selected; other chips just store their id.
                if (id == photo) choisirPhoto(model, dark)
                else model.modifierReglages { if (dark) it.copy(fondSombre = id) else it.copy(fondClair = id) }
            }
        }
    }
}

/** La photo choisie est copiée dans le dossier de Plium, puis devient le fond de l'apparence. */
private fun choisirPhoto(model: AppModel, dark: Boolean) = model.plateforme.choisirImage { octets ->
    model.fondPhoto(dark).writeBytes(octets)
    // These run after the bytes are written, and the setting switches to the photo last, so the
    // photo id is set only once the file holds the new image.
    model.images.oublier("photo:")
    model.fondStamp++
    model.modifierReglages {
        if (dark) it.copy(fondSombre = Fonds.photoSombre) else it.copy(fondClair = Fonds.photoClaire)
    }
}

/** Réglages propres à un compte (ouverts par model.reglagesCompte). */
@Composable
private fun ReglagesDuCompte(model: AppModel, id: String) {
    // Accounts without stored settings use ReglagesCompte defaults until the first change stores
    // them.
    val rc = model.reglages.comptes[id] ?: ReglagesCompte()
    // Adding the pair to the map replaces any earlier entry for this id.
    fun maj(c: ReglagesCompte) = model.modifierReglages { it.copy(comptes = it.comptes + (id to c)) }
    Column(Modifier.padding(start = 40.dp)) {
        ChoixMenu(L("Notifications"), rc.notify.title, NotifyLevel.entries.map { it.title to it }) { maj(rc.copy(notify = it)) }
        Interrupteur(L("Aperçu du mail dans la notification"), rc.apercu) { maj(rc.copy(apercu = it)) }
    }
}

@Composable
private fun Signatures(model: AppModel) {
    var edition by remember { mutableStateOf<Signature?>(null) }
    Section(L("Signatures")) {
        for (s in model.signatures) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The second text is the first line of the signature's plain form.
                Column(Modifier.weight(1f)) { Ligne(s.name, s.plain.lines().firstOrNull()) { edition = s } }
                // Deleting filters out this id and saves the rest.
                BoutonIcone(Icons.Outlined.Delete, L("Supprimer")) { model.modifierSignatures(model.signatures.filter { it.id != s.id }) }
            }
        }
        Ligne(L("Nouvelle signature"), icon = { Icon(Icons.Outlined.Add, null, tint = LocalPalette.current.secondary) }) {
            edition = Signature(name = "", text = "")
        }
        edition?.let { s ->
            key(s.id) {
                // key(s.id) gives each signature its own Editeur state, so opening another one
                // reloads the fields instead of keeping the previous values.
                Editeur(listOf(L("Nom") to s.name, L("Texte") to s.text), fermer = { edition = null }) { v ->
                    val nouvelle = s.copy(name = v[0], text = v[1])
                    val liste = model.signatures
                    // Replaces the signature with the same id or, for a new one, appends it.
                    model.modifierSignatures(if (liste.any { it.id == s.id }) liste.map { if (it.id == s.id) nouvelle else it } else liste + nouvelle)
                }
            }
        }
    }
}

@Composable
private fun Modeles(model: AppModel) {
    var edition by remember { mutableStateOf<Template?>(null) }
    Section(L("Modèles")) {
        for (t in model.templates) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Ligne(t.name, t.subject) { edition = t } }
                BoutonIcone(Icons.Outlined.Delete, L("Supprimer")) { model.modifierModeles(model.templates.filter { it.id != t.id }) }
            }
        }
        Ligne(L("Nouveau modèle"), icon = { Icon(Icons.Outlined.Add, null, tint = LocalPalette.current.secondary) }) {
            edition = Template(name = "")
        }
        edition?.let { t ->
            key(t.id) {
                // The signature choice is kept outside the text fields because it is picked with
                // ChoixMenu in the plus slot, keyed to this template.
                var signatureID by remember(t.id) { mutableStateOf(t.signatureID) }
                // Five fields in a fixed order, read back by index 0 to 4; a blank subject or body
                // is stored as null.
                Editeur(
                    listOf(L("Nom") to t.name, L("Objet") to t.subject.orEmpty(), L("Formule d'ouverture") to t.opening,
                        L("Corps") to t.body.orEmpty(), L("Formule de clôture") to t.closing),
                    fermer = { edition = null },
                    plus = {
                        ChoixMenu(L("Signature"), model.signatures.firstOrNull { it.id == signatureID }?.name ?: L("Aucune"),
                            listOf(L("Aucune") to null) + model.signatures.map { it.name to it.id }) { signatureID = it }
                    }
                ) { v ->
                    val nouveau = t.copy(name = v[0], subject = v[1].ifBlank { null }, opening = v[2], body = v[3].ifBlank { null },
                        closing = v[4], signatureID = signatureID)
                    val liste = model.templates
                    // Same replace-or-append rule by id as for signatures.
                    model.modifierModeles(if (liste.any { it.id == t.id }) liste.map { if (it.id == t.id) nouveau else it } else liste + nouveau)
                }
            }
        }
    }
}

/** Édition en place de quelques champs ; le premier (le nom) ne peut rester vide si [nomRequis]. */
@Composable
private fun Editeur(
    champs: List<Pair<String, String>>, fermer: () -> Unit, nomRequis: Boolean = true,
    plus: @Composable () -> Unit = {}, valider: (List<String>) -> Unit
) {
    val p = LocalPalette.current
    // The initial values are read once; the caller's key() is what resets them for another item.
    var valeurs by remember { mutableStateOf(champs.map { it.second }) }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Only a required name field is single-line; every other field starts at two lines.
        champs.forEachIndexed { i, (nom, _) ->
            OutlinedTextField(valeurs[i], { v -> valeurs = valeurs.toMutableList().also { it[i] = v } },
                label = { Text(nom) }, singleLine = nomRequis && i == 0, minLines = if (nomRequis && i == 0) 1 else 2,
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp))
        }
        plus()
        // While a required name is blank, this hint shows and Enregistrer does nothing.
        if (nomRequis && valeurs[0].isBlank()) Text(L("Donnez-lui un nom."), color = p.secondary, style = Typo.sans(12f))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = fermer) { Text(L("Annuler")) }
            // Values are trimmed before valider, and the editor closes after saving; Annuler only
            // closes.
            TextButton(onClick = { if (!nomRequis || valeurs[0].isNotBlank()) { valider(valeurs.map { it.trim() }); fermer() } }) {
                Text(L("Enregistrer"))
            }
        }
    }
}
