/*
 * Builds the Compose screens for the paid tier and for AI drafts: a full-screen offer with
 * purchase rows, a sign-in that sends a one-time code, a settings card, the Pro, tracking and AI
 * settings pages, and the AI consent dialog. The composables read live state from model.services,
 * model.reglages and model.ia. User actions go back to those objects through callbacks, which
 * write results into remembered MutableState holders such as achat, note, busy, erreur and envoye,
 * and the screen recomposes from them. Sign-in has a fixed order: demanderCode must succeed and
 * set envoye before the code field and connexion appear. Plain top-level helpers near the end hold
 * the click logic, so the composables only connect state to them.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.RemoveModerator
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.Window
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.Safety
import fr.solrinix.plium.moteur.Traductions
import java.text.DateFormat
import java.util.Date

/**
 * Gold accent shared by the offer's annual gradient, the feature icons, the card gradient and the
 * active-Pro tick.
 */
private val Or = couleur(0xE0AE2BL)

// Adresse de la page de confidentialité, localisée selon la langue de l'interface.
fun pageConfidentialite(): String {
    // The interface language tag picks the path segment that goes between the base address and the
    // privacy path.
    val c = Traductions.langue
    // Each test is a case-sensitive prefix match. "fr-FR" gives no segment, "pt-BR" gives
    // "pt-br/", every "zh" variant gives "zh-hans/", and any other tag keeps its first two
    // characters, so "de-DE" gives "de/".
    val rep = when {
        c.startsWith("fr") -> ""
        c.startsWith("pt") -> "pt-br/"
        c.startsWith("zh") -> "zh-hans/"
        else -> c.take(2) + "/"
    }
    return "https://editeur.example/$rep" + "confidentialite/"
}

