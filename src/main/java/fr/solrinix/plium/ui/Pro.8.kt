package fr.solrinix.plium.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L

/**
 * Two-step sign-in: the e-mail step shows until a code request succeeds, then the code step
 * replaces it. The state is remembered only while this composable stays in the composition.
 */
@Composable
fun ConnexionCompte(model: AppModel) {
    val s = model.services
    val context = LocalContext.current
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var demande by remember { mutableStateOf(false) }
    // Set before each request and cleared in its callback whatever the outcome, so the button
    // stays disabled and cannot send a second request while one is pending.
    var busy by remember { mutableStateOf(false) }
    Field(L("ADRESSE E-MAIL"), email) { email = it }
    if (!demande) {
        PrimaryButton(L("Recevoir mon code de connexion"), enabled = !busy && email.isNotBlank(),
            onClick = {
                busy = true
                s.demanderCodeCompte(email) { ok, msg ->
                    busy = false
                    // On failure the form stays on the e-mail step. The banner animates only for
                    // failures.
                    demande = ok
                    model.banner = Banniere(msg, animation = !ok)
                }
            })
    } else {
        Field(L("Code reçu par e-mail"), code) { code = it }
        PrimaryButton(L("Se connecter"), enabled = !busy && code.isNotBlank(),
            onClick = {
                busy = true
                s.connecterCompte(email, code) { ok, msg ->
                    busy = false
                    // A failed sign-in offers "Réessayer", which goes back to the e-mail step and
                    // clears the typed code so it is not reused with the next code.
                    model.banner =
                        if (ok) Banniere(msg)
                        else Banniere(msg, animation = true, actionLabel = L("Réessayer"),
                            onAction = {
                                demande = false
                                code = ""
                            })
                }
            })
        // Same reset as the banner action, without waiting for a failure.
        GhostButton(L("Recevoir un nouveau code"), onClick = { demande = false; code = "" })
    }
    GhostButton(L("Envoyer mes réglages dans mon mail"),
        disabled = email.isBlank(), onClick = {
            context.appliquerEtSauvegarder { ecrireReglages(s.valeurs) }
            val brut = ecrireReglages(s.valeurs)
            val nomFichier = "plium-reglages"
            exporterFichier(context, brut, "$nomFichier.plmx", mime = "application/x-plium")
        })
}

/**
 * Pro — SYNC : compte Plium et planification.
 */
@Composable
fun PagePro(model: AppModel) {
    val s = model.services
    val p = model.palette
    val context = LocalContext.current
    var supprimer by remember { mutableStateOf(false) }
    SectionTitle("SYNC")
    Card(S.cardBg) {
        GroupLabel(L("COMPTE PLIUM"), first = true)
        if (!s.connecte) {
            Text(
                L("Un compte par adresse e-mail, ouvert avec un code reçu par mail. Il rattache Plium Pro à tous vos appareils et garde vos réglages, signatures et modèles d'un appareil à l'autre (jamais vos mots de passe)."),
                Modifier.padding(vertical = 6.dp),
                color = p.secondary, style = Typo.sans(12.5f)
            )
            ConnexionCompte(model)
        } else {
            val c = s.compte
            // When connected but the account is still null, an empty line is shown.
            Text(c?.email ?: "", Modifier.padding(top = 6.dp),
                color = p.text, style = Typo.sans(14.5f, FontWeight.SemiBold))
            Text(L("Réglages, signatures et modèles synchronisés entre vos appareils."),
                color = p.secondary, style = Typo.sans(12.5f))
            // isNullOrEmpty is false when the account is null, so the c!! below is only reached
            // with a non-null account.
            if (!c?.appareils.isNullOrEmpty()) {
                Text(L("Appareils"), Modifier.padding(top = 10.dp, bottom = 2.dp),
                    color = p.faint, style = Typo.label())
                for (a in c!!.appareils) {
                    Text("• $a", color = p.text, style = Typo.sans(13f))
                }
            }
            // Refreshes the account first, then sends the settings, in that order.
            Ligne(L("Synchroniser maintenant"), null,
                leading = { Icon(Icons.Outlined.Sync, null, tint = p.secondary) },
                onClick = { s.rafraichirCompte(); s.envoyerReglages() })
            Ligne(L("Se déconnecter"), null,
                leading = { Icon(Icons.Outlined.Logout, null, tint = p.secondary) },
                onClick = { s.deconnexion() })
            Ligne(L("Supprimer le compte Plium"), null,
                leading = { Icon(Icons.Outlined.DeleteOutline, null, tint = p.danger) },
                onClick = { supprimer = true })
        }
    }
    Card(S.cardBg) {
        GroupLabel(L("PLANIFIER"), first = true)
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
    // The dialog is closed before the deletion finishes. The callback's non-null e is shown as the
    // banner, otherwise a success message.
    if (supprimer) {
        ConfirmModal(
            title = L("Supprimer le compte Plium ?"),
            body = L("Vos réglages, vos signatures et vos modèles sont effacés du serveur Plium. Plium cesse d'utiliser votre compte. Votre boîte mail n'est pas affectée. Action irréversible."),
            cancel = L("Garder mon compte"), confirm = L("Supprimer le compte"),
            onCancel = { supprimer = false },
            onConfirm = {
                supprimer = false
                s.supprimerCompte { e ->
                    model.banner = Banniere(e ?: L("Compte Plium supprimé."))
                }
            }
        )
    }
}
