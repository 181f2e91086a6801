package fr.solrinix.plium.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize

// Root composable: picks the light or dark colour scheme from the settings and hosts the app content inside the theme.
@Composable
fun PliumApp(model: AppModel) {
    // Read even when a fixed appearance is chosen, so a switch back to systeme follows the current
    // system theme at once.
    val systemDark = isSystemInDarkTheme()
    val dark = when (model.reglages.apparence) {
        Apparence.systeme -> systemDark
        Apparence.clair -> false
        Apparence.sombre -> true
    }
    // Keyed on dark, so the Palette is rebuilt only when the mode flips.
    val p = remember(dark) { Palette(dark) }
    // Unkeyed, so the title font is fetched once for this composition.
    val serif = remember { model.plateforme.policeTitres() }
    // Transparent surfaceTint turns off Material 3 tonal elevation, and every surfaceContainer
    // level is set to sheet, so raised components keep the same sheet colour.
    val scheme = if (dark) darkColorScheme(
        primary = p.navyTop,
        secondary = p.gold,
        background = p.flat,
        surface = p.sheet, onSurface = p.text,
        surfaceTint = Color.Transparent,
        surfaceContainer = p.sheet, surfaceContainerHigh = p.sheet,
        surfaceContainerHighest = p.sheet, surfaceContainerLow = p.sheet,
    ) else lightColorScheme(
        primary = p.navy,
        secondary = p.gold,
        background = p.flat,
        surface = p.sheet, onSurface = p.text,
        surfaceTint = Color.Transparent,
        surfaceContainer = p.sheet, surfaceContainerHigh = p.sheet,
        surfaceContainerHighest = p.sheet, surfaceContainerLow = p.sheet,
    )
    // Window size state, starting at 1440x900.
    val fenetreDelegate = remember { mutableStateOf(IntSize(1440, 900)) }
    MaterialTheme(colorScheme = scheme) {
        pliumAppContent(p, serif, model, fenetreDelegate, dark)
    }
}