@Composable
fun OffrePro(model: AppModel, fermer: () -> Unit) {
    val p = LocalPalette.current
    val s = model.services
    // Prix de l'offre, fournis par la plateforme.
    val prix = remember { mutableStateOf(emptyMap<String, String>()) }
    // Holds the id of the offer being bought, or null. While it is non-null, both offer rows
    // ignore clicks.
    val achat = remember { mutableStateOf<String?>(null) }
    // Message shown under the offers after a failed purchase or a restore. choisirAchat clears it
    // when a new purchase starts.
    val note = remember { mutableStateOf<String?>(null) }
    // The Unit key runs this once each time OffrePro enters composition. The platform callback
    // fills prix whenever it answers.
    LaunchedEffect(Unit) { model.plateforme.prixPro { prix.value = it } }
    // Dès que le compte passe Pro, la vue se ferme d'elle-même.
    val pro = s.compte?.pro
    // Keyed on the pro flag, so the effect re-runs each time that flag changes, for example from
    // null to true. It reads the flag again and closes only when it is true.
    LaunchedEffect(pro) { if (s.compte?.pro == true) fermer() }
    Box(
        modifier = Modifier.fillMaxSize().background(p.flat),
        contentAlignment = Alignment.TopStart
    ) {
        // Le bouton de fermeture fait partie du contenu : il défile avec la page.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The leading weighted spacer pushes the round close button to the right edge.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(p.chip)
                        .clickable { fermer() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Outlined.Close, L("Fermer"), Modifier.size(15.dp), tint = p.secondary)
                }
            }

            // ── En tête ──
            // L'icône est celle de l'application, pas un pictogramme générique.
            val icone = model.images.ressource("images/icone-1024.png", 256)
            // If the image cannot be loaded, the header starts directly with the name row.
            if (icone != null) {
                Image(
                    bitmap = icone,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(15.dp))
                )
            }
            Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Plium", style = Typo.serif(32f, FontWeight.SemiBold), color = p.text)
                BadgePro(Modifier.padding(start = 8.dp))
            }
            Text(
                L("Le suivi de vos envois et les outils pour garder la main sur votre courrier."),
                style = Typo.sans(14f), color = p.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp, bottom = 20.dp)
            )

            // ── Atouts ──
            Column(
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Atout(Icons.Outlined.Visibility, L("Suivi des envois"),
                    L("Ouvertures et clics de vos mails, dans la réception comme dans les envoyés."))
                Atout(Icons.AutoMirrored.Outlined.Send, L("Envoi programmé"),
                    L("Vos mails partent à l'heure choisie."))
                Atout(Icons.Outlined.Schedule, L("Report d'un mail"),
                    L("Il revient en haut de la réception quand vous voulez."))
                Atout(Icons.Outlined.BarChart, L("Statistiques détaillées"),
                    L("Délais de réponse, volumes et comptes, sur douze mois."))
                Atout(Icons.Outlined.AutoAwesome, L("Brouillons de réponse par IA"),
                    L("Plium prépare la réponse au mail ouvert, que vous relisez avant d'envoyer."))
                Atout(Icons.Outlined.Devices, L("Sur tous vos appareils"),
                    L("Plium Pro est rattaché à votre compte Plium : Android, Windows, et vos réglages avec."))
            }

            Spacer(Modifier.size(22.dp))
            Column(
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The purchase rows, the note and the restore link sit in the else branch, so they
                // only appear once an account is connected. The legal text and the privacy link
                // below show in both cases.
                if (!s.connecte) {
                    // Rien à vendre tant que le compte n'est pas connecté : le
                    // Pro se rattache au compte Plium.
                    Text(
                        L("Plium Pro se rattache à votre compte Plium. Entrez votre adresse : un code vous est envoyé."),
                        style = Typo.sans(13.5f), color = p.text
                    )
                    ConnexionCompte(model)
                } else { for (f in listOf("an", "mois")) {
                    // The same id f is used as the purchase key for acheter, as the lookup key in
                    // prix, and as the spinner marker in achat.
                    val annuel = f == "an"
                    // Annuel sur un dégradé doré ; mensuel sur le fond des chips.
                    val fond = if (annuel)
                        // Both gradients have two stops. The monthly one repeats the chip colour,
                        // so it paints a flat fill through the same Brush parameter.
                        Brush.verticalGradient(listOf(couleur(0xF2C85BL), Or))
                    else Brush.verticalGradient(listOf(p.chip, p.chip))
                    val couleurBouton = when {
                        annuel -> couleur(0x13213AL)
                        else -> p.text
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 58.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(fond)
                            .clickable(enabled = achatOf(achat) == null) {
                                choisirAchat(f, s, achat, note)
                            }
                            .padding(horizontal = 18.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                if (annuel) L("Annuel") else L("Mensuel"),
                                style = Typo.sans(16f, FontWeight.SemiBold),
                                color = couleurBouton
                            )
                            // The line under the annual title only appears when the platform does
                            // not handle purchases itself.
                            if (annuel && !model.plateforme.achatsIntegres)
                                Text(
                                    LS("soit %@ par mois", "3,33 €"),
                                    style = Typo.sans(12.5f),
                                    color = couleurBouton.copy(alpha = 0.8f)
                                )
                        }
                        // Only the row whose id matches the running purchase shows the spinner,
                        // placed before its price.
                        if (achatOf(achat) == f) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = couleurBouton,
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        // The price string comes from the platform as is. Only the per-year or
                        // per-month wording around it depends on the row.
                        prixOf(prix)[f]?.let { lePrix ->
                            Text(
                                if (annuel) LS("%@ par an", lePrix)
                                else LS("%@ par mois", lePrix),
                                style = Typo.sans(15f, FontWeight.Bold),
                                color = couleurBouton
                            )
                        }
                    }
                }
                // A null note shows nothing. Any string, error or restore result, is shown in the
                // secondary colour.
                noteOf(note)?.let {
                    Text(it, style = Typo.sans(13f), color = p.secondary)
                }

                // ── Restaurer les achats ──
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        L("Restaurer les achats"),
                        style = Typo.sans(13.5f, FontWeight.Medium), color = p.goldText,
                        modifier = Modifier
                            .clickable {
                                // The restore callback writes its result straight into note, so a
                                // null result clears the line.
                                s.restaurer { setNote(note, it) }
                            }
                            .padding(8.dp)
                    )
                }
                }
                // ── Mentions contractuelles de l'abonnement ──
                Text(
                    if (model.plateforme.achatsIntegres)
                        L("Abonnement à renouvellement automatique, résiliable à tout moment depuis Google Play (Abonnements), au plus tard 24 heures avant la fin de la période. Le paiement est prélevé sur votre compte Google.")
                    else
                        L("Abonnement à renouvellement automatique, payé par carte bancaire avec Stripe, résiliable à tout moment depuis Réglages › Plium Pro › Gérer l'abonnement. Plium Pro reste actif jusqu'à la fin de la période payée."),
                    style = Typo.sans(11.5f), color = p.secondary,
                    modifier = Modifier.padding(top = 6.dp)
                )
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        L("Confidentialité"), style = Typo.sans(12f, FontWeight.Medium), color = p.blue,
                        modifier = Modifier
                            .clickable { model.plateforme.ouvrirLien(pageConfidentialite()) }
                    )
                }
            }
            Spacer(Modifier.size(20.dp))
        }
    }
}


