package fr.solrinix.plium.ui

import androidx.compose.runtime.Composable

/** Affiche les réglages du serveur MCP. */
interface ServeurMCP {
    /**
     * Composable, so it may only be called from another composable function.
     */
    @Composable fun reglages(model: AppModel)
}
