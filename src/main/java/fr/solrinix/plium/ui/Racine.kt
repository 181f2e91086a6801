/*
 * Builds the root screen: PliumApp turns the appearance setting into a dark flag, a Palette and a
 * Material colour scheme, then wraps pliumAppContent in the theme. pliumAppContent publishes the
 * palette, title font, images, platform and window size as composition locals. It then stacks the
 * background, the home sheet or the width-dependent mail layout, the overlays, the opening
 * sequence and the banner. The window size is measured by the root Box and written back into
 * shared state, so locals always carry the last measured size. Overlay closing, the drawer and the
 * banner timeout are all driven by mutating AppModel fields, which recomposes this tree.
 */
package fr.solrinix.plium.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.Draft
import fr.solrinix.plium.moteur.L
import kotlinx.coroutines.delay

// Root composable: picks the light or dark colour scheme from the settings and hosts the app content inside the theme.
@Composable
fun PliumApp(model: AppModel) {
    // Read on every composition, so the systeme setting follows a system theme change without any
    // other trigger.
    val systemDark = isSystemInDarkTheme()
    val dark = when (model.reglages.apparence) {
        Apparence.systeme -> systemDark
        Apparence.clair -> false
        Apparence.sombre -> true
    }
    // Keyed on dark, so the Palette is rebuilt only when the effective mode flips, not on each
    // recomposition.
    val p = remember(dark) { Palette(dark) }
    // Unkeyed remember: the title font is fetched from the platform once and kept for the lifetime
    // of this composition.
    val serif = remember { model.plateforme.policeTitres() }
    // Both schemes route every surface container to p.sheet and make surfaceTint transparent, so
    // Material surfaces show the flat sheet colour with no elevation tint; only primary differs
    // (navyTop in dark, navy in light).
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
    val fenetre = remember { mutableStateOf(IntSize(1440, 900)) }
    // fenetre is passed down as state rather than a value so the content can both publish and
    // update it.
    MaterialTheme(colorScheme = scheme) {
        pliumAppContent(p, serif, model, fenetre, dark)
    }
}

/** Contenu racine : thème local, fond, accueil ou disposition, superpositions, ouverture et bannière. */
@Composable
private fun pliumAppContent(p: Palette, serif: FontFamily, model: AppModel, fenetre: MutableState<IntSize>, dark: Boolean) {
    // Le titre de la fenêtre suit le nombre de non lus.
    val nonLus = model.nonLus()
    // The effect restarts only when the count changes, so pastille runs once per distinct value
    // rather than on every recomposition.
    LaunchedEffect(nonLus) { model.plateforme.pastille(nonLus) }
    // Descendants read these through .current (Accueil and Disposition use LocalPalette), so
    // anything below this provider must not be composed outside it.
    CompositionLocalProvider(
        LocalPalette provides p,
        LocalSerif provides serif,
        LocalImages provides model.images,
        LocalPlateforme provides model.plateforme,
        LocalTailleFenetre provides fenetre.value,
    ) {
        // onSizeChanged writes the measured pixel size into fenetre, which recomposes and
        // republishes LocalTailleFenetre; until the first measurement the value stays at the
        // 1440x900 default. Later children in this Box draw above earlier ones.
        Box(modifier = Modifier.fillMaxSize().background(p.flat).onSizeChanged { fenetre.value = it }) {
            // Le fond s'affiche en mode détaillé ou en mode Épuré.
            if (model.reglages.displayMode == DisplayMode.detailed || model.reglages.fondEpure) Fond(model, dark)
            // Only the main content is inset from system bars and cutouts; Fond is drawn without
            // this modifier and so reaches the screen edges.
            val content = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
            // The home sheet appears only with no account and demo off; entering the demonstration
            // or adding an account switches to Disposition.
            if (model.accounts.isEmpty() && !model.demo) Accueil(model, content) else Disposition(model, content)
            Superpositions(model)
            // The callback clears the flag, which removes the opening from the tree.
            if (model.ouverture) Ouverture { model.ouverture = false }
            BanniereVue(model)
        }
    }
}