/** Icône à gauche, titre et détail empilés à droite. */
@Composable
private fun Atout(
    icone: ImageVector,
    titre: String,
    detail: String,
) {
    // Lays out one feature line of the offer: a gold icon, a 12dp gap, then a bold title over a
    // secondary detail text.
    val p = LocalPalette.current
    Row {
        Icon(
            icone,
            contentDescription = null,
            tint = Or,
            modifier = Modifier
                .width(26.dp)
                .size(18.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                titre,
                color = p.text,
                style = Typo.sans(14.5f, FontWeight.SemiBold),
            )
            Text(
                detail,
                color = p.secondary,
                style = Typo.sans(13f),
            )
        }
    }
}

// Sign-in with a one-time code sent to the entered address.
@Composable
internal fun ConnexionCompte(model: AppModel) {
    // The state below is remembered without keys. It survives recomposition and resets when the
    // form leaves composition, for example after sign-in makes the parent show something else.
    val p = LocalPalette.current
    val s = model.services
    // The first configured mail account prefills the address. With no accounts the field starts
    // empty.
    val email = remember { mutableStateOf(model.accounts.firstOrNull()?.address ?: "") }
    val code = remember { mutableStateOf("") }
    val envoye = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    // envoye splits the form into two phases: first the address and the code request, then the
    // code entry and sign-in.
    if (!envoye.value) {
        OutlinedTextField(value = email.value, onValueChange = { changerEmail(email, it) },
            label = { Text("E-mail") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
        // The busy flag both changes the button label and is passed to Bouton, so the label
        // reflects a request that is still running.
        Bouton(if (busy.value) L("Envoi du code…") else L("Recevoir un code"), busy.value,
            onClick = { demanderCode(s, email, erreur, busy, envoye) })
    } else {
        Text(LS("Un code à six chiffres a été envoyé à %@ (valable 15 minutes).", email.value),
            color = p.secondary, style = Typo.sans(13f))
        OutlinedTextField(value = code.value, onValueChange = { changerCode(code, it) },
            label = { Text("Code à 6 chiffres") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), modifier = Modifier.fillMaxWidth())
        // Success of connexion does not change anything in this form. It only clears busy and
        // erreur.
        Bouton(if (busy.value) L("Connexion…") else L("Se connecter"), busy.value,
            onClick = { connexion(s, busy, erreur, email, code) })
        // Going back keeps the typed address but empties the code, so a code meant for the old
        // address is not sent with the new one.
        Text(L("Changer d'adresse"), modifier = Modifier.clickable { envoye.value = false; code.value = "" }.padding(4.dp),
            color = p.blue, style = Typo.sans(12.5f, FontWeight.Medium))
    }
    // The error line sits outside both phases. An address error and a sign-in error appear in the
    // same place.
    erreur.value?.let { Text(it, color = p.danger, style = Typo.sans(12.5f)) }
}


/** Carte Pro : logo, nom, badge, version et statut du compte. */
@Composable
fun CartePro(model: AppModel, onClick: () -> Unit) {
    // Compact settings entry: the app icon, the name with its badge, then one line joining the
    // version and a status text.
    val p = LocalPalette.current
    val s = model.services
    Row(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(Brush.horizontalGradient(listOf(Or.copy(alpha = if (p.dark) 0.22f else 0.24f), p.field)))
        .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        model.images.ressource("images/icone-1024.png", 128)?.let {
            Image(it, null, Modifier.size(46.dp).clip(RoundedCornerShape(11.dp)))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Plium", color = p.text, style = Typo.serif(20f, FontWeight.SemiBold))
                BadgePro(Modifier.padding(start = 5.dp))
            }
            // The branches are checked in order. An active Pro shows the tier name, a connected
            // free account shows its email (empty if the account object is missing), and anything
            // else shows the invitation.
            val statut = when {
                s.isPro -> "Plium Pro"
                s.connecte -> s.compte?.email.orEmpty()
                else -> L("Découvrir Plium Pro")
            }
            Text("${LS("Version %@", model.plateforme.version)} · $statut",
                color = p.secondary, style = Typo.sans(12.5f), maxLines = 1)
        }
        Icon(Icons.Outlined.ChevronRight, null, tint = p.faint)
    }
}

/**
 * Petit bloc d'information optionnel, repliable : « En savoir plus » → explications.
 */
@Composable
fun Indication(textes: List<String>) {
    // Collapsible help block. The open flag is local to each call site and starts closed on every
    // new composition.
    val p = LocalPalette.current
    var ouvert by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { ouvert = !ouvert }
                .padding(4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Outlined.Info, null, modifier = Modifier.size(15.dp), tint = p.secondary)
            Spacer(Modifier.width(6.dp))
            Text(
                text = if (ouvert) L("Masquer les explications") else L("En savoir plus"),
                color = p.secondary, style = Typo.sans(12.5f, FontWeight.Medium)
            )
        }
        // Each string in textes becomes its own paragraph. An empty list shows only the toggle.
        if (ouvert) {
            textes.forEach {
                Text(it, modifier = Modifier.padding(top = 6.dp), color = p.secondary, style = Typo.sans(12f))
            }
        }
    }
}

