/*
 * Runs a small arcade loop in which a plane at a fixed horizontal position moves vertically,
 * catching scrolling mail objects and avoiding spam. The host sizes the area with taille, starts a
 * round with demarrer, feeds input through touche and viser, and calls avancer every frame.
 * avancer moves the plane, spawns and scrolls objects, detects catches by distance, and updates
 * score and lives in attraper. Phase changes and catches are reported through the surPhase and
 * surPrise callbacks. Vertical positions are fractions of the height h, while object x values are
 * in pixels.
 */
package fr.solrinix.plium.ui

import androidx.compose.ui.graphics.Color
import fr.solrinix.plium.moteur.L
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/** Le moteur du jeu : un avion qui attrape les mails et esquive le spam. */
class MoteurJeu(recordInitial: Int) {
    enum class Phase { Pret, EnJeu, Pause, Fin }
    enum class Sorte { Mail, Or, Spam }

    /**
     * x is in pixels and shrinks each frame; y is a fraction of the height and is multiplied by h
     * only for the distance test.
     */
    class Objet(var x: Double, val y: Double, val sorte: Sorte, val penche: Double)
    class Gain(val x: Double, val y: Double, val texte: String, val couleur: Color, var age: Double)

    class Etoile(
        val x: Double, val y: Double, val rayon: Double,
        val alpha: Double, val periode: Double, val decalage: Double,
    )

    companion object {
        /** Où l'avion peut monter ou descendre (fraction de la hauteur). */
        const val HAUT = 0.15
        const val BAS = 0.80

        /** 150 étoiles parsemées, fixes et reproductibles (graine déterministe). */
        val etoiles: List<Etoile> = run {
            // Fixed-seed linear congruential step; Long overflow wraps modulo 2^64, so the same
            // 150 stars come out on every run.
            var graine = 23L
            fun suivant(): Double {
                graine = graine * 6364136223846793005L + 1442695040888963407L
                // The shift keeps the high bits, and the modulo gives values in [0, 1) in steps of
                // 0.00001.
                return ((graine ushr 33) % 100_000).toDouble() / 100_000.0
            }
            List(150) {
                // Arguments consume suivant() in a fixed order, so reordering them reshuffles
                // every star; y = u^1.5 × 0.78 biases stars upward, e.g. u = 0.5 gives about 0.28.
                Etoile(
                    x = suivant(), y = suivant().pow(1.5) * 0.78,
                    rayon = 0.6 + suivant() * 1.5, alpha = 0.35 + suivant() * 0.6,
                    periode = 2.0 + suivant() * 4, decalage = suivant() * 6.28,
                )
            }
        }
    }

    var phase: Phase = Phase.Pret
        private set
    var score: Int = 0
        private set
    var vies: Int = 3
        private set
    var record: Int = recordInitial
        private set

    var temps: Double = 0.0
        private set
    var defilement: Double = 0.0
        private set
    var l: Double = 1000.0
        private set
    var h: Double = 700.0
        private set

    var avionY: Double = 0.44
        private set
    /**
     * Speed in fractions of the height per second.
     */
    private var vitesse: Double = 0.0
    /**
     * Pointer target as a height fraction; null when a key has taken over.
     */
    private var cible: Double? = null
    /**
     * Held direction: -1, 0 or +1.
     */
    private var touches: Int = 0
    private var tempsTouche: Double = 0.0

    val objets: MutableList<Objet> = mutableListOf()
    val gains: MutableList<Gain> = mutableListOf()
    val etincelles: MutableList<Etincelle> = mutableListOf()
    val filantes: MutableList<Filante> = mutableListOf()
    /**
     * Countdown to the next spawn, consumed at facteurVitesse times real time.
     */
    private var apparition: Double = 0.6
    var blessure: Double = 0.0
        private set
    var tangage: Double = 0.0
        private set
    /**
     * Fractional count of sparks still owed; only whole units are emitted.
     */
    private var detteEtincelles: Double = 0.0
    private var prochaineFilante: Double = 2.5

    // Événements signalés à l'extérieur : changement de phase et objet attrapé.
    var surPhase: ((Phase, Boolean) -> Unit)? = null
    var surPrise: ((Sorte) -> Unit)? = null

    /** Taille de la zone de jeu. */
    fun taille(largeur: Float, hauteur: Float) {
        this.l = largeur.toDouble(); this.h = hauteur.toDouble()
    }

    fun demarrer() {
        // avionY, temps, sparks and shooting stars are kept across rounds; the first object comes
        // after 0.5 units of scaled time.
        score = 0; vies = 3; objets.clear(); gains.clear(); apparition = 0.5; blessure = 0.0
        changer(Phase.EnJeu)
    }

    fun pause() { if (phase == Phase.EnJeu) changer(Phase.Pause) }
    fun reprendre() { if (phase == Phase.Pause) changer(Phase.EnJeu) }

