/*
 * Shared Compose building blocks for the app's screens: the background photo, the frosted-glass
 * panel effect, buttons, badges, counters and settings rows. imageFond picks the background bitmap
 * through model.images, either a built-in resource or the user's photo, and falls back to a
 * default resource if the photo cannot be read. Fond draws the sharp version across the full
 * window. panneau draws the blurred version through dessinerFond, shifted by the panel's position
 * in the root, so it lines up with the full-window image behind it. This alignment depends on
 * LocalTailleFenetre holding the real window size. Each component reads its colours from
 * LocalPalette.current at composition time.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.MailAccount

import java.util.Base64

/** Taille courante de la fenêtre, pour l'effet verre dépoli. */
val LocalTailleFenetre = staticCompositionLocalOf { IntSize(1440, 900) }

/**
 * Maps the icon name stored on a MailAccount to an outlined icon; BadgeCompte looks names up here,
 * and a name that is missing from the map falls back to the account's initial. linkedMapOf keeps
 * insertion order, so iterating the map always yields the icons in the order listed.
 */
val PictosComptes = linkedMapOf(
    "briefcase" to Icons.Outlined.WorkOutline, "home" to Icons.Outlined.Home,
    "person" to Icons.Outlined.Person, "heart" to Icons.Outlined.FavoriteBorder,
    "star" to Icons.Outlined.StarOutline, "cart" to Icons.Outlined.ShoppingCart,
    "camera" to Icons.Outlined.PhotoCamera, "plane" to Icons.Outlined.Flight,
    "building" to Icons.Outlined.Business, "school" to Icons.Outlined.School,
    "code" to Icons.Outlined.Code, "music" to Icons.Outlined.MusicNote,
    "sport" to Icons.Outlined.SportsSoccer, "game" to Icons.Outlined.SportsEsports,
    "leaf" to Icons.Outlined.Eco, "paw" to Icons.Outlined.Pets,
    "bank" to Icons.Outlined.AccountBalance, "globe" to Icons.Outlined.Public,
    "cloud" to Icons.Outlined.Cloud, "mail" to Icons.Outlined.MailOutline
)

// MARK: - Fond photo (effet verre dépoli)

/** Plateforme courante, ou null si aucune n'est fournie. */
val LocalPlateforme = staticCompositionLocalOf<Plateforme?> { null }

/**
 * Une image de fond (même remplissage que chaque `Image` ci-dessous), mais
 * décalée de [origine], l'origine de ce cadre dans la fenêtre : l'image
 * reste fixe à l'écran quel que soit le cadre où elle est dessinée.
 */
fun DrawScope.dessinerFond(image: ImageBitmap, fenetre: IntSize, origine: Offset) {
    // Taking the larger of the two ratios makes the image cover the whole window and overflow on
    // one axis, like ContentScale.Crop. For example, a 1440x900 window and a 2400x1200 image give
    // ratios 0.6 and 0.75, so the scale is 0.75.
    val echelle = maxOf(fenetre.width / image.width.toFloat(), fenetre.height / image.height.toFloat())
    // Continuing that example, the scaled size is 1800x900. toInt truncates, so the size can come
    // out a pixel short.
    val w = (image.width * echelle).toInt()
    val h = (image.height * echelle).toInt()
    // Centring gives (1440 - 1800) / 2 = -180. Subtracting the frame's origin then moves the image
    // back by the frame's position: a panel at x = 300 draws at -480, which is the same screen
    // point where Fond draws the full image.
    val dx = (fenetre.width - w) / 2 - origine.x.toInt()
    val dy = (fenetre.height - h) / 2 - origine.y.toInt()
    // The whole source bitmap is scaled into the destination rectangle, which is usually larger
    // than the frame. Anything outside the frame is left to the caller's clip, as panneau does
    // with clip(forme).
    drawImage(
        image = image,
        srcOffset = IntOffset.Zero,
        srcSize = IntSize(image.width, image.height),
        dstOffset = IntOffset(dx, dy),
        dstSize = IntSize(w, h),
        filterQuality = FilterQuality.Medium
    )
}

/** Image de fond plein cadre ; rien n'est affiché si elle est indisponible. */
@Composable
fun Fond(model: AppModel, dark: Boolean, flou: Boolean = false, modifier: Modifier = Modifier) {
    // If no bitmap is available, the function returns before emitting anything, so the caller's
    // modifier is never laid out.
    val image = imageFond(model, dark, flou) ?: return
    Image(
        bitmap = image,
        contentDescription = null, contentScale = ContentScale.Crop,
        filterQuality = FilterQuality.Medium, modifier = modifier.fillMaxSize()
    )
}

