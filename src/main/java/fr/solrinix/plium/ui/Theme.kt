/*
 * Supplies composition locals for the palette, serif font and nullable images, plus a helper that
 * turns 0xRRGGBB Long values into Compose colors.
 */
package fr.solrinix.plium.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

val LocalPalette = staticCompositionLocalOf { Palette(false) }
val LocalSerif = staticCompositionLocalOf<FontFamily> { FontFamily.Serif }
/**
 * Unlike the static locals, only readers recompose when this changes; the default is null.
 */
val LocalImages = compositionLocalOf<Images?> { null }

/**
 * Bits above the low 24 are dropped; 0xFF8000 gives r=1, g≈0.5, b=0.
 */
fun couleur(hex: Long, opacite: Float = 1f): Color {
    val r = ((hex shr 16) and 0xFF) / 255f
    val g = ((hex shr 8) and 0xFF) / 255f
    val b = (hex and 0xFF) / 255f
    return Color(r, g, b, opacite)
}