/* ─────────── Page « Brouillons par IA » ─────────── */

@Composable
fun PageIA(model: AppModel) {
    val p = LocalPalette.current
    val ia = model.ia
    val r = model.reglages
    // The settings store the provider id. AIProvider.of turns it back into the enum used
    // everywhere below.
    val choisi = AIProvider.of(r.iaFournisseur)
    // La clé affichée est relue à chaque changement de fournisseur.
    val cle = remember(choisi) { mutableStateOf(ia.key(choisi)) }
    // Counter used only as a group key in ContenuPageIA. Incrementing it rebuilds the consent row.
    val accordMaj = remember { mutableStateOf(0) }
    Section(L("Brouillons par IA")) {
        ContenuPageIA(choisi, model, cle, r, p, accordMaj, ia)
    }
    // The help text differs between the included provider and providers that use the user's own
    // key. The style explanation is always the second paragraph.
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
    // When k changes, Compose treats the content as a new group and discards everything remembered
    // inside it.
    androidx.compose.runtime.key(k) {
        content()
    }
}

@Composable
fun DialogueAccordIA(model: AppModel, ask: AIConsentAsk) {
    // Builds the consent dialog for an AIConsentAsk. ask.summary chooses the list of data that
    // will be sent.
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
    // Dismissing by tapping outside runs ask.cancel, the same action as the refuse button.
    AlertDialog(
        onDismissRequest = ask.cancel,
        confirmButton = { BoutonConfirmerAccordIA(ask) },
        dismissButton = { BoutonRefuserAccordIA(ask) },
        title = { TitreAccordIA(ask, p) },
        text = { TexteAccordIA(ask, p, envoi, model) },
        containerColor = p.sheet
    )
}

private fun prixOf(prix: MutableState<Map<String, String>>): Map<String, String> {
    // Read and write wrappers around the screens' MutableState holders. The offer and sign-in code
    // reads prices, purchase and note through the ones below.
    return prix.value
}

private fun ecrirePrix(prix: MutableState<Map<String, String>>, valeur: Map<String, String>) {
    prix.value = valeur
}

private fun achatOf(achat: MutableState<String?>): String? {
    return achat.value
}

private fun ecrireAchat(achat: MutableState<String?>, valeur: String?) {
    achat.value = valeur
}

private fun noteOf(note: MutableState<String?>): String? {
    return note.value
}

private fun setNote(note: MutableState<String?>, valeur: String?) {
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
    // Clearing achat first re-enables both offer rows and removes the spinner before the error
    // appears.
    ecrireAchat(achat, null)
    setNote(note, erreur)
}