    private fun changer(suivante: Phase, nouveauRecord: Boolean = false) {
        phase = suivante
        surPhase?.invoke(suivante, nouveauRecord)
    }

    /** Touche le haut (-1) ou le bas (+1). */
    fun touche(sens: Int, appuyee: Boolean) {
        // A press overrides the pointer target, and a release clears the direction only if it is
        // still the one held, so releasing up after pressing down keeps down.
        if (appuyee) {
            touches = sens
            tempsTouche = temps
            cible = null
        } else if (touches == sens) {
            touches = 0
        }
    }

    /** Vise une hauteur, ramenée en fraction de la hauteur de la zone. */
    fun viser(y: Float) {
        // Pointer input is ignored while a key direction is active; max(h, 1.0) avoids dividing by
        // zero before sizing.
        if (touches != 0) return
        cible = y / max(h, 1.0)
    }

    /**
     * Grows without bound: score 3000 gives 2.0 and 6000 gives 3.0.
     */
    val facteurVitesse: Double get() = 1.0 + score / 3000.0

    /** Taille de l'avion dans la vue (min(l, h) * 0.17, borné entre 70 et 170). */
    val tailleAvion: Double get() = min(max(min(l, h) * 0.17, 70.0), 170.0)
    val tailleEnveloppe: Double get() = tailleAvion * 0.36
    val avionX: Double get() = l * 0.16

    /** Pas de temps de la boucle. */
    fun avancer(dt: Double) {
        temps += dt
        // Outside play the background keeps scrolling at a slow 0.35 rate.
        defilement += dt * if (phase == Phase.EnJeu) facteurVitesse else 0.35
        for (gain in gains) gain.age += dt
        // Floating gains keep aging during Pause and vanish after 0.9 seconds.
        gains.removeAll { it.age > 0.9 }
        // Hit flash decays from 1 to 0 in about 0.56 seconds.
        blessure = max(0.0, blessure - dt * 1.8)

        if (phase != Phase.Pause) bougerFilantes(dt)

        val avant = avionY
        // The finally block keeps pitch and sparks animating even when the loop returns early at
        // game over.
        try {
            when (phase) {
                // Eases toward 0.44 with a ±0.03 bob; min caps the blend at 1 for large dt.
                Phase.Pret -> avionY += (0.44 + 0.03 * sin(temps * 1.4) - avionY) * min(1.0, dt * 3)
                Phase.EnJeu -> {
                    // A held key lapses 0.7 seconds after its last press.
                    if (touches != 0 && temps - tempsTouche > 0.7) touches = 0
                    val c = cible
                    // Key input gives a constant ±0.95 per second. A target gives 7 × the
                    // distance, capped at 1.6 (a gap of 0.1 gives 0.7). Otherwise speed decays to
                    // 2% per second.
                    vitesse = when {
                        touches != 0 -> touches * 0.95
                        c != null -> ((c - avionY) * 7).coerceIn(-1.6, 1.6)
                        else -> vitesse * 0.02.pow(dt)
                    }
                    avionY = (avionY + vitesse * dt).coerceIn(HAUT, BAS)

                    apparition -= dt * facteurVitesse
                    // The next interval is drawn from 0.45 to 1.05 before speed scaling.
                    if (apparition <= 0) {
                        faireApparaitre()
                        apparition = Random.nextDouble(0.45, 1.05)
                    }
                    val py = avionY * h
                    // Equals 0.522 × tailleAvion; with h = 700 the plane is 119 px, so the catch
                    // radius is about 62 px.
                    val portee = tailleAvion * 0.36 + tailleEnveloppe * 0.45
                    val gardes = mutableListOf<Objet>()
                    for (o in objets) {
                        // Objects cross 24% of the width per second times the speed factor, and
                        // gold moves 20% faster.
                        o.x -= dt * l * 0.24 * facteurVitesse * (if (o.sorte == Sorte.Or) 1.2 else 1.0)
                        val oy = o.y * h
                        // Caught objects are left out of gardes; misses are kept until they pass
                        // two envelope widths off the left edge.
                        if (hypot(o.x - avionX, oy - py) < portee) {
                            attraper(o, o.x, oy)
                            if (phase != Phase.EnJeu) return
                        } else if (o.x > -tailleEnveloppe * 2) gardes.add(o)
                    }
                    // The list is rebuilt after the loop so it isn't modified while being
                    // iterated.
                    objets.clear(); objets.addAll(gardes)
                }
                else -> Unit
            }
        } finally {
            animerAvion(avant, dt)
        }
    }

    private fun bougerFilantes(dt: Double) {
        for (filante in filantes) filante.age += dt
        filantes.removeAll { it.age >= it.vie }
        prochaineFilante -= dt
        if (prochaineFilante <= 0) {
            filantes.add(
                Filante(
                    x = Random.nextDouble(0.35, 1.05), y = Random.nextDouble(0.02, 0.30), age = 0.0,
                    vie = Random.nextDouble(0.75, 1.1), longueur = Random.nextDouble(0.10, 0.16),
                )
            )
            // A new shooting star appears every 4 to 9 seconds.
            prochaineFilante = Random.nextDouble(4.0, 9.0)
        }
    }