/**
 * Bitmap du fond choisi : ressource intégrée, ou photo de l'utilisateur avec
 * repli sur un fond par défaut si elle est illisible.
 */
@Composable
fun imageFond(model: AppModel, dark: Boolean, flou: Boolean): ImageBitmap? {
    // The id chosen for the current theme decides the branch: the two photo ids read a user file,
    // and every other id names a bundled resource.
    val id = model.fond(dark)
    model.fondStamp // lu pour recomposer quand la photo change
    val images = model.images
    // Bundled backgrounds resolve to fonds/<id>.jpg, or fonds/<id>-flou.jpg for the blurred
    // variant. The sharp image passes 2400 as the width limit, while the blurred one passes null.
    if (id != Fonds.photoClaire && id != Fonds.photoSombre)
        return images.ressource("fonds/$id${if (flou) "-flou" else ""}.jpg", if (flou) null else 2400)
    // From here on, the id is one of the two photo ids, and the file comes from model.fondPhoto
    // for the same theme.
    val fichier = model.fondPhoto(dark)
    // The key includes fondStamp and flou, so a replaced photo and its blurred variant each get a
    // key of their own. The blurred variant is requested at 480 wide instead of 2400. The byte
    // loader is remembered per file and returns null when the file does not exist. A null result
    // from fichier falls back to the theme's default bundled background, using the same blur
    // suffix.
    return images.fichier(
        "photo:$id:${model.fondStamp}:$flou",
        remember(fichier) { { if (fichier.exists()) fichier.readBytes() else null } },
        largeurMax = if (flou) 480 else 2400
    ) ?: images.ressource("fonds/${if (dark) Fonds.sombreParDefaut else Fonds.clairParDefaut}${if (flou) "-flou" else ""}.jpg")
}

/** Panneau « détaillé » : ombre + coins arrondis + teinte + liseré sur fond de couleur. */
@Composable
fun Modifier.panneau(model: AppModel, voile: Boolean = false): Modifier {
    // Because && binds tighter than ||, the panel effect applies in detailed mode, or when voile
    // is requested and fondEpure is on. Otherwise the receiver is returned untouched.
    val p = LocalPalette.current
    val detailed = model.reglages.displayMode == DisplayMode.detailed
    if (!(detailed || voile && model.reglages.fondEpure)) return this
    val image = imageFond(model, dark = p.dark, flou = true)
    val fenetre = LocalTailleFenetre.current
    // The origin starts at Offset.Zero and is replaced by onGloballyPositioned after layout. The
    // first frame can therefore draw the background unshifted until the real position is known.
    var origine by remember { mutableStateOf(Offset.Zero) }
    // Detailed panels get 22 dp corners; the voile-only case stays square.
    val forme = RoundedCornerShape(if (detailed) 22.dp else 0.dp)
    val base = this.onGloballyPositioned { origine = it.positionInRoot() }
    // The shadow exists only in detailed mode, and its ambient colour is darker in the dark theme
    // (alpha 0.42 versus 0.22).
    val ombre = if (detailed)
        base.shadow(16.dp, forme, ambientColor = Color.Black.copy(alpha = if (p.dark) 0.42f else 0.22f))
    else base
    // The shadow comes before clip so it is drawn outside the shape. The clip then keeps the
    // background and tint inside the rounded corners.
    return ombre
        .clip(forme)
        .drawBehind {
            // Couleur de repli d'abord, puis le fond décalé, et enfin la teinte du panneau.
            drawRect(if (p.dark) couleur(0x0B121C) else couleur(0xDCE6F0))
            // When the blurred bitmap is missing, only the solid fallback colour and the tint are
            // painted.
            image?.let { dessinerFond(it, fenetre, origine) }
            drawRect(
                if (detailed) p.panel
                else if (p.dark) couleur(0x0B121C, 0.36f)
                else couleur(0xEEF3FA, 0.42f)
            )
        }
        .let {
            // The 1 dp stroke is added last, after drawBehind, and only in detailed mode.
            if (detailed)
                it.border(1.dp, p.panelStroke, forme) else it
        }
}

// MARK: - Boutons & petits composants