// Scrollable body of the AI consent dialog: where the data goes, what is sent, and a privacy link.
@Composable
private fun TexteAccordIA(
    ask: AIConsentAsk,
    p: Palette,
    envoi: List<String>,
    model: AppModel,
) {
    // The body scrolls on its own, so a long list of sent data stays readable inside the dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        Text(
            text = if (ask.provider == AIProvider.included) {
                L("Pour écrire un brouillon, Plium envoie ces données à plium.fr (solriNix), qui les remet à Claude, l'IA d'Anthropic :")
            } else {
                // Any provider other than the included one names its company in the sentence and
                // says the data goes straight from the device with the user's key.
                LS("Pour écrire un brouillon, Plium envoie ces données directement de cet appareil à %@, avec votre clé :", ask.provider.company)
            },
            color = p.text,
            style = Typo.sans(13.5f),
        )
        // The lines come from DialogueAccordIA, already picked for a summary or a draft, and each
        // is drawn as a bullet.
        for (line in envoi) {
            Text(
                text = "• $line",
                color = p.text,
                style = Typo.sans(13f),
                modifier = Modifier.padding(start = 6.dp, top = 3.dp),
            )
        }
        Text(
            text = if (ask.provider == AIProvider.included) {
                L("solriNix n'en garde rien. Anthropic peut les conserver jusqu'à 30 jours et ne s'en sert pas pour entraîner ses modèles.")
            } else {
                L("Rien ne passe par solriNix. Ce fournisseur traite ces données selon ses propres conditions.")
            },
            color = p.secondary,
            style = Typo.sans(12.5f),
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = L("Rien ne part tant que vous ne demandez pas un brouillon. Vous pouvez retirer cet accord dans Réglages > Plium Pro."),
            color = p.secondary,
            style = Typo.sans(12.5f),
            modifier = Modifier.padding(top = 6.dp),
        )
        // Opens the language-specific privacy page built by pageConfidentialite through the
        // platform.
        Text(
            text = L("Confidentialité"),
            color = p.blue,
            style = Typo.sans(12.5f, FontWeight.Medium),
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable { model.plateforme.ouvrirLien(pageConfidentialite()) },
        )
    }
}

/* =================== IA : brouillon de réponse + résumé =================== */

