/*
 * Builds the Pro screens in Compose. The home page refreshes the services when it appears, then
 * shows a pitch card, the shared Pro content, the offer panel if offers are visible, any service
 * error, and a row with a discreet action at the end. The offer panel reads the catalogue from
 * PliumServices and draws one fixed-width card per offer. Each card's buy callback hands two
 * remembered state holders to acheterOffrePro, so the panel can show a progress message and error
 * notes. The settings page puts the same PageProContent inside a Panneau, so Pro content appears
 * in both pages.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.Safety

import java.text.DateFormat
import java.util.Date

/** Sections Pro visibles seulement si l'utilisateur est Pro. */
val sectionsPro = setOf(
    RegleSection.SCHEDULE,
    RegleSection.UNSNOOZE,
    RegleSection.STATS,
    RegleSection.AI
)

/** Accent réservé à Pro. */
private val Or = couleur(0xE0AE2B)

/**
 * Page d'accueil, même rythme que les règles: titre, panneaux verticaux, deux actions
 * calmes en pied.
 */
@Composable
fun PageProAccueil(s: PliumServices, p: Palette, model: AppModel) {
    // Keyed on s, this calls s.actualiser() once when the page enters composition, and again only
    // if a different services instance is passed in; ordinary recompositions don't call it. The
    // empty onDispose means nothing is released when the page leaves.
    DisposableEffect(s) {
        s.actualiser()
        onDispose {}
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp)
    ) {
        Titre(L("Plium Pro"))
        Spacer(Modifier.height(6.dp))
        Warm(
            L("Quelques réglages plus riches pour préparer, suivre et protéger le moment du décrochage d'écrans."),
            p
        )

        Spacer(Modifier.height(22.dp))
        Accroche(p)

        Spacer(Modifier.height(22.dp))
        PageProContent(s, p, model)

        // PageProContent is drawn whatever the flag; only the purchase panel depends on
        // s.offreVisible.
        if (s.offreVisible) {
            Spacer(Modifier.height(14.dp))
            PanneauOffrePro(s, p)
        }

        // Copying the property into a local lets Kotlin smart-cast it to non-null for Text, which
        // a property read can't always guarantee.
        val erreur = s.erreurService
        if (erreur != null) {
            Spacer(Modifier.height(12.dp))
            Text(erreur, color = p.danger, style = Typo.sans(12.5f))
        }

        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth()) {
            Espace()
            ActionDiscrete(s, p)
        }
    }
}

