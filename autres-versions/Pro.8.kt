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