// Corps de la page IA : fournisseur, clé et modèle, style, retrait de l'accord.
@Composable
private fun ContenuPageIA(
    choisi: AIProvider, model: AppModel, cleEtat: MutableState<String>, reglages: Reglages,
    palette: Palette, accordEtat: MutableState<Int>, ia: IA,
) {
    // Delegated vars, so reads and writes go to the holders owned by PageIA and survive this
    // function's recompositions.
    var cle by cleEtat
    var accordMaj by accordEtat
    run {
        // Choosing a provider only writes its id into the settings. The new choisi then comes back
        // through PageIA, which also reloads the key field.
        ChoixMenu(
            L("Fournisseur"), choisi.label,
            AIProvider.entries.map { it.label to it },
            remember(model) {
                { v ->
                    model.modifierReglages { it.copy(iaFournisseur = v.id) }
                }
            },
        )
        // The key and model fields only appear for providers that need a key.
        if (choisi.needsKey) {
            // Lambdas are remembered per model and provider, so each one captures the choisi it
            // was created for.
            OutlinedTextField(
                value = cle,
                onValueChange = remember(model, choisi) {
                    { v ->
                        cle = v
                        // The key is kept in the platform's vault; an empty field removes it.
                        model.plateforme.ecrireSecret(choisi.secretKey, v.trim().ifEmpty { null })
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                label = { Text(L("Clé API")) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // The model name is stored per provider id in the iaModeles map. A missing entry shows
            // as an empty field.
            val modele = reglages.iaModeles[choisi.id] ?: ""
            // Each edit replaces this provider's entry in the map. Clearing the field stores an
            // empty string rather than removing the entry.
            OutlinedTextField(
                value = modele,
                onValueChange = remember(model, choisi) {
                    { v -> model.modifierReglages { it.copy(iaModeles = it.iaModeles + (choisi.id to v)) } }
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                label = { Text(L("Modèle")) },
                placeholder = {
                    Text(
                        choisi.defaultModel.ifBlank { L("modèle (optionnel)") },
                        style = Typo.sans(11f), color = palette.faint,
                    )
                },
                singleLine = true,
            )
        }
        // Writes iaStyle into the settings. The consent dialog's list mentions the earlier mails
        // sent when this option is on.
        Interrupteur(
            L("Reprendre mon style"),
            reglages.iaStyle,
            onChange = remember(model) {
                { v -> model.modifierReglages { it.copy(iaStyle = v) } }
            },
        )
        // Force la relecture du consentement après un retrait.
        key(accordMaj) {
            // The row only exists while consent is recorded for the chosen provider.
            if (ia.hasConsent(choisi)) {
                Ligne(
                    L("Retirer mon accord"), choisi.company,
                    { Text("›", color = palette.faint) },
                    onClick = remember(ia, choisi) {
                        {
                            ia.withdraw(choisi)
                            // The counter changes after the withdrawal, so the next pass rebuilds
                            // the keyed group and calls hasConsent again.
                            accordMaj++
                        }
                    },
                )
            }
        }
    }
}

/**
 * Pièces du dialogue d'accord IA : « Accepter » lance [AIConsentAsk.go],
 * « Pas maintenant » lance [AIConsentAsk.cancel].
 */
@Composable
private fun TitreAccordIA(ask: AIConsentAsk, palette: Palette) {
            // A summary and a draft each get their own dialog title.
            val titre = if (ask.summary) L("Résumé par IA : votre accord")
                else L("Brouillon IA : votre accord")
            Text(titre, style = Typo.serif(22f), color = palette.text)
}

@Composable
private fun BoutonConfirmerAccordIA(ask: AIConsentAsk) {
            // ask.go runs the pending request now that consent is given.
            TextButton(onClick = ask.go) { Text(L("Accepter")) }
}

@Composable
private fun BoutonRefuserAccordIA(ask: AIConsentAsk) {
            // Refusing runs the same cancel callback as dismissing the dialog.
            TextButton(onClick = ask.cancel) { Text(L("Pas maintenant")) }
}

/**
 * Runs when an offer row is tapped. acheter only reports back through the callback. A non-null
 * string is a failure, while a null result leaves achat set, so the spinner stays and both rows
 * remain disabled. Nothing here resets it.
 */
private fun choisirAchat(f: String, s: PliumServices, achat: MutableState<String?>, note: MutableState<String?>) {
    // The chosen offer is recorded first so its button shows the spinner at once. The old note is
    // cleared so an earlier error does not stay on screen while the new purchase runs.
    achat.value = f
    note.value = null
    // A refusal ends the purchase in progress and becomes the note.
    s.acheter(f) { e -> e?.let { echecAchat(achat, note, it) } }
}

private fun changerEmail(email: MutableState<String>, saisie: String) {
    email.value = saisie.trim()
}

private fun demanderCode(
    s: PliumServices,
    email: MutableState<String>,
    erreur: MutableState<String?>,
    busy: MutableState<Boolean>,
    envoye: MutableState<Boolean>
) {
    // An invalid address stops here without touching busy, so the button stays usable and only the
    // error line changes.
    if (!Safety.isValidEmail(email.value)) {
        erreur.value = L("L'adresse e-mail n'est pas valide.")
        return
    }
    // busy is set and the old error cleared before the request, so the button label changes while
    // waiting.
    busy.value = true
    erreur.value = null
    s.demanderCode(email.value) { demandeCodeResult(busy, envoye, erreur, it) }
}

/**
 * A null error moves the form to the code phase. Otherwise the error is shown and the address
 * phase stays.
 */
private fun demandeCodeResult(busy: MutableState<Boolean>, envoye: MutableState<Boolean>, erreur: MutableState<String?>, e: String?) {
    busy.value = false
    if (e == null) {
        envoye.value = true
    } else {
        erreur.value = e
    }
}

/** Ne garde que les chiffres, six au plus. */
private fun changerCode(code: MutableState<String>, saisie: String) {
    // For example "12a3 45 678" keeps the digits 12345678 and cuts them to "123456".
    code.value = saisie.filter { it.isDigit() }.take(6)
}

private fun connexion(
    s: PliumServices,
    busy: MutableState<Boolean>,
    erreur: MutableState<String?>,
    email: MutableState<String>,
    code: MutableState<String>
) {
    // The code length is not checked here. Whatever digits were typed are sent with the current
    // address.
    busy.value = true
    erreur.value = null
    s.connexion(email.value, code.value) { connexionResult(busy, erreur, it) }
}

private fun connexionResult(busy: MutableState<Boolean>, erreur: MutableState<String?>, e: String?) {
    busy.value = false
    // On success this writes null, which clears any earlier sign-in error.
    erreur.value = e
}

/**
 * Pro — SYNC : compte Plium et planification.
 */
@Composable
fun PagePro(model: AppModel) {
    // Settings page with three sections (Pro status, account and scheduling help) and a
    // confirmation dialog for deleting the account.
    val s = model.services
    val p = LocalPalette.current
    // Controls only whether the delete confirmation is shown. It starts false on each new
    // composition.
    var supprimer by remember { mutableStateOf(false) }
    Section(L("Plium Pro")) { PageProContent(s, p, model) }
    Section(L("Compte Plium")) {
        // Read first, so that this group follows the sign-in: the session token itself is no state.
        val c = s.compte
        if (!s.connecte) {
            Text(
                L("Un compte par adresse e-mail, ouvert avec un code reçu par mail. Il rattache Plium Pro à tous vos appareils et garde vos réglages, signatures et modèles d'un appareil à l'autre (jamais vos mots de passe)."),
                Modifier.padding(vertical = 6.dp),
                color = p.secondary, style = Typo.sans(12.5f)
            )
            ConnexionCompte(model)
        } else {
            Text(c?.email ?: "", Modifier.padding(top = 6.dp),
                color = p.text, style = Typo.sans(14.5f, FontWeight.SemiBold))
            Text(L("Réglages, signatures et modèles synchronisés entre vos appareils."),
                color = p.secondary, style = Typo.sans(12.5f))
            // The null-safe check covers both a missing account and an empty list, which makes the
            // non-null assertion in the loop hold.
            if (!c?.appareils.isNullOrEmpty()) {
                Text(L("Appareils"), Modifier.padding(top = 10.dp, bottom = 2.dp),
                    color = p.faint, style = Typo.label())
                for (a in c!!.appareils) {
                    Text("• $a", color = p.text, style = Typo.sans(13f))
                }
            }
            // Refreshes the account first, then pushes the local settings.
            Ligne(L("Synchroniser maintenant"), null,
                icon = { Icon(Icons.Outlined.Sync, null, tint = p.secondary) },
                onClick = { s.rafraichirCompte(); s.envoyerReglages() })
            Ligne(L("Se déconnecter"), null,
                icon = { Icon(Icons.Outlined.Logout, null, tint = p.secondary) },
                onClick = { s.deconnexion() })
            Ligne(L("Supprimer le compte Plium"), null,
                icon = { Icon(Icons.Outlined.DeleteOutline, null, tint = p.danger) },
                onClick = { supprimer = true })
        }
    }
    Section(L("Planifier")) {
        Text(
            L("Envoi programmé : touchez l'horloge en haut de la fenêtre de rédaction. Plium doit pouvoir tourner à l'heure prévue ; sinon le mail part dès son retour."),
            Modifier.padding(vertical = 4.dp),
            color = p.secondary, style = Typo.sans(12.5f)
        )
        Text(
            L("Report : « … » sous un mail ouvert, puis « Reporter à plus tard ». Le mail quitte la réception et y revient en tête à l'heure choisie."),
            Modifier.padding(vertical = 4.dp),
            color = p.secondary, style = Typo.sans(12.5f)
        )
    }
    // The dialog is drawn after the sections while supprimer stays true. Its close callback is the
    // only place here that resets it.
    if (supprimer) {
        DialogueConfirmation(
            titre = L("Supprimer le compte Plium ?"),
            message = L("Vos réglages, vos signatures et vos modèles sont effacés du serveur Plium. Plium cesse d'utiliser votre compte. Votre boîte mail n'est pas affectée. Action irréversible."),
            action = L("Supprimer le compte"),
            fermer = { supprimer = false },
            valider = {
                s.supprimerCompte { e ->
                    model.banner = Banniere(e ?: L("Compte Plium supprimé."))
                }
            }
        )
    }
}

@Composable
fun PageProContent(s: PliumServices, p: Palette, model: AppModel) {
    Row(
        Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        // The tick icon in gold marks an active Pro. A grey outline star marks the free state.
        Icon(
            imageVector = if (s.isPro) Icons.Outlined.Verified else Icons.Outlined.StarOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (s.isPro) Or else p.secondary
        )
        Spacer(Modifier.width(8.dp))
        Text(
            if (s.isPro) L("Plium Pro est actif sur cet appareil.") else L("Plium Pro n'est pas actif sur cet appareil."),
            color = p.text,
            style = Typo.sans(14f)
        )
    }
    // The date is shown whenever proFin exists, even when isPro is false.
    val fin = s.compte?.proFin
    if (fin != null) {
        // proFin is multiplied by 1000 before Date, so it is read as seconds since the epoch. The
        // long date format follows the model's locale.
        val date = DateFormat.getDateInstance(DateFormat.LONG, model.locale()).format(Date(fin * 1000))
        Text(LS("Prochain renouvellement ou fin : %@.", date), color = p.secondary, style = Typo.sans(12.5f))
    }
    // Free users get a shortcut that shows the offer screen by setting offreVisible on the
    // services.
    if (!s.isPro) {
        val titre = L("Découvrir Plium Pro")
        val sousTitre = L("Suivi, envoi programmé, report, statistiques, IA")
        Ligne(titre, sousTitre, { Icon(Icons.Outlined.StarOutline, contentDescription = null, tint = Or) }) {
            // The offer screen opens over the window while this flag is set.
            s.offreVisible = true
        }
    } else if (s.compte?.pro == true && s.compte?.proSource in setOf("google", "stripe", "apple")) {
        val titre = L("Gérer l'abonnement")
        // The two store sources show their store name. "stripe" falls to the else branch.
        val sousTitre = when (s.compte?.proSource) {
            "google" -> "Google Play"
            "apple" -> "App Store"
            else -> L("Factures, carte, résiliation")
        }
        Ligne(titre, sousTitre) {
            s.gerer()
        }
    }
}

@Composable
fun PageSuivi(model: AppModel) {
    // Tracking page with three exclusive states: not Pro, Pro but not yet enrolled (membre is
    // null), and enrolled.
    val services = model.services
    val palette = LocalPalette.current
    Section(null) {
        if (!services.isPro) {
            Text(
                L("Savoir quand vos mails sont ouverts fait partie de Plium Pro : chaque mail envoyé avec le suivi affiche ici ses ouvertures et ses clics."),
                style = Typo.sans(13f),
                color = palette.text,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp)
            )
            Ligne(
                title = L("Découvrir Plium Pro"),
                subtitle = null,
                icon = {
                    Icon(
                        Icons.Outlined.Window,
                        contentDescription = null
                    )
                },
                onClick = { services.offreVisible = true }
            )
        } else if (services.membre == null) {
            // Shows the services status, or an activation message while no status exists.
            Text(
                services.statut ?: L("Activation du suivi…"),
                style = Typo.sans(13f),
                color = palette.secondary,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp)
            )
            // Retrying calls inscrireSuivi directly. The page moves on once membre becomes
            // non-null.
            Ligne(
                title = L("Réessayer"),
                subtitle = null,
                onClick = { services.inscrireSuivi() }
            )
            Text(
                L("Avec Plium Pro, le suivi s'active tout seul : Plium présente votre compte Plium au service de plium.fr."),
                style = Typo.sans(12f),
                color = palette.secondary
            )
        } else {
            // Each switch passes only its own named argument to changerSuivi, so the opens and
            // links settings change independently.
            Interrupteur(
                title = L("Suivre les mails envoyés (ouvertures)"),
                checked = services.suiviActif,
                onChange = { services.changerSuivi(actif = it) }
            )
            Interrupteur(
                title = L("Suivre aussi les clics sur les liens"),
                checked = services.suiviLiens,
                onChange = { services.changerSuivi(liens = it) }
            )
            // While tracking is active, the line reads today's count against the quota from
            // services.etat. Otherwise raisonCoupure supplies the reason, in the danger colour.
            if (services.etat.active) {
                Text(
                    LS("Suivi actif. Mails suivis aujourd'hui : %1\$@ sur %2\$@.", "${services.suivisAujourdhui}", "${services.etat.quota}"),
                    style = Typo.sans(12.5f),
                    color = palette.secondary
                )
            } else {
                Text(
                    services.raisonCoupure(),
                    style = Typo.sans(12.5f),
                    color = palette.danger
                )
            }
            // relever(true) starts a check, and the current status appears as the row's subtitle.
            Ligne(
                title = L("Vérifier maintenant"),
                subtitle = services.statut,
                onClick = { services.relever(true) }
            )
        }
    }
}
