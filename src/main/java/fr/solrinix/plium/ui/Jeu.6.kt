package fr.solrinix.plium.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp
import fr.solrinix.plium.moteur.L

private fun lirePhase(phase: MutableState<MoteurJeu.Phase>): MoteurJeu.Phase = phase.value
private fun ecrirePhase(phase: MutableState<MoteurJeu.Phase>, valeur: MoteurJeu.Phase) {
  phase.value = valeur
}
private fun lireNouveauRecord(nouveauRecord: MutableState<Boolean>): Boolean = nouveauRecord.value
private fun ecrireNouveauRecord(nouveauRecord: MutableState<Boolean>, valeur: Boolean) {
  nouveauRecord.value = valeur
}
private fun lireImage(image: MutableLongState): Long = image.longValue
private fun ecrireImage(image: MutableLongState, valeur: Long) {
  image.longValue = valeur
}

private fun basculerSon(model: AppModel) {
  model.modifierReglages { it.copy(sonJeu = !it.sonJeu, musique = it.sonJeu) }
}
/** Quitte la partie : on met le moteur en pause avant de rendre la main. */
internal fun quitter(moteur: MoteurJeu, fermer: () -> Unit) {
  moteur.pause()
  fermer()
}

private fun dessinerCrete(
  m: MoteurJeu, w: Double, scope: DrawScope, h: Double, points: List<Pair<Double, Double>>, c: Color,
  vitesse: Double,
) {
  // Kotlin's % keeps the sign of the scroll, so a negative result is shifted by 2w. The offset
  // then stays in [0, 2w), which is one mirrored pair of tiles.
  var decalage = (m.defilement * vitesse * w) % (2 * w)
  if (decalage < 0) decalage += 2 * w
  // Three tiles are enough: tile 0 starts at or left of 0, and tile 2 ends past w for any offset
  // in [0, 2w).
  for (tuile in 0 until 3) {
    val gauche = tuile * w - decalage
    // Odd tiles are mirrored so each tile's edge meets the matching edge of its neighbour.
    val retourne = tuile % 2 == 1
    val destination = points.map { (px, py) ->
      val x = if (retourne) 1024 - px else px
      (gauche + (x / 1024) * w) to h * (0.7 + ((py - 640) / 384) * 0.3)
    }
    scope.drawPath(polygone(destination), c)
  }
}

/** Texte dessiné en coordonnées logiques, mises à l'échelle par `d`. */
private fun dessinerTexte(
  serif: FontFamily, mesure: TextMeasurer, d: Float, scope: DrawScope, t: String, x: Double, y: Double, taille: Float, c: Color,
  italique: Boolean = false, centre: Boolean = false, haut: Boolean = false,
) {
  val style = TextStyle(color = c, fontSize = taille.sp, fontFamily = serif, fontStyle = if (italique) FontStyle.Italic else FontStyle.Normal)
  val r = mesure.measure(t, style)
  // Text is centred vertically on y unless haut is set, and centred horizontally on x only when
  // centre is set.
  scope.drawText(r, topLeft = Offset((x * d).toFloat() - if (centre) r.size.width / 2f else 0f, (y * d).toFloat() - if (haut) 0f else r.size.height / 2f))
}

private fun changerPhase(model: AppModel, phase: MutableState<MoteurJeu.Phase>, nouveauRecord: MutableState<Boolean>, moteur: MoteurJeu, suivante: MoteurJeu.Phase, record: Boolean) {
  ecrirePhase(phase, suivante)
  ecrireNouveauRecord(nouveauRecord, record)
  // The score is saved only when it is a record.
  if (record) model.modifierReglages { it.copy(score = moteur.score) }
}
private fun effetSorte(model: AppModel, sorte: MoteurJeu.Sorte) { if (model.reglages.sonJeu) model.plateforme.effetJeu(when (sorte) { MoteurJeu.Sorte.Mail -> "jeu-mail"; MoteurJeu.Sorte.Or -> "jeu-super-mail"; MoteurJeu.Sorte.Spam -> "jeu-spam" }) }
private fun musiqueEffet(model: AppModel, son: Boolean, scope: DisposableEffectScope): DisposableEffectResult {
  model.plateforme.musiqueJeu(son)
  return scope.onDispose { model.plateforme.musiqueJeu(false) }
}
private fun dessinerCanvas(moteur: MoteurJeu, texte: TextMeasurer, serif: FontFamily, hautSur: Float, image: MutableLongState, canvas: DrawScope) {
// Lecture de l'image courante : le dessin est refait à chaque nouvelle image.
  lireImage(image)
  val d = canvas.density
  // Width and height are divided by density, so the engine works in density-independent units.
  val w = canvas.size.width / d
  val h = canvas.size.height / d
  moteur.taille(w, h)
  dessiner(canvas, moteur, texte, serif, d, hautSur)
}
private fun descriptionPause(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = L("Pause") }
