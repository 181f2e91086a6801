package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.Signature
import fr.solrinix.plium.moteur.Template
import fr.solrinix.plium.moteur.Traductions
import java.io.File
import java.nio.file.Files
import java.text.DateFormat
import java.util.Date
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReglagesTest {
    /** Plateforme de test : tout sur le fil courant, secrets en mémoire, ressources demandées notées. */
    private class PlateformeTest : PlateformeEssai() {
        val demandees = mutableListOf<String>()
        override fun ressource(chemin: String): ByteArray? { demandees.add(chemin); return null }
    }

    private val dossier: File = Files.createTempDirectory("plium-reglages").toFile()
    private val ouverts = mutableListOf<AppModel>()

    private fun modele(plateforme: PlateformeTest = PlateformeTest()) =
        AppModel(plateforme).also { it.demarrer(dossier); ouverts.add(it) }

    @AfterTest
    fun fin() {
        ouverts.forEach { it.arreter() }
        Traductions.choisir("fr", "fr") { null }
        dossier.deleteRecursively()
    }

    @Test
    fun reglagesEnregistresPuisRelus() {
        val m = modele()
        m.modifierReglages {
            it.copy(apparence = Apparence.sombre, displayMode = DisplayMode.detailed, annulerEnvoi = 10,
                fondClair = "dunes", releveEnFond = false, comptes = mapOf("a" to ReglagesCompte(notify = NotifyLevel.none)))
        }
        val relu = modele().reglages
        assertEquals(m.reglages, relu)
        assertEquals(NotifyLevel.none, relu.comptes["a"]?.notify)
        assertEquals("dunes", modele().fond(dark = false))
    }

    @Test
    fun signatureEtModeleEnregistresPuisAssembles() {
        val m = modele()
        val s = Signature(name = "Pro", text = "Camille\nAtelier Lumen")
        val t = Template(name = "Client", opening = "Bonjour {prenom},", closing = "Bien à vous,", signatureID = s.id)
        m.modifierSignatures(listOf(s))
        m.modifierModeles(listOf(t))
        val relu = modele()
        assertEquals(listOf(s), relu.signatures)
        assertEquals(listOf(t), relu.templates)
        val modele = relu.templates.single()
        assertEquals("Bonjour Léa,\n\nLe devis suit.\n\nBien à vous,", modele.assemble("Le devis suit.", "Léa"))
        assertEquals("Camille\nAtelier Lumen", relu.signatures.single { it.id == modele.signatureID }.plain)
    }

    @Test
    fun changerDeLangue() {
        val p = PlateformeTest()
        val m = modele(p)
        val date = Date(1_700_000_000_000L)
        val avant = DateFormat.getDateInstance(DateFormat.LONG, m.locale()).format(date)
        m.modifierReglages { it.copy(langue = "en") }
        assertEquals("en", Traductions.langue)
        assertTrue("traductions/en.json" in p.demandees)
        val apres = DateFormat.getDateInstance(DateFormat.LONG, m.locale()).format(date)
        assertTrue("novembre" in avant && "November" in apres, "$avant / $apres")
        // La démonstration se remplit dans la langue choisie.
        m.entrerDemonstration()
        assertTrue("demo/demo-en.json" in p.demandees)
    }
}
