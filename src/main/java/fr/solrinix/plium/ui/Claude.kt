package fr.solrinix.plium.ui

import androidx.compose.runtime.Composable

/** Page « Claude » : réglages du serveur MCP de la plateforme, s'il y en a un. */
@Composable
fun PageClaude(model: AppModel) {
    // Shows nothing when the platform has no MCP server.
    model.plateforme.mcp?.reglages(model)
}
