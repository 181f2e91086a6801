package fr.solrinix.plium.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.Traductions

private val Or = couleur(0xE0AE2BL)

// Adresse de la page de confidentialité, localisée selon la langue de l'interface.
fun pageConfidentialite(): String {
    // French has no language prefix, so its page sits at the root. Only the start of the code is
    // tested, so "fr-CA" also maps here. Any other language uses its first two letters, e.g.
    // "de-DE" gives "de/".
    val c = Traductions.langue
    val rep = when {
        c.startsWith("fr") -> ""
        // Portuguese and Chinese use a regional or script folder instead of the two-letter prefix.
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
    // Holds the plan being bought ("an" or "mois"). While it is set, both plan buttons are
    // disabled and only the matching one shows a spinner.
    val achat = remember { mutableStateOf<String?>(null) }
    // Message from the last purchase or restore, shown under the plan buttons.
    val note = remember { mutableStateOf<String?>(null) }
    // Runs once while this view stays composed. Until the callback fills the map, no price text is
    // drawn on the buttons.
    LaunchedEffect(Unit) { model.plateforme.prixPro { prix.value = it } }
    // Dès que le compte passe Pro, la vue se ferme d'elle-même.
    val pro = s.compte?.pro
    // Keyed on the Pro flag, so it runs again whenever the flag changes. A view opened on an
    // account that is already Pro closes at once. With no account, it never closes by itself.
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
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The weighted spacer pushes the close button to the right edge.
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
            // If the image can't be loaded, the header shows only the name and badge.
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
                // The purchase note and the "restore purchases" link belong to the connected
                // branch, so they are hidden until sign-in.
                if (!s.connecte) {
                    // Rien à vendre tant que le compte n'est pas connecté : le
                    // Pro se rattache au compte Plium.
                    Text(
                        L("Plium Pro se rattache à votre compte Plium. Entrez votre adresse : un code vous est envoyé."),
                        style = Typo.sans(13.5f), color = p.text
                    )
                    ConnexionCompte(model)
                } else { for (f in listOf("an", "mois")) {
                    val annuel = f == "an"
                    // Annuel sur un dégradé doré ; mensuel sur le fond des chips.
                    val fond = if (annuel)
                        Brush.verticalGradient(listOf(couleur(0xF2C85BL), Or))
                    else Brush.verticalGradient(listOf(p.chip, p.chip))
                    val couleurBouton = when {
                        // Dark text, for contrast on the gold background.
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
                                // Runs only when no purchase is pending, so a second tap can't
                                // start a second purchase.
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
                            // The monthly equivalent is a fixed string and does not follow the
                            // price map, so a new yearly price needs this text edited too. It
                            // shows only outside in-app purchases.
                            if (annuel && !model.plateforme.achatsIntegres)
                                Text(
                                    LS("soit %@ par mois", "3,33 €"),
                                    style = Typo.sans(12.5f),
                                    color = couleurBouton.copy(alpha = 0.8f)
                                )
                        }
                        // The spinner appears only on the button of the plan in progress.
                        if (achatOf(achat) == f) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = couleurBouton,
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        // Nothing is shown if prices have not arrived or the map has no entry for
                        // this plan.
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
                                // The restore result goes to the same message line as the
                                // purchases.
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
                    // The address is built on each tap, so it follows the current interface
                    // language.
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
