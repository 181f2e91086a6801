package fr.solrinix.plium.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L

/* =================== IA : brouillon de réponse + résumé =================== */

@Composable
fun PageIA(model: AppModel) {
    val reglages = model.reglages
    val palette = model.palette
    val ia = model.ia
    val choisi = AIProvider.fromId(reglages.iaFournisseur)
    // Reset to the stored key whenever the provider changes, so one provider's key never shows
    // under another. Local state lets the field update as the user types.
    var cle by remember(choisi) { mutableStateOf(ia.cleDe(choisi)) }
    // Used only as the key of the consent block below.
    var accordMaj by remember { mutableStateOf(0) }
    Section(L("Intelligence artificielle")) {
        ChoixMenu(
            L("Fournisseur"), choisi.label,
            AIProvider.entries.map { it.label to it },
            remember(model) {
                { v ->
                    model.mettreAJour { it.copy(iaFournisseur = v.id) }
                }
            },
        )
        // The key and model fields appear only for providers that need a key.
        if (choisi.needsKey) {
            OutlinedTextField(
                value = cle,
                onValueChange = remember(model, choisi) {
                    { v ->
                        cle = v
                        // Adding the pair replaces only this provider's entry and keeps other
                        // providers' keys. Clearing the field stores an empty string rather than
                        // removing the entry.
                        model.mettreAJour { it.copy(iaCles = it.iaCles + (choisi.id to v)) }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                label = { Text(L("Clé API")) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // With no saved model the field is empty and the placeholder shows the provider's
            // hint, or a generic label if the hint is blank.
            val modele = reglages.iaModeles[choisi.id] ?: ""
            OutlinedTextField(
                value = modele,
                onValueChange = remember(model, choisi) {
                    { v -> model.mettreAJour { it.copy(iaModeles = it.iaModeles + (choisi.id to v)) } }
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                label = { Text(L("Modèle")) },
                placeholder = {
                    Text(
                        choisi.modelHint.ifBlank { L("modèle (optionnel)") },
                        style = Typo.mono(11f), color = palette.textSubtle,
                    )
                },
                singleLine = true,
            )
        }
        Interrupteur(
            L("Reprendre mon style"),
            reglages.iaStyle,
            onChange = remember(model) {
                { v -> model.mettreAJour { it.copy(iaStyle = v) } }
            },
        )
        // Force la relecture du consentement après un retrait.
        key(accordMaj) {
            if (ia.hasConsent(choisi)) {
                Ligne(
                    L("Retirer mon accord"), choisi.company,
                    { Text("›", color = palette.textSubtle) },
                    onClick = remember(ia, choisi) {
                        {
                            ia.withdraw(choisi)
                            // Bumping the counter changes the key after the withdrawal.
                            accordMaj++
                        }
                    },
                )
            }
        }
    }
}

/**
 * Dialogue d'accord IA : « Accepter » lance [AIConsentAsk.go],
 * « Pas maintenant » lance [AIConsentAsk.cancel].
 */
@Composable
private fun DialogueAccordIA(
    ask: AIConsentAsk,
    palette: Palette,
) {
    // Tapping outside the dialog calls cancel, the same as « Pas maintenant ».
    AlertDialog(
        onDismissRequest = ask.cancel,
        title = {
            val titre = if (ask.summary) L("Résumé par IA : votre accord")
                else L("Brouillon IA : votre accord")
            Text(titre, style = Typo.serif(22f), color = palette.text)
        },
        confirmButton = {
            TextButton(onClick = ask.go) { Text(L("Accepter")) }
        },
        dismissButton = {
            TextButton(onClick = ask.cancel) { Text(L("Pas maintenant")) }
        },
    )
}
