/*
 * Builds the AI settings page from the model's current settings and saves every edit at once.
 * Toggles, provider and model go through modifierReglages on a copied settings value. The API key
 * skips settings and uses the platform secret store under the chosen provider's secretKey. The key
 * field's state is keyed on that provider, so switching provider reloads its stored key.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RemoveModerator
import androidx.compose.material.icons.outlined.Window
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS


/**
 * Reads r once per composition; each control's callback writes the change back rather than holding
 * its own copy, except the key field.
 */
@Composable
private fun PageIA(model: AppModel, palette: Palette) {
    val r = model.reglages
    // Keyed on the stored provider id, so the provider is looked up again only when that id
    // changes.
    val choisi = remember(r.iaFournisseur) { r.fournisseurIA }  // AIProvider
    // A missing secret (null) shows as an empty field.
    val cle = remember(choisi.secretKey) { mutableStateOf(model.plateforme.lireSecret(choisi.secretKey) ?: "") }
    PliumPage(L("Intelligence artificielle")) {
        PliumGroupe(null) {
            Interrupteur(
                title = L("Activer l'IA"),
                checked = r.iaActive,
                subtitle = L("Résumé des longs mails et réponses rédigées. Opt-in, en clair."),
                onChange = { v ->
                    model.modifierReglages { it.copy(iaActive = v) }
                }
            )
        }
        PliumGroupe(L("Fournisseur").uppercase()) {
            Selecteur(
                options = AppModel.FOURNISSEURS_IA,
                choisi = choisi,
                onChoix = { v ->
                    model.modifierReglages { it.copy(iaFournisseur = v.id) }
                }
            )
        }
        PliumGroupe(L("Clé API").uppercase()) {
            // Each keystroke is trimmed and saved straight away, so a pasted key with surrounding
            // spaces is stored without them.
            SecureField(
                value = cle.value,
                onValueChange = {
                    cle.value = it.trim()
                    // An empty key removes the stored secret
                    model.plateforme.ecrireSecret(
                        choisi.secretKey,
                        cle.value.ifEmpty { null }
                    )
                },
                placeholder = L("Collez votre clé API"),
                mono = true
            )
            // The note depends on the provider's secure flag.
            Text(
                if (choisi.secure) L(
                    "Stockée de façon sécurisée, jamais affichée. Sur Linux, un trousseau d'accès doit être disponible."
                ) else L(
                    "Stockée en clair dans le dossier de réglages (moins sûr)."
                ),
                style = Typo.sans(12f), color = palette.faint
            )
        }
        PliumGroupe(L("Modèle").uppercase()) {
            // Model names are kept per provider id, and adding a pair replaces that provider's
            // earlier entry. A cleared field stores "" rather than removing the entry, so the
            // field shows empty with the default as placeholder instead of falling back.
            TextField(
                value = r.iaModeles[choisi.id] ?: choisi.defaultModel,
                onValueChange = { v ->
                    model.modifierReglages { rg ->
                        rg.copy(iaModeles = rg.iaModeles + (choisi.id to v.trim()))
                    }
                },
                placeholder = { Text(choisi.defaultModel, color = palette.faint) },
                mono = true
            )
            Text(
                "${L("Par défaut")} : ${choisi.defaultModel}",
                color = palette.faint
            )
        }
        PliumGroupe(L("Confidentialité").uppercase()) {
            Interrupteur(
                title = L("Réponses suggérées par l'IA"),
                checked = r.iaAfficherSuggestions,
                subtitle = L("La section listant les trois suggestions sur l'écran de lecture."),
                onChange = { v ->
                    model.modifierReglages { it.copy(iaAfficherSuggestions = v) }
                }
            )
            Row {
                // A null contentDescription marks the icon as decorative beside the text.
                Icon(Icons.Outlined.RemoveModerator, null, tint = palette.danger)
                Text(
                    L("Le texte de votre mail est envoyé à ce fournisseur uniquement quand vous appuyez sur Résumer ou Réponses suggérées. Rien n'est renvoyé automatiquement."),
                    style = Typo.sans(12f), color = palette.faint
                )
            }
        }
    }
}