@Composable
fun BoutonIcone(
    icone: ImageVector, description: String, modifier: Modifier = Modifier,
    teinte: Color? = null, taille: Dp = 18.dp, actif: Boolean = true, onClick: () -> Unit
) {
    val p = LocalPalette.current
    val plateforme = LocalPlateforme.current
    val tailleBouton = if (plateforme?.tactile == true) 40.dp else 32.dp // cible de saisie élargie sur tactile
    Box(
        modifier = modifier.size(tailleBouton).clip(CircleShape)
            .clickable(enabled = actif, onClickLabel = description, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // When actif is false, the icon keeps its tint at 40 % alpha and clicks are disabled on
        // the Box. The description serves as both the content description and the click label.
        Icon(
            icone, contentDescription = description, modifier = Modifier.size(taille),
            tint = (teinte ?: p.secondary).copy(alpha = if (actif) 1f else 0.4f)
        )
    }
}

/**
 * A pill-shaped chip. RoundedCornerShape(50) is a percentage, so the ends are fully round at any
 * height. accent switches to a blue background with white content.
 */
@Composable
fun Pastille(
    texte: String, icone: ImageVector? = null, modifier: Modifier = Modifier,
    accent: Boolean = false, onClick: () -> Unit
) {
    val p = LocalPalette.current
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (accent) p.blue else p.chip)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The icon has no content description of its own, because the text next to it already
        // carries the meaning.
        icone?.let {
            Icon(it, null, modifier = Modifier.size(15.dp), tint = if (accent) Color.White else p.text)
        }
        Text(texte, color = if (accent) Color.White else p.text, maxLines = 1,
            style = Typo.sans(13f, FontWeight.Medium))
    }
}

/**
 * Avatar d'un compte de messagerie : photo ronde si le compte en a une,
 * sinon pictogramme ou initiale sur la couleur du compte.
 */
@Composable
fun BadgeCompte(account: MailAccount, taille: Dp = 34.dp, selectionne: Boolean = false, attenue: Boolean = false) {
    val p = LocalPalette.current
    val couleur = couleur(account.colorHex)
    // The base64 avatar is decoded lazily inside the loader remembered for that string. The key
    // mixes the account id with the string's hashCode, so a new avatar gets a new key. With no
    // LocalImages provided, photo stays null.
    val photo = account.avatar?.let { b64 ->
        LocalImages.current?.fichier("avatar:${account.id}:${b64.hashCode()}",
            remember(b64) { { Base64.getDecoder().decode(b64) } }, largeurMax = 160)
    }
    // Anneau doré autour du badge sélectionné.
    val bague = if (selectionne) Modifier.border(2.dp, p.gold, CircleShape).padding(3.dp) else Modifier
    // When the badge is selected, the ring is drawn at the outer edge and the 3 dp padding insets
    // the disc. A 34 dp badge therefore shows a 28 dp disc inside a gold ring. attenue only fades
    // the background colour, to 55 %.
    Box(
        modifier = Modifier.size(taille).then(bague).clip(CircleShape)
            .background(couleur.copy(alpha = if (attenue) 0.55f else 1f)),
        contentAlignment = Alignment.Center
    ) {
        // The content follows a fixed priority: the photo first, then a known pictogram at half
        // the badge size, then the uppercased initial. For a 34 dp badge, the initial's font size
        // is 0.42 × 34 = 14.28.
        when {
            photo != null -> Image(photo, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            account.iconName != null && PictosComptes[account.iconName] != null -> Icon(
                PictosComptes[account.iconName]!!, null, modifier = Modifier.size(taille * 0.5f), tint = Color.White
            )
            else -> Text(account.initial.uppercase(), color = Color.White,
                style = Typo.sans(taille.value * 0.42f, FontWeight.Bold))
        }
    }
}

@Composable
fun Compteur(n: Int, modifier: Modifier = Modifier) {
    // Zero and negative counts draw nothing at all, not even the gold pill.
    if (n <= 0) return
    val p = LocalPalette.current
    // Counts above 999 are capped in the label: for example, 1500 is shown as "999+".
    Box(
        modifier = modifier.clip(RoundedCornerShape(50)).background(p.gold)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center
    ) { Text(if (n > 999) "999+" else n.toString(), color = couleur(0x13213A), style = Typo.sans(10f, FontWeight.Bold)) }
}

@Composable
fun DeveloppeParSolriNix(modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // With no LocalImages, the logo is null and skipped, but the 6 dp Spacer is still emitted
    // before the text.
    val logo = LocalImages.current?.ressource("images/solrinix.png")
    Row(modifier = modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        logo?.let { Image(it, null, modifier = Modifier.size(16.dp, 12.dp)) }
        Spacer(Modifier.width(6.dp))
        Text(L("Développé par solriNix"), color = p.faint, style = Typo.sans(10.5f))
    }
}

/** Logotype « Plium » en sérif, avec la mention PRO en option. */
@Composable
fun LogoPlium(taille: Float = 26f, pro: Boolean = false, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    Row(modifier = modifier, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Text("Plium", color = p.text, style = Typo.serif(taille, FontWeight.SemiBold))
        // The PRO label scales with the logotype: the default size of 26 gives 0.36 × 26 = 9.36
        // sp.
        if (pro) Text("PRO", color = p.gold, style = Typo.label((taille * 0.36f).sp),
            modifier = Modifier.padding(start = 2.dp, top = 2.dp))
    }
}

/**
 * Limits the text to a single line, ending with an ellipsis when it does not fit.
 */
@Composable
fun TexteCourt(texte: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) =
    Text(texte, color = color, style = style, maxLines = 1,
        overflow = TextOverflow.Ellipsis, modifier = modifier)

/**
 * Clic simple sans retour visuel : aucun effet de survol ou d'appui n'est
 * dessiné.
 */
fun Modifier.clicSimple(onClick: () -> Unit): Modifier = this.clickable(
    interactionSource = MutableInteractionSource(), indication = null, onClick = onClick
)

/**
 * A 1 dp hairline in the palette's hairline colour. Its width comes entirely from the caller's
 * modifier.
 */
@Composable
fun Separateur(modifier: Modifier = Modifier) =
    Box(modifier.height(1.dp).background(LocalPalette.current.hairline))

/** Bouton principal plein, désactivé pendant une opération en cours. */
@Composable
fun Bouton(label: String, occupe: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // While occupe is true, clicks are disabled and the label is dimmed to 60 % alpha, but the
    // gradient background stays the same.
    val p = LocalPalette.current
    Box(
        modifier = modifier.clip(RoundedCornerShape(12.dp))
            .background(p.navyGradient)
            .clickable(enabled = !occupe, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White.copy(alpha = if (occupe) 0.6f else 1f),
            style = Typo.sans(14f, FontWeight.SemiBold))
    }
}

/** Groupe de réglages : un titre en petites capitales (facultatif), puis son contenu. */
@Composable
fun Section(titre: String?, contenu: @Composable ColumnScope.() -> Unit) {
    // The title is omitted when null. The content is laid out in a rounded card column padded by
    // 14 dp horizontally and 8 dp vertically.
    val p = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        titre?.let { Text(it.uppercase(), color = p.faint, style = Typo.label(), modifier = Modifier.padding(bottom = 4.dp)) }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.card)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            content = contenu
        )
    }
}