// Home screen sheet: icon, logo, tagline, add-account button and demonstration link.
@Composable
fun Accueil(model: AppModel, modifier: Modifier) {
    val p = LocalPalette.current
    Box(modifier, contentAlignment = Alignment.Center) {
        // The first 28dp padding is an outer margin, then clip and background draw the rounded
        // card, and the second 28dp pads its content.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .padding(28.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(p.sheet.copy(alpha = 0.92f))
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When the resource is missing the call yields null and the icon is simply skipped,
            // leaving the rest of the sheet intact.
            val icone = model.images.ressource("images/icone-1024.png", 256)
            if (icone != null) {
                Image(icone, null, modifier = Modifier.size(96.dp).clip(RoundedCornerShape(22.dp)))
            }
            Spacer(Modifier.size(14.dp))
            LogoPlium(40f)
            Text(
                L("Le mail, posément"),
                style = Typo.serif(20f, italic = true),
                color = p.secondary,
            )
            Spacer(Modifier.size(22.dp))
            // Setting the page is enough: Superpositions shows AjoutCompte as soon as page is no
            // longer Mail.
            Bouton(label = L("Ajouter un compte"), onClick = { model.page = Page.AjoutCompte })
            Spacer(Modifier.size(10.dp))
            Text(
                L("Essayer avec une boîte de démonstration"),
                style = Typo.sans(14f, FontWeight.SemiBold),
                color = p.blue,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { model.entrerDemonstration() }
                    .padding(10.dp),
            )
            Spacer(Modifier.size(14.dp))
            DeveloppeParSolriNix()
        }
    }
}

/**
 * Hosts the mail layout; the drawer flag lives here in an unkeyed remember, so it survives
 * recompositions and width changes.
 */
@Composable
fun Disposition(model: AppModel, modifier: Modifier) {
    val p = LocalPalette.current
    val vueDetaillee = model.reglages.displayMode == DisplayMode.detailed
    // Le tiroir peut être ouvert d'office via la propriété système plium.tiroir=1.
    val tiroir = remember { mutableStateOf(System.getProperty("plium.tiroir") == "1") }

    // BoxWithConstraints exposes maxWidth, which the next call uses to choose among the three
    // arrangements.
    BoxWithConstraints(modifier) {
        DispositionSelonLargeur(vueDetaillee, model, tiroir, p, this)
    }
}

/**
 * Agencement selon la largeur : 3 colonnes sur écran large, 2 sur moyen, une à la fois
 * (liste ↔ lecture) sur étroit ; le tiroir porte le menu sur les écrans étroits et moyens.
 */