    private fun animerAvion(avant: Double, dt: Double) {
        // dt <= 0 would divide by zero below; pitch is frozen while paused.
        if (dt <= 0 || phase == Phase.Pause) return
        val montee = (avionY - avant) / dt
        // Vertical rate × 32 is clamped to ±30 degrees, so a key-driven 0.95 per second saturates
        // at 30.
        val voulu = (montee * 32).coerceIn(-30.0, 30.0)
        tangage += (voulu - tangage) * min(1.0, dt * 7)

        for (etincelle in etincelles) {
            etincelle.x += etincelle.vx * dt; etincelle.y += etincelle.vy * dt
            etincelle.age += dt
        }
        etincelles.removeAll { it.age >= it.vie }
        // Sparks are emitted at 95 per second in play and 60 otherwise.
        detteEtincelles += dt * if (phase == Phase.EnJeu) 95.0 else 60.0

        // Tail and nose are given in the plane drawing's own coordinates and mapped to screen by
        // point.
        val queue = point(468.0, 572.0)
        val nez = point(840.0, 230.0)
        val norme = max(hypot(nez.first - queue.first, nez.second - queue.second), 1.0)
        // Unit vector from nose to tail; norme is at least 1 so it never divides by zero.
        val arriere = (queue.first - nez.first) / norme to (queue.second - nez.second) / norme
        while (detteEtincelles >= 1.0) {
            detteEtincelles -= 1.0
            val v = tailleAvion * Random.nextDouble(1.6, 2.6)
            val ecart = Random.nextDouble(-0.35, 0.35)
            // ecart spreads sparks sideways along the perpendicular, and the subtracted term makes
            // them drift left with the scrolling world.
            val vx = (arriere.first - arriere.second * ecart) * v -
                l * 0.06 * if (phase == Phase.EnJeu) facteurVitesse else 0.3
            val vy = (arriere.second + arriere.first * ecart) * v
            etincelles.add(
                Etincelle(
                    queue.first + Random.nextDouble(-2.0, 2.0),
                    queue.second + Random.nextDouble(-2.0, 2.0),
                    vx, vy, 0.0, Random.nextDouble(0.35, 0.75), tailleAvion * Random.nextDouble(0.018, 0.036),
                )
            )
        }
    }

    private fun point(x: Double, y: Double): Pair<Double, Double> {
        // Scales the drawing around its anchor (545, 495) by tailleAvion / 600, rotates by
        // angleAvion, then places it at the plane with the float offset.
        val s = tailleAvion / 600.0
        val a = angleAvion * Math.PI / 180.0
        val dx = (x - 545) * s; val dy = (y - 495) * s
        return Pair(
            avionX + dx * cos(a) - dy * sin(a),
            avionY * h + flottement + dx * sin(a) + dy * cos(a),
        )
    }

    val angleAvion: Double get() = 18 + tangage + sin(temps * 2.3) * 1.8
    val flottement: Double get() = sin(temps * 3.1) * tailleAvion * 0.02

    private fun faireApparaitre() {
        // Spam chance rises from 0.20 and caps at 0.35 from score 3000; at score 1000 this gives
        // 25% spam, 8% gold and 67% mail.
        val spam = 0.20 + min(0.15, score / 20000.0)
        val tirage = Random.nextDouble()
        val sorte = when {
            tirage < spam -> Sorte.Spam
            tirage < spam + 0.08 -> Sorte.Or
            else -> Sorte.Mail
        }
        objets.add(Objet(
            x = l + tailleEnveloppe,
            y = Random.nextDouble(HAUT, BAS),
            sorte = sorte,
            penche = Random.nextDouble(-12.0, 12.0),
        ))
    }

    private fun attraper(o: Objet, x: Double, y: Double) {
        surPrise?.invoke(o.sorte)
        when (o.sorte) {
            Sorte.Mail -> { score += 100; gains.add(Gain(x, y, "+100", couleur(0xF4F0E6), 0.0)) }
            Sorte.Or -> { score += 500; gains.add(Gain(x, y, "+500", couleur(0xEBC66B), 0.0)) }
            Sorte.Spam -> {
                vies -= 1; blessure = 1.0
                gains.add(Gain(x, y, L("spam"), couleur(0xE8786E), 0.0))
                if (vies <= 0) {
                    // nouveau must be computed before record absorbs the score.
                    val nouveau = score > record
                    record = max(record, score)
                    changer(Phase.Fin, nouveau)
                }
            }
        }
    }

    class Etincelle(
        var x: Double, var y: Double, val vx: Double, val vy: Double,
        var age: Double, val vie: Double, val taille: Double,
    )

    class Filante(val x: Double, val y: Double, var age: Double, val vie: Double, val longueur: Double)
}
