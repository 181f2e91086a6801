/*
 * Two Compose screens that read their data from model.services and differ only in what they show.
 * PagePro lists the Pro status, account actions and related pages. Its delete button sets a local
 * flag, and that flag brings up a confirmation dialog whose confirm action starts the account
 * deletion. PageSuivi chooses one tracking status message from the service state and then shows
 * explanatory notes filled with the quota and recipient limits.
 */
package fr.solrinix.plium.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS

@Composable fun PagePro(model: AppModel) {
    val p = LocalPalette.current
    val s = model.services
    // Local UI state kept across recompositions by remember; it is true while the deletion dialog
    // is shown, and onDismiss clears it.
    var supprimer by remember { mutableStateOf(false) }

    Section(L("Plium Pro")) {
        val aUnCompteComplet = s.services.aUnCompteComplet
        // The Pro notice appears only for a complete account; otherwise this section renders no
        // content.
        if (aUnCompteComplet) {
            Text(L("Plium Pro est actif (vous utilisez un compte complet)."), style = PliumType.Small, color = p.vert)
        }
    }

    Section(L("Compte Plium")) {
        MenuTri(model)
        // Opens the account deletion confirmation below.
        Bouton(L("Supprimer le compte Plium"), style = ButtonStyle.Secondaire) {
            supprimer = true
        }
    }

    Section(L("Envoi programmé et report")) {
        Text(L("Heure d'envoi différé :"), style = PliumType.Small, color = p.texte)
    }

    PageIA(model)

    // The dialog depends only on the flag set by the button in the account section.
    if (supprimer) {
        // Confirming passes an error callback, so a failed deletion is reported through
        // model.afficherErreur.
        DialogueConfirmation(
            title = L("Supprimer le compte Plium ?"),
            message = L("Le compte, ses réglages synchronisés et ses sessions sont effacés de plium.fr. Vos boîtes mail ne changent pas ; un abonnement en cours se résilie depuis la boutique."),
            confirmLabel = L("Supprimer"),
            onDismiss = { supprimer = false },
            onConfirm = {
                s.supprimerCompte { e -> model.afficherErreur(e) }
            },
        )
    }
}

@Composable fun PageSuivi(model: AppModel) {
    val p = LocalPalette.current
    val s = model.services
    Section(L("Suivi des envois")) {
        // Branches are checked in order. Confirmed tracking on the Max plan reads as active, and
        // confirmed tracking on any other plan reads as inactive with a plan note. Unconfirmed
        // tracking reads as an unreachable service. For example, trackingConfirme true with a
        // non-Max plan lands in the second branch.
        when {
            s.etat.trackingConfirme && s.etat.plan == PacketPlan.Max -> {
                Text(L("Suivi des envois réactivé."), style = PliumType.Small, color = p.vert)
            }
            s.etat.trackingConfirme -> {
                Text(L("Suivi des envois inactif."), style = PliumType.Small, color = p.orange)
                Text(L("Votre forfait ne permet pas le suivi. Le Plium Pro inclut le suivi des envois."), style = PliumType.Small, color = p.texte)
            }
            else -> {
                Text(L("Indisponible : le service de suivi des envois n'est pas joignable (vos autres réglages fonctionnent)."), style = PliumType.Small, color = p.orange)
            }
        }
    }
    // The notes sit outside the Section. The second note fills %1$@ and %2$@ with the quota and
    // the recipient limit as strings, so a quota of 50 yields "50 mails suivis par jour".
    Indication(listOf(
        L("Plium ajoute au mail une image invisible et, si vous le demandez, fait passer les liens par plium.fr. En ouvrant un mail envoyé, vous voyez s'il a été ouvert, combien de fois, et les liens cliqués. Un message d'erreur de distribution reçu en retour est rattaché au mail d'origine. Le service ne reçoit ni l'adresse de vos destinataires, ni l'objet, ni le contenu de vos mails."),
        LS("Pour que le service reste fiable pour tous : %1$@ mails suivis par jour au plus, pas de suivi au-delà de %2$@ destinataires, et le suivi s'arrête si trop de vos mails ne sont pas distribués.", s.etat.quota.toString(), s.etat.maxRecipients.toString()),
        L("Limites : Apple Mail charge souvent l'image sans que le mail soit lu, et un destinataire qui bloque les images n'apparaît pas. Savoir qu'un mail a été classé en indésirable n'est pas possible sans prestataire d'envoi. En France, la CNIL demande en principe l'accord du destinataire pour ces images de suivi (recommandation d'avril 2026) : à vous de vous en assurer."),
    ))
}
