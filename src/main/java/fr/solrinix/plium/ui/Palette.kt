/*
 * Holds the colours for one appearance, chosen once when the object is built from the dark flag.
 * Most values switch between a dark and a light choice. Only navyGradient is recomputed on each
 * read.
 */
package fr.solrinix.plium.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Couleurs d'une apparence, claire ou sombre. */
class Palette(val dark: Boolean) {
    val text: Color = if (dark) couleur(0xEEF2F8) else couleur(0x13213A)
    val secondary: Color = if (dark) couleur(0xA3B3C9) else couleur(0x4A6485)
    val faint: Color = if (dark) couleur(0x7C8CA3) else couleur(0x8792A3)
    val navy: Color = if (dark) couleur(0x5F82B3) else couleur(0x2B4162)
    val navyTop: Color = if (dark) couleur(0x7193C0) else couleur(0x3F5B80)

    /**
     * Gold, danger and blue are the same in both appearances; goldText is the one that changes.
     */
    val gold: Color = couleur(0xE0AE2B)
    val goldText: Color = if (dark) couleur(0xEBC66B) else couleur(0x8A6417)

    // Filets et surfaces.
    val hairline: Color = if (dark) Color.White.copy(alpha = 0.17f) else couleur(0x13213A, 0.13f)
    val selection: Color = if (dark) Color.White.copy(alpha = 0.09f) else couleur(0x2B4162, 0.075f)
    /**
     * In dark mode these surfaces are white at low alpha, so they lighten whatever lies beneath.
     */
    val chip: Color = if (dark) Color.White.copy(alpha = 0.11f) else Color.White.copy(alpha = 0.62f)
    val card: Color = if (dark) Color.White.copy(alpha = 0.15f) else Color.White.copy(alpha = 0.82f)
    val flat: Color = if (dark) couleur(0x0B121C) else couleur(0xF8F9FB)
    val hollow: Color = if (dark) couleur(0x121A28) else Color.White
    val cleanHollow: Color = if (dark) couleur(0x101A27) else couleur(0xF8F9FB)
    val danger: Color = couleur(0xE03131)
    val blue: Color = couleur(0x2F6FEB)

    val sheet: Color = if (dark) couleur(0x152033) else couleur(0xFBFCFE)
    val field: Color = if (dark) Color.White.copy(alpha = 0.07f) else couleur(0x13213A, 0.045f)
    val panel: Color = if (dark) couleur(0x0E1420, 0.46f) else couleur(0xEEF3FA, 0.54f)
    /**
     * Both modes use the same white here; only the alpha differs, 0.16 in dark mode and 0.62 in
     * light.
     */
    val panelStroke: Color = Color.White.copy(alpha = if (dark) 0.16f else 0.62f)

    /**
     * A getter, so each read builds a new vertical Brush running from navyTop at the top to navy
     * at the bottom.
     */
    val navyGradient: Brush get() = Brush.verticalGradient(listOf(navyTop, navy))
}