@Composable
private fun Accroche(p: Palette) {
    Row(
        Modifier.fillMaxWidth().clip(Cartes.shape).background(p.contenu).border(BorderStroke(1.dp, p.separateur), Cartes.shape)
            .padding(18.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The icon is decorative, so it has a null contentDescription and is tinted with the
        // palette accent.
        Image(
            imageVector = Icons.Outlined.StarOutline,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            colorFilter = ColorFilter.tint(p.accent)
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column whatever width is left after the 22dp icon and 14dp
        // spacer, so long sentences wrap instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(L("Plium Pro aide à mieux préparer et suivre le moment du décrochage d'écrans."), color = p.text, style = Typo.sans(14f, FontWeight.SemiBold))
            Spacer(Modifier.height(6.dp))
            Text(
                L("Choisissez un forfait selon vos goûts : le propulseur vous intéresse pour préparer votre usage au quotidien, ou l'allié si vous voulez aussi laisser l'application soutenir votre avancement."),
                color = p.secondary,
                style = Typo.sans(12.5f)
            )
        }
    }
}


@Composable
internal fun OffreProCard(nom: String, sous: String?, prix: String?, p: Palette, onAchat: () -> Unit) {
    // clip comes before background and border so both follow the card shape, and the fixed 164dp
    // width keeps the cards the same size inside the horizontally scrolling row.
    Column(Modifier.width(164.dp).clip(Cartes.shape).background(p.contenu).border(BorderStroke(1.dp, p.separateur), Cartes.shape)) {
        Column(Modifier.padding(horizontal = 13.dp, vertical = 15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(nom.uppercase(), color = p.accent, style = Typo.sans(10f, FontWeight.Bold))
            // A null subtitle falls back to a default line. minLines and maxLines are both 2, so
            // every subtitle takes the same height and the buttons below stay aligned across
            // cards.
            Text(sous ?: L("Un achat pour préparer plus finement."), color = p.text, style = Typo.sans(12f, FontWeight.SemiBold), minLines = 2, maxLines = 2)
            Icon(
                imageVector = Icons.Outlined.AddCircle,
                contentDescription = null,
                modifier = Modifier.size(18.dp).padding(top = 2.dp),
                tint = Or
            )
            // The second sentence is chosen by a case-insensitive match on the name: "Plium Allié"
            // lowercases to "plium allié", which contains "allié" and picks the ally text; any
            // other name picks the propulsor text.
            Warm(
                LS("Une fois par appareil. Cet achat ne reconnaît pas votre compte : préparer l'achat directement sur l'autre appareil, puis le réclamer ici.",

                if (nom.lowercase().contains("allié"))
                    "Choisissez l'allié seulement si vous voulez que PlIUM vous accompagne dans votre avancement."
                else
                    "Choisissez le propulseur si vous voulez surtout affiner le suivi et les stratégies de préparation."), p,
                Modifier.fillMaxHeight()
            )
            Spacer(Modifier.height(9.dp))
            // With a price, the label comes from LS with the price as the argument for the "%@"
            // pattern; with a null price, meaning no entry for this name in offresProPrix, the
            // label is plain "Acheter".
            BoutonSecondaire(prix?.let { LS("Acheter · %@", it) } ?: L("Acheter"), onAchat, p, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Carte d'abonnement non renouvelable. Les cartes ne dépendent pas de cet état local :
 * elles acceptent seulement le nom catalogue, le prix, la description et le callback.
 * L'achat lui-même passe plus bas.
 */
@Composable
internal fun PanneauOffrePro(s: PliumServices, p: Palette) {
    // remember(s) keeps both holders across recompositions and resets them only when the services
    // instance changes. The holders themselves, not just their values, are passed to
    // acheterOffrePro so it can write into them from its callback.
    val noteEtat = remember(s) { mutableStateOf<String?>(null) }
    val achatEtat = remember(s) { mutableStateOf<String?>(null) }
    var note by noteEtat
    val achat by achatEtat

    Column(
        Modifier.fillMaxWidth().clip(Cartes.shape).background(p.contenu).border(BorderStroke(1.dp, p.separateur), Cartes.shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        Text(L("Choisir Plium Pro"), color = p.text, style = Typo.sans(16f, FontWeight.Bold))
        Warm(
            L("Deux abonnements, une seule formule non renouvelable : chacun débloque Plium Pro, puis réclame cet achat sur ce compte. Essai de 7 jours selon votre boutique. Résiliable via votre boutique ; l'accès Pro se coupe automatiquement à l'échéance, sans facturation silencieuse, prorata ni remboursement automatique."),
            p
        )
        // With no offers, offresProIndisponibles separates "unavailable, try later" from "still
        // loading".
        if (s.offresPro.isEmpty()) {
            Warm(
                if (s.offresProIndisponibles)
                    L("Le propulseur et l'allié ne sont pas disponibles pour le moment. Réessayer plus tard.")
                else
                    L("Chargement du propulseur et de l'allié…"),
                p
            )
        } else {
            val c = rememberScrollState()
            Row(Modifier.horizontalScroll(c), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each entry is turned into a name/description pair and sorted by description, so
                // the card order doesn't depend on the catalogue's own order. The name is the key
                // for the price lookup and for the purchase.
                s.offresPro.toList().sortedBy { it.second }.forEach { offre ->
                    OffreProCard(
                        nom = offre.first, sous = offre.second, prix = s.offresProPrix[offre.first], p = p,
                        onAchat = {
                            acheterOffrePro(
                                offre.first, s,
                                achatEtat, noteEtat
                            )
                        }
                    )
                }
            }
        }
        // Any non-null value written to achatEtat by the purchase flow shows the finishing
        // message; it goes away when the value is set back to null.
        if (achat != null) {
            Warm(L("Finalisation de l'achat…"), p)
        }
        if (note != null) {
            // note is a delegated local, so Kotlin can't smart-cast it after the null check and
            // needs !!.
            Text(note!!, color = p.danger, style = Typo.sans(12.5f))
        }
        // The restore result is written into the same note state as purchase errors, so it appears
        // above this row in the danger colour.
        Ligne(
            L("Restaurer les achats"), L("Réclamer les achats attachés à ce compte")
        ) { s.restaurer { note = it } }
    }
}


/**
 * Réglages Pro, même disposition figée que les autres réglages. Les valeurs sont
 * lues et relayées au parent : aucun état global mutable n'a d'importance ici,
 * donc la page peut être reconstruite sans perdre quoi que ce soit.
 */
@Composable
fun PageProReglages(s: PliumServices, p: Palette, model: AppModel) {
    // Uses the same scroll and padding as the home page, so both Pro pages line up when switching
    // between them.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 28.dp)) {
        Titre(L("Configurer"))
        Spacer(Modifier.height(6.dp))
        Warm(L("Compte et achats, confidentialité et préférences."), p)
        Spacer(Modifier.height(20.dp))
        // Unlike the home page, the shared content sits inside Panneau here, and there is no offer
        // panel or error line.
        Panneau(p) { PageProContent(s, p, model) }
    }
}

