/*
 * Drives the `MoteurJeu` game engine directly, with no timer or drawing: `moteur` sets a 1000×700
 * field, records every phase change and every catch, and starts a game. `attraper` drops an object
 * onto the plane's position and runs a zero-length step so it is caught. The tests check the
 * score, lives and record, what ends a game, and that a paused game ignores steps.
 */
package fr.solrinix.plium.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MoteurJeuTest {
    /**
     * Each phase change with its flag; at the end of a game the flag says whether the record was
     * beaten.
     */
    private val phases = mutableListOf<Pair<MoteurJeu.Phase, Boolean>>()
    private val prises = mutableListOf<MoteurJeu.Sorte>()

    /**
     * The callbacks are set before `demarrer`, so the very first phase change is recorded too.
     */
    private fun moteur(record: Int) = MoteurJeu(record).apply {
        taille(1000f, 700f)
        surPhase = { ph, nouveau -> phases.add(ph to nouveau) }
        surPrise = { prises.add(it) }
        demarrer()
    }

    /** Place une enveloppe sur l'avion ; un pas nul la fait attraper sans rien faire apparaître. */
    private fun MoteurJeu.attraper(sorte: MoteurJeu.Sorte) {
        objets.add(MoteurJeu.Objet(avionX, avionY, sorte, 0.0))
        avancer(0.0)
    }

    @Test
    fun mailsEtSpamJusquALaFinAvecRecord() {
        val m = moteur(record = 200)
        m.attraper(MoteurJeu.Sorte.Mail)
        m.attraper(MoteurJeu.Sorte.Or)
        // A Mail and an Or together give 600; caught objects leave the list.
        assertEquals(600, m.score)
        assertTrue(m.objets.isEmpty())
        m.attraper(MoteurJeu.Sorte.Spam)
        // Each Spam costs one of the three lives, and the third one ends the game.
        assertEquals(2, m.vies)
        assertEquals(MoteurJeu.Phase.EnJeu, m.phase)
        m.attraper(MoteurJeu.Sorte.Spam)
        m.attraper(MoteurJeu.Sorte.Spam)
        assertEquals(MoteurJeu.Phase.Fin, m.phase)
        // 600 beats the record of 200, so the end is marked true and the record becomes 600.
        assertEquals(MoteurJeu.Phase.Fin to true, phases.last())
        assertEquals(600, m.record)
        assertEquals(listOf(MoteurJeu.Sorte.Mail, MoteurJeu.Sorte.Or) + List(3) { MoteurJeu.Sorte.Spam }, prises)
    }

    @Test
    fun unScoreEgalNeBatPasLeRecord() {
        val m = moteur(record = 100)
        m.attraper(MoteurJeu.Sorte.Mail)
        repeat(3) { m.attraper(MoteurJeu.Sorte.Spam) }
        // One Mail scores 100, equal to the record, so the end is marked false and the record
        // stays at 100.
        assertEquals(MoteurJeu.Phase.Fin to false, phases.last())
        assertEquals(100, m.record)
        // Rejouer repart de zéro avec trois vies.
        m.demarrer()
        assertEquals(0, m.score)
        assertEquals(3, m.vies)
    }

    @Test
    fun pauseFigeLaPartie() {
        val m = moteur(record = 0)
        m.pause()
        m.objets.add(MoteurJeu.Objet(m.avionX, m.avionY, MoteurJeu.Sorte.Spam, 0.0))
        // While paused, a step does nothing, even with a Spam sitting on the plane.
        m.avancer(0.05)
        assertEquals(3, m.vies)
        m.reprendre()
        // After `reprendre`, even a zero-length step catches it.
        m.avancer(0.0)
        assertEquals(2, m.vies)
    }
}