@Composable
private fun DispositionSelonLargeur(detailed: Boolean, model: AppModel, tiroir: MutableState<Boolean>, p: Palette, scope: BoxWithConstraintsScope) {
    // At 1200dp the layout is large and the list takes 384dp (32%, within 340–470); at 800dp it is
    // medium with 336dp (42%, within 300–430); at 1500dp 480 is capped to 470.
    val largeur = scope.maxWidth
    val large = largeur >= 1000.dp
    val moyen = largeur >= 640.dp
    // En « détaillée » chaque colonne est une carte distincte ; en « épurée » elles sont affleurantes.
    val gap = if (detailed) 10.dp else 0.dp
    // Back closes the drawer before it leaves the reader. The wide layout has no drawer, so
    // reaching it closes one left open.
    LaunchedEffect(large) { if (large) tiroir.value = false }
    // Registered before the narrow-branch handler; its enabled flag is the drawer state itself.
    GestionRetour(tiroir.value) { tiroir.value = false }
    if (large || moyen) {
        Row(
            modifier = Modifier.fillMaxSize().padding(gap),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            if (large) {
                // Only the large layout has a fixed 262dp menu column; the medium and narrow
                // layouts reach the menu through the drawer instead.
                MenuPrincipal(model, Modifier.width(262.dp).fillMaxHeight().panneau(model))
                if (!detailed) Separateur(Modifier.width(1.dp).fillMaxHeight())
            }
            ColonneListe(
                model,
                Modifier.width(if (large) (largeur * 0.32f).coerceIn(340.dp, 470.dp) else (largeur * 0.42f).coerceIn(300.dp, 430.dp))
                    .fillMaxHeight().panneau(model, true),
                onOuvrirTiroir = if (large) null else { { tiroir.value = true } },
                onOuvrirMessage = { model.select(it) },
            )
            if (!detailed) Separateur(Modifier.width(1.dp).fillMaxHeight())
            // weight(1f) gives the reader whatever width the menu, list, separators and gaps leave
            // over.
            ColonneLecture(model, Modifier.weight(1f).fillMaxHeight().panneau(model, true))
        }
    } else {
        // Étroit : la lecture glisse par-dessus la liste, qui reste composée dessous.
        val lecture = model.selectedMessageID != null
        // Disabled while the drawer is open, so back then reaches only the drawer handler above.
        GestionRetour(lecture && !tiroir.value) { model.closeReader() }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            ColonneListe(
                model,
                Modifier.fillMaxSize().panneau(model, true),
                onOuvrirTiroir = { tiroir.value = true },
                onOuvrirMessage = { model.select(it) },
            )
            // The offset lambda returns the full width, so the reader enters from the right edge;
            // the drawer below uses the negated width and enters from the left.
            AnimatedVisibility(lecture, enter = slideInHorizontally { it }, exit = slideOutHorizontally { it }) {
                PanneauLecture(model, p)
            }
        }
    }
    // Composed after the layout so the scrim and then the panel draw above it; the scrim comes
    // first so the panel sits on top of it.
    if (!large) {
        AnimatedVisibility(tiroir.value, enter = fadeIn(), exit = fadeOut()) { FondTiroir(tiroir) }
        AnimatedVisibility(tiroir.value, enter = slideInHorizontally { -it }, exit = slideOutHorizontally { -it }) {
            PanneauTiroir(model, p, tiroir)
        }
    }
}

/** Superpositions de premier plan : rédaction, offre, statistiques, jeu. */
@Composable
fun Superpositions(model: AppModel) {
    val brouillon = model.composing
    val page = model.page
    val offre = model.services.offreVisible
    val stats = model.statistiques
    // Dialogue d'accord IA, superposé à tout.
    model.ia.consentAsk?.let {
        DialogueAccordIA(model, it)
    }
    // Any one of these four conditions turns the overlay layer on; the AI consent dialog above is
    // independent of them.
    if (brouillon != null || page != Page.Mail || offre || stats) {
        // The game replaces the overlay entirely and registers no back handler here; its own
        // callback returns to Mail.
        if (page == Page.Jeu) {
            JeuVue(model) { model.page = Page.Mail }
        } else {
    // Back closes one layer at a time in this priority: offer, then draft (saved before it is
    // dropped), then any non-Mail page, then statistics. stats is not a key because only the final
    // branch reaches it.
    val fermer = remember(offre, model, brouillon, page) {
        {
            when {
                offre -> model.services.offreVisible = false
                brouillon != null -> { model.saveDraft(brouillon); model.composing = null }
                page != Page.Mail -> model.page = Page.Mail
                else -> model.statistiques = false
            }
        }
    }
    // Enabled whenever this branch is composed, so back never falls through to the layout while an
    // overlay is showing.
    GestionRetour(true) { fermer() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        SuperpositionsContent(offre, brouillon, page, model, stats)
    }
        }
    }
}

// Banner shown at the bottom of the screen: it hides itself after a delay
// and can offer an optional undo action.

// --------------------------------------------------------------------------------------------- Banner
@Composable
fun BanniereVue(model: AppModel) {
    val p = LocalPalette.current
    // Returns before any effect is set up, so nothing is composed or timed while there is no
    // banner.
    val b = model.banner ?: return
    // Keyed on the banner id, so a new banner restarts the timer: 6 s when it offers undo, 3.5 s
    // otherwise.
    LaunchedEffect(b.id) {
        delay(if (b.annuler != null) 6_000 else 3_500)
        // Only clears the banner if it is still the one this timer started for.
        if (model.banner?.id == b.id) model.banner = null
    }
    Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(bottom = 24.dp), contentAlignment = Alignment.BottomCenter) {
        Row(
            modifier = Modifier.widthIn(max = 520.dp).shadow(12.dp, RoundedCornerShape(50))
                .clip(RoundedCornerShape(50))
                .background(if (p.dark) couleur(0x253247) else couleur(0x13213A))
                .padding(horizontal = 18.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(b.texte, modifier = Modifier.weight(1f), color = Color.White, style = Typo.sans(14f))
            b.annuler?.let { undo ->
                Spacer(Modifier.width(14.dp))
                Text(
                    L("Annuler"),
                    modifier = Modifier.clickable { undo(); model.banner = null },
                    color = p.gold, style = Typo.sans(14f, FontWeight.Bold)
                )
            }
        }
    }
}

