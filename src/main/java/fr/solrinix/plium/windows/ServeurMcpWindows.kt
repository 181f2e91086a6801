/*
 * Shows a settings section that links Plium's MCP server to Claude Desktop. Non-Pro users get an
 * offer button that sets offreVisible; Pro users get a connect button whose result from
 * PliumMcp.connecter() is kept in local state and shown below it. Separately, whenever
 * PliumMcp.configuration() returns a JSON object, a hint shows it pretty-printed for manual setup,
 * whatever the Pro status.
 */
package fr.solrinix.plium.windows

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.ui.AppModel
import fr.solrinix.plium.ui.Bouton
import fr.solrinix.plium.ui.Indication
import fr.solrinix.plium.ui.LocalPalette
import fr.solrinix.plium.ui.Section
import fr.solrinix.plium.ui.ServeurMCP
import fr.solrinix.plium.ui.Typo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Connexion du serveur MCP de Plium à Claude Desktop. */
class ServeurMcpWindows : ServeurMCP {
    @Composable
    override fun reglages(model: AppModel) {
        val p = LocalPalette.current
        // Holds the last connection result as message text plus a failure flag. It is null until
        // the button is pressed, so no message shows; remember keeps it across recompositions.
        var etat by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

        Section("Plium pour Claude") {
            Text(L("Plium contient un serveur MCP. Une fois déclaré dans Claude, vous pouvez lui dire « prépare-moi le mail pour ce client » : il retrouve le contact, choisit votre modèle, rédige, et le brouillon s'ouvre ici avec votre signature et la bonne police. Rien n'est envoyé sans vous."), Modifier.padding(vertical = 6.dp), color = p.text, style = Typo.sans(13.5f))
            if (!model.services.isPro) {
                Text(L("Le pilotage par Claude fait partie de Plium Pro."), Modifier.padding(vertical = 4.dp), color = p.goldText, style = Typo.sans(13f, FontWeight.SemiBold))
                Bouton(L("Découvrir Plium Pro"), onClick = { model.services.offreVisible = true })
            } else {
                Bouton(L("Connecter à Claude"), onClick = { etat = PliumMcp.connecter() })
                // A true failure flag switches the message to the palette's danger colour.
                etat?.let { (t, echec) -> Text(t, Modifier.padding(top = 8.dp), color = if (echec) p.danger else p.text, style = Typo.sans(13f)) }
                Text(L("Ensuite, demandez simplement à Claude, par exemple : « Avec Plium, prépare une réponse au dernier mail de Lisa. »"), Modifier.padding(top = 8.dp), color = p.secondary, style = Typo.sans(12.5f))
            }
        }
        // A null configuration hides the whole hint. The object is printed after a "plium" key so
        // the text can be pasted as one entry of mcpServers.
        PliumMcp.configuration()?.let { conf ->
            // Extrait à coller à la main dans la configuration de Claude Desktop.
            Indication(listOf(
                L("Configuration manuelle (avancé) : à ajouter dans %APPDATA%\\Claude\\claude_desktop_config.json, sous « mcpServers », puis relancer Claude.") +
                    "\n\n\"plium\": " + Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), conf),
                L("Quittez complètement Claude avant de modifier ce fichier : Claude le réécrit en quittant et effacerait l'ajout.")
            ))
        }
    }
}
