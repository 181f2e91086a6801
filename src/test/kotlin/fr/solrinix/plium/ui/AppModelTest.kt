/*
 * Drives an `AppModel` through the same setup as the application, on a `PlateformeWindows` rooted
 * in a fresh temporary folder, with each test body running through `surLeFil`. The tests cover
 * entering and leaving the demonstration data without touching real stored drafts, moving the
 * selection, trashing a message and undoing it, and switching between folders, accounts and smart
 * views. Each model that is started is recorded, so `fin` can stop all of them before deleting the
 * folder.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.Draft
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.Storage
import fr.solrinix.plium.windows.PlateformeWindows
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Le modèle tel que Main le monte : PlateformeWindows sur un dossier vide, travail sur le fil Swing. */
class AppModelTest {
    /**
     * A new temporary folder for each test instance; `fin` removes it.
     */
    private val dossier: File = Files.createTempDirectory("plium-modele").toFile()
    /**
     * Collects every model started, so `fin` stops each one and none is left running.
     */
    private val modeles = mutableListOf<AppModel>()

    /**
     * Starting the model on `dossier` also records it for `fin`.
     */
    private fun demarrer(): AppModel = AppModel(PlateformeWindows(dossier)).also { it.demarrer(dossier); modeles += it }

    @AfterTest
    fun fin() { surLeFil { modeles.forEach { it.arreter() } }; dossier.deleteRecursively() }

    @Test
    fun demarrageVideDemonstrationEtRetour() = surLeFil {
        // Une donnée réelle : un brouillon, qui ne doit pas bouger pendant la démonstration.
        Storage.install(File(dossier, "donnees"))
        // Storage is installed before the model starts, so the model finds this draft at startup.
        Storage.saveDrafts(listOf(Draft(id = "reel", accountID = "x", subject = "Réel")))
        // The raw file text is kept so that `brouillons.json` can later be shown to be unchanged
        // byte for byte.
        val reel = File(dossier, "donnees/brouillons.json").readText()
        val m = demarrer()
        assertTrue(m.accounts.isEmpty())
        assertFalse(m.demo)
        assertTrue(m.visibleMessages().isEmpty())
        assertEquals(listOf("reel"), m.drafts.map { it.id })

        // The demo brings two accounts, shows only their INBOX messages, and shows its own draft
        // in place of the real one.
        m.entrerDemonstration()
        assertTrue(m.demo)
        assertEquals(listOf("demo-pro", "demo-perso"), m.accounts.map { it.id })
        assertTrue(m.visibleMessages().isNotEmpty())
        assertTrue(m.visibleMessages().all { it.folderPath == "INBOX" })
        assertEquals(listOf("Calendrier de la refonte"), m.drafts.map { it.subject })
        // The demo draft never reaches the file on disk.
        assertEquals(reel, File(dossier, "donnees/brouillons.json").readText())

        m.quitterDemonstration()
        assertFalse(m.demo)
        assertTrue(m.accounts.isEmpty())
        assertEquals(listOf("reel"), m.drafts.map { it.id })
        // Leaving the demo must not leave "demonstration":true in the saved settings, or the next
        // start would come back in the demo.
        assertFalse(File(dossier, "reglages.json").readText().contains("\"demonstration\":true"))
    }

    @Test
    fun selectionDeplacementEtCorbeilleAnnulee() = surLeFil {
        val m = demarrer()
        m.entrerDemonstration()
        val liste = m.visibleMessages()
        // The visible list is expected in newest-first date order.
        assertEquals(liste.sortedByDescending { it.date }.map { it.id }, liste.map { it.id })
        // With nothing selected, a step of +1 lands on the first message.
        m.moveSelection(1)
        assertEquals(liste[0].id, m.selectedMessageID)
        // Three steps forward and one back end on index 1.
        m.moveSelection(1); m.moveSelection(1); m.moveSelection(-1)
        assertEquals(liste[1].id, m.selectedMessageID)
        // Ouvrir charge le message et le marque lu.
        assertNotNull(m.opened?.parsed)
        assertTrue(m.message(liste[1].id)!!.seen)
        // A step of −5 stops at the first message instead of going out of range.
        m.moveSelection(-5)
        assertEquals(liste[0].id, m.selectedMessageID)

        // À la corbeille : la sélection passe au suivant ; l'annulation le ramène.
        m.trash(liste[0].id)
        assertEquals(liste[1].id, m.selectedMessageID)
        // The trashed copy must sit in the trash folder of the message's own account.
        val corbeille = m.folder(liste[0].accountID, FolderRole.trash)!!.path
        assertTrue(m.allMessages().any { it.folderPath == corbeille && it.messageID == liste[0].messageID })
        assertFalse(m.visibleMessages().any { it.messageID == liste[0].messageID })
        // The banner's undo action brings the message back into the visible list.
        m.banner!!.annuler!!()
        assertTrue(m.visibleMessages().any { it.messageID == liste[0].messageID })
    }

    @Test
    fun navigationDossiersEtVues() = surLeFil {
        val m = demarrer()
        m.entrerDemonstration()
        m.show(FolderRole.sent)
        val envoyes = m.visibleMessages()
        // The demo holds two sent messages, all in "Envoyes" and all seen as outgoing.
        assertEquals(2, envoyes.size)
        assertTrue(envoyes.all { it.folderPath == "Envoyes" && m.isOutgoing(it) })

        // Picking an account limits the inbox to that account's messages.
        m.selectedAccountID = "demo-perso"
        m.show(FolderRole.inbox)
        assertTrue(m.visibleMessages().isNotEmpty())
        assertTrue(m.visibleMessages().all { it.accountID == "demo-perso" && it.folderPath == "INBOX" })

        val clients = m.folders("demo-pro").first { it.path == "Clients" }
        m.show(clients)
        assertEquals(setOf("Clients"), m.visibleMessages().map { it.folderPath }.toSet())

        // With no account picked, the flagged view covers every account.
        m.selectedAccountID = null
        m.show(FolderRole.flagged)
        assertTrue(m.visibleMessages().isNotEmpty() && m.visibleMessages().all { it.flagged })

        m.show(SmartView.digest)
        assertEquals(SmartView.digest, m.organisation.smartView)
        // While a smart view is active, the visible list is exactly what `smartMessages` returns
        // for it.
        assertEquals(m.organisation.smartMessages(SmartView.digest), m.visibleMessages())
        m.show(FolderRole.inbox)
        // Showing a folder role clears the smart view.
        assertNull(m.organisation.smartView)
    }
}