/** Colonne de lecture plein écran ; la fermeture passe par le modèle. */
@Composable
private fun AnimatedVisibilityScope.PanneauLecture(model: AppModel, palette: Palette) {
    // The close lambda is remembered per model, so its identity stays stable across
    // recompositions.
    ColonneLecture(
        model,
        Modifier
            .fillMaxSize()
            .background(palette.flat)
            .panneau(model, true),
        remember(model) { { model.closeReader() } },
    )
}

/** Fond assombri derrière le tiroir. Toucher le fond le ferme. */
@Composable
private fun AnimatedVisibilityScope.FondTiroir(tiroir: MutableState<Boolean>) {
    // Any tap on the scrim closes the drawer by clearing the shared flag.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clicSimple(remember { { tiroir.value = false } })
    )
}

/** Panneau latéral contenant le menu principal. */
@Composable
private fun AnimatedVisibilityScope.PanneauTiroir(model: AppModel, palette: Palette, tiroir: MutableState<Boolean>) {
    // The panel is a fixed 330dp regardless of screen width.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(330.dp)
            .background(palette.sheet)
            .clicSimple(remember { {} }),   // intercepte les clics du panneau
    ) {
        // The third argument lets the menu close the drawer by clearing the same flag.
        MenuPrincipal(model, Modifier.fillMaxSize(), remember { { tiroir.value = false } })
    }
}

// Contenu de la superposition, posé dans une boîte à contraintes.
@Composable
fun BoxWithConstraintsScope.SuperpositionsContent(
    offre: Boolean,
    draft: Draft?,
    page: Page,
    model: AppModel,
    stats: Boolean,
) {
    // Uses its own 700dp threshold, independent of the 640dp and 1000dp breakpoints of the mail
    // layout.
    val large = maxWidth >= 700.dp
    // Grand écran : zone modale, la carte est centrée sur un voile translucide. Sur mobile, la
    // superposition remplit tout l'écran.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = if (large) 0.35f else 0f))
            // Le clic sur le voile est absorbé sans effet.
            .clicSimple {},
        contentAlignment = Alignment.Center,
    ) {
        // L'offre affichée par-dessus la boîte de réception tient dans une carte étroite.
        val etroit = offre && draft == null && page == Page.Mail
        // On a 1000dp-wide screen 92% is 920dp, capped to 820dp for most overlays or 540dp for the
        // offer alone.
        val cadre = if (large) {
            val cMax = if (etroit) 540.dp else 820.dp
            Modifier
                .widthIn(max = cMax)
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.9f)
                .shadow(24.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
        } else {
            Modifier.fillMaxSize()
        }

        // Grand écran : la carte remplit la zone disponible (l'encoche ne concerne que mobile).
        val insets = if (large) WindowInsets(0) else WindowInsets.safeDrawing
        Box(
            modifier = cadre.windowInsetsPadding(insets),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the first matching branch is shown: the offer beats settings and add-account,
            // which beat a draft, which beats statistics. The back handler in Superpositions
            // checks the draft before the page.
            when {
                offre -> OffrePro(model) { model.services.offreVisible = false }
                // Closing settings also clears reglagesCompte, so the next opening does not start
                // on that account.
                page == Page.Reglages -> ReglagesVue(model) { model.page = Page.Mail; model.reglagesCompte = null }
                page == Page.AjoutCompte -> AjoutCompte(model) { model.page = Page.Mail }
                // This close clears the draft without calling saveDraft, unlike the back handler
                // in Superpositions.
                draft != null -> Redaction(model, draft) { model.composing = null }
                stats -> StatistiquesVue(model) { model.statistiques = false }
            }
        }
    }
}