/** Ligne cliquable : icône facultative, titre et sous-titre. */
@Composable
fun Ligne(title: String, subtitle: String? = null, icon: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    // The whole row, including the optional icon, is one click target. The text column takes all
    // the width the icon leaves.
    val p = LocalPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        icon?.invoke()
        Column(Modifier.weight(1f)) {
            Text(title, color = p.text, style = Typo.sans(14f, FontWeight.Medium))
            subtitle?.let { Text(it, color = p.secondary, style = Typo.sans(12.5f)) }
        }
    }
}

/** Interrupteur avec son libellé, et une explication facultative. */
@Composable
fun Interrupteur(title: String, checked: Boolean, subtitle: String? = null, onChange: (Boolean) -> Unit) {
    // Only the Switch reacts to input, because the row itself is not clickable. onChange receives
    // the switch's new value directly.
    val p = LocalPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = p.text, style = Typo.sans(14f))
            subtitle?.let { Text(it, color = p.secondary, style = Typo.sans(12.5f)) }
        }
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = p.blue))
    }
}

/** Mention PRO dorée. */
@Composable
fun BadgePro(modifier: Modifier = Modifier) {
    // Uses the same dark text colour on gold as Compteur.
    Box(
        modifier = modifier.clip(RoundedCornerShape(5.dp)).background(LocalPalette.current.gold)
            .padding(horizontal = 5.dp, vertical = 1.dp)
    ) { Text("PRO", color = couleur(0x13213A), style = Typo.label()) }
}

/** Choix dans une liste : libellé, valeur courante, et le menu des options au clic. */
@Composable
fun <T> ChoixMenu(titre: String, valeur: String, options: List<Pair<String, T>>, onChoix: (T) -> Unit) {
    val p = LocalPalette.current
    // The open state is local to this call site. Choosing an option closes the menu before onChoix
    // runs.
    var ouvert by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button) { ouvert = true }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(titre, color = p.text, style = Typo.sans(14f), modifier = Modifier.weight(1f))
        // The Box anchors the DropdownMenu to the current value text, so the menu opens beside it
        // rather than at the row's start.
        Box {
            Text(valeur, color = p.blue, style = Typo.sans(14f, FontWeight.Medium))
            DropdownMenu(ouvert, onDismissRequest = { ouvert = false }) {
                // Each pair supplies the shown label and the value passed to onChoix. The current
                // value is not marked in the list.
                options.forEach { (libelle, v) ->
                    DropdownMenuItem(text = { Text(libelle) }, onClick = { ouvert = false; onChoix(v) })
                }
            }
        }
    }
}
