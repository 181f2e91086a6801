/*
 * Builds the app's root screen: it settles the background, derives the colour palette and serif
 * font from it and the settings, and hands them to every screen below through composition locals.
 * The root box's measured size feeds back into background resolution on the next composition.
 * Until the model is ready, only the background is drawn.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntSize

@Composable
fun PliumApp(model: AppModel) {
    // Taille de la fenêtre, mise à jour à chaque mesure de la boîte racine.
    var fenetre by remember { mutableStateOf(IntSize(1280, 800)) }

    // Keyed on Unit, so references load once each time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadReferences() }

    // Runs on every composition; a null result keeps the previously stored background rather than
    // clearing it.
    resoudreFond(model.reglages, fenetre, model.images, model.dataRef)?.let { r -> model.fond = r }
    // Light or dark is decided from the background's top colour, and everything after adjusts that
    // base palette.
    val fond = model.fond ?: FOND_FALLBACK
    val dark = estSombre(fond.sommet)
    var palette = dark(dark)
    // Le mode Épuré l'achromatise.
    if (model.reglages.fondEpure) palette = palette.desature()
    // L'accent utilisateur, quand il est défini, s'applique à la palette.
    val couleurAccent = model.reglages.accentHex?.let { parseHex(it) }
    if (couleurAccent != null) palette = palette.avecAccent(couleurAccent)
    // Trame de l'ossature : choisie dans les réglages, sinon d'après la luminance
    // de l'accent (ou, sans accent, du fond).
    val claireOssature = model.reglages.ossatureClaire
        ?: (couleurAccent?.estClaire() ?: fond.sommet.estClaire())
    // A light frame uses 8% white, a dark one 10% black.
    val cadre = if (claireOssature) 0.08f else 0.10f
    palette = palette.copy(bloc_marque_bg = if (claireOssature) Color.White.copy(alpha = cadre) else Color.Black.copy(alpha = cadre))
    // Until the serif font is ready, the default family stands in.
    val serif = if (model.serifReady) SERIF_FAMILY else FontFamily.Default

    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalSerif provides serif,
        LocalImages provides model.images,
        LocalPlateforme provides model.plateforme,
        LocalTailleFenetre provides fenetre,
    ) {
        // Before the first measurement, the window size is the initial 1280×800 value.
        Box(
            modifier = Modifier.fillMaxSize().background(palette.flat).onSizeChanged { fenetre = it },
        ) {
            // Le fond s'affiche en mode détaillé ou en mode Épuré.
            if (model.reglages.displayMode == DisplayMode.detailed || model.reglages.fondEpure) Fond(model, dark)
            if (model.ready) {
                val content = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
                // With no accounts, the welcome screen shows unless demo mode is on.
                if (model.accounts.isEmpty() && !model.demo) {
                    Accueil(model, content)
                } else {
                    Disposition(model, content)
                }
                // Box children drawn later sit on top, so overlays, the opening screen and the
                // banner cover the layout in that order.
                Superpositions(model)
                if (model.ouverture) Ouverture({ model.ouverture = false })
                BanniereVue(model)
            }
        }
    }
}
