/*
 * Drives the organisation features through AppModel on the Swing thread: marks and their views,
 * smart-view rules, snoozes, search keys, archiving with undo, and rules applied to incoming mail.
 * Most tests use demo(), which starts a model on a temporary folder with PlateformeWindows and
 * enters demonstration mode; the rule test instead runs a model against a GreenMail IMAP and SMTP
 * server. Every model created is added to modeles, so fin can stop them all on the Swing thread
 * before GreenMail is stopped and the folder is deleted.
 */
package fr.solrinix.plium.ui

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.MailCategory
import fr.solrinix.plium.windows.PlateformeWindows
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Marques, vues, reports, règles, recherche et déplacements, par le modèle tel que Main le monte. */
class OrganisationTest {
    /**
     * One temporary directory per test instance, used both for the platform and as the model's
     * data directory; fin deletes it.
     */
    private val dossier: File = Files.createTempDirectory("plium-organisation").toFile()
    private val modeles = mutableListOf<AppModel>()
    /**
     * Only the rule test sets this, so fin stops a server only when one was started.
     */
    private var mail: GreenMail? = null

    /** Attend [condition], lue sur le fil Swing. */
    private fun attendre(quoi: String, condition: () -> Boolean) = fr.solrinix.plium.ui.attendre(quoi) { surLeFil(condition) }

    /**
     * Callers wrap this in surLeFil. The model is registered in modeles before entering
     * demonstration mode, so fin stops it even if that step throws.
     */
    private fun demo(): AppModel = AppModel(PlateformeWindows(dossier)).also {
        it.demarrer(dossier); modeles += it; it.entrerDemonstration()
    }

    @AfterTest
    fun fin() { surLeFil { modeles.forEach { it.arreter() } }; mail?.stop(); dossier.deleteRecursively() }

    @Test
    fun marqueEtSaVue() = surLeFil {
        val m = demo()
        val msg = m.visibleMessages().first()
        m.organisation.setMark(msg, MailMark.todo)
        m.show(SmartView.todo)
        assertEquals(listOf(msg.id), m.visibleMessages().map { it.id })
        m.organisation.setMark(msg, MailMark.done)
        assertTrue(m.visibleMessages().isEmpty())
        m.show(SmartView.done)
        assertEquals(listOf(msg.id), m.visibleMessages().map { it.id })
    }

    @Test
    fun vuesIntelligentesSelonLeursRegles() = surLeFil {
        val m = demo()
        val o = m.organisation
        val maintenant = System.currentTimeMillis()
        // toReply must contain only incoming messages of the person category that are not yet
        // answered.
        val aRepondre = o.smartMessages(SmartView.toReply)
        assertTrue(aRepondre.isNotEmpty())
        assertTrue(aRepondre.all { m.category(it) == MailCategory.person && !it.answered && !m.isOutgoing(it) })
        // « Ne plus afficher dans À traiter » l'en retire.
        o.dismissFromTriage(aRepondre.first().id)
        assertFalse(o.smartMessages(SmartView.toReply).any { it.id == aRepondre.first().id })
        // Le récapitulatif : les dernières 24 heures, sans le courrier des personnes.
        assertTrue(o.smartMessages(SmartView.digest).all { it.date >= maintenant - 86_400_000 && m.category(it) != MailCategory.person })
        // À relancer : des envois vieux d'au moins followUpDays jours ; en attente les prend dès l'envoi.
        val relances = o.smartMessages(SmartView.followUp)
        // 3 * 86_400_000L is three days in milliseconds, the age threshold this test expects for
        // follow-up of sent mail.
        assertTrue(relances.isNotEmpty() && relances.all { m.isOutgoing(it) && it.date <= maintenant - 3 * 86_400_000L })
        // Every follow-up message must also appear in waiting.
        assertTrue(o.smartMessages(SmartView.waiting).map { it.id }.containsAll(relances.map { it.id }))
        // followUpAge is non-null for each follow-up message.
        assertEquals(relances.size, relances.count { o.followUpAge(it) != null })
    }

    @Test
    fun reportPartPuisRevientAEcheanceEtDatePasseeSansEffet() {
        // The setup runs on the Swing thread, but the test body does not, so it can sleep between
        // the blocks without blocking the event thread.
        val (m, msg) = surLeFil { demo().let { it to it.visibleMessages().last() } }
        surLeFil {
            // Due 300 ms from now, so the message is hidden at once and falls due before the 400
            // ms sleep ends.
            m.organisation.snooze(msg.id, System.currentTimeMillis() + 300)
            assertFalse(m.visibleMessages().any { it.id == msg.id })
            m.show(SmartView.snoozed)
            assertEquals(listOf(msg.id), m.visibleMessages().map { it.id })
            m.show(FolderRole.inbox)
            // Une date passée ne cache rien : le message reste dans la liste.
            val autre = m.visibleMessages().first()
            m.organisation.snooze(autre.id, System.currentTimeMillis() - 60_000)
            assertTrue(m.visibleMessages().any { it.id == autre.id })
        }
        // 400 ms is longer than the 300 ms snooze, so the message is due by the next block.
        Thread.sleep(400)
        surLeFil {
            // Due snoozes are handled by this explicit call: the banner names the subject, the
            // message leads the inbox, and snoozedUntil is cleared.
            m.reportsRevenus()
            assertTrue(m.banner!!.texte.contains(msg.subject))
            // Revenu, il passe en tête de la boîte de réception.
            assertEquals(msg.id, m.visibleMessages().first().id)
            assertNull(m.organisation.snoozedUntil(msg))
        }
    }

    @Test
    fun clesDeRechercheSurLIndex() = surLeFil {
        val m = demo()
        val tous = m.allMessages()
        val expediteur = tous.first { !m.isOutgoing(it) }.from
        val nom = expediteur.name.split(" ").last()
        // Only the last word of the sender's display name is searched; results must match it in
        // the name, or case-insensitively in the email address.
        m.searchText = "de:$nom"
        assertTrue(m.visibleMessages().isNotEmpty())
        assertTrue(m.visibleMessages().all { it.from.name.contains(nom) || it.from.email.contains(nom, true) })
        // from: works like de:, and is:unread keeps only unseen messages.
        m.searchText = "from:$nom is:unread"
        assertTrue(m.visibleMessages().all { !it.seen })
        // A date before 2000 is expected to match nothing in the demo data.
        m.searchText = "avant:2000"
        assertTrue(m.visibleMessages().isEmpty())
        val aujourdhui = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // The expected set uses the same yyyy-MM-dd formatter in the default time zone, so both
        // sides agree on where the day starts and ends.
        m.searchText = "le:$aujourdhui"
        assertEquals(tous.filter { SimpleDateFormat("yyyy-MM-dd").format(Date(it.date)) == aujourdhui }.map { it.id }.toSet(),
            m.visibleMessages().map { it.id }.toSet())
        // Le champ choisi restreint les mots : le nom de l'expéditeur n'est pas dans l'objet.
        m.searchText = nom
        val partout = m.visibleMessages()
        // Limiting the field to subject must give fewer results than searching every field for the
        // same name.
        m.organisation.filters = SearchFilters(field = SearchField.subject)
        assertTrue(m.visibleMessages().size < partout.size)
        // Une clé inconnue est un mot cherché tel quel.
        assertEquals(listOf("thread:abc"), IndexRecherche.Requete.lire("thread:abc").mots)
        m.searchText = "thread:abc"
        assertTrue(m.visibleMessages().isEmpty())
        // Recherche enregistrée : nommée d'après son texte, rouverte avec ses précisions.
        m.searchText = nom
        // With an empty name, the search is named after its text, which is how it is found by nom
        // below; the subject field is saved with it.
        m.organisation.saveSearch("")
        m.show(FolderRole.inbox)
        // The view and filters are reset before reopening, so openSearch must restore both the
        // field and the text.
        m.organisation.filters = SearchFilters()
        m.organisation.openSearch(m.organisation.data.searches.single { it.name == nom })
        assertEquals(SearchField.subject, m.organisation.filters.field)
        assertEquals(nom, m.searchText)
    }

    @Test
    fun archiveAnnuleEtSuiviParLIndex() = surLeFil {
        val m = demo()
        // The archive folder is looked up for the same account as the chosen message.
        val msg = m.visibleMessages().first { it.accountID == "demo-pro" }
        m.archive(msg.id)
        val archives = m.folder(msg.accountID, FolderRole.archive)!!.path
        assertFalse(m.visibleMessages().any { it.messageID == msg.messageID })
        // The quoted objet: key finds the message even after the move, and the message must then
        // carry the archive folder's path.
        m.searchText = "\"objet:${msg.subject}\""
        assertEquals(listOf(archives), m.visibleMessages().filter { it.messageID == msg.messageID }.map { it.folderPath })
        m.searchText = ""
        // Clearing the search first brings back the inbox list; the banner's undo then returns the
        // message to it.
        m.banner!!.annuler!!()
        assertTrue(m.visibleMessages().any { it.messageID == msg.messageID })
    }

    @Test
    fun regleAppliqueeALArriveeEtRegleVideSansEffet() {
        // The server is kept in mail so that fin stops it; dynamic ports let it start on free
        // ports.
        val gm = GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP)).also { mail = it; it.start() }
        val moi = gm.setUser("moi@plium.test", "moi", "secret")
        // This message arrives before the account is added, so the first fetch shows exactly one
        // message.
        GreenMailUtil.sendTextEmail("moi@plium.test", "toi@plium.test", "Bonjour", "premier", gm.smtp.serverSetup)
        // The Factures mailbox must exist on the server before the move rule targets it.
        val factures = gm.managers.imapHostManager.createMailbox(moi, "Factures")
        val compte = compteEssai(gm)
        // No demonstration mode here, so the GreenMail account is the only account.
        val m = surLeFil { AppModel(PlateformeWindows(dossier)).also { it.demarrer(dossier); modeles += it } }
        surLeFil { m.ajouterCompte(compte, "secret", null) }
        attendre("premier relevé") { m.visibleMessages().size == 1 }
        surLeFil {
            // Une règle sans texte ne prend rien ; la suivante s'applique.
            m.organisation.saveRule(MailRule(field = MailRule.Field.subject, text = " ", action = MailRule.Action.trash))
            m.organisation.saveRule(MailRule(field = MailRule.Field.subject, text = "facture", action = MailRule.Action.move,
                accountID = m.accounts.single().id, folderPath = "Factures"))
        }
        GreenMailUtil.sendTextEmail("moi@plium.test", "toi@plium.test", "Facture de mars", "à régler", gm.smtp.serverSetup)
        GreenMailUtil.sendTextEmail("moi@plium.test", "toi@plium.test", "Autre chose", "rien", gm.smtp.serverSetup)
        // Fetches the two new messages; the rule moves the invoice as it arrives.
        surLeFil { m.refreshAll(false) }
        attendre("arrivée") { m.visibleMessages().any { it.subject == "Autre chose" } }
        val boite = gm.managers.imapHostManager.getInbox(moi)
        attendre("rangée sur le serveur") { factures.messages.any { it.mimeMessage.subject == "Facture de mars" } }
        surLeFil {
            // The later arrival comes first, and the invoice is absent because it was moved.
            assertEquals(listOf("Autre chose", "Bonjour"), m.visibleMessages().map { it.subject })
            // Le bandeau de la règle annule le déplacement.
            m.banner!!.annuler!!()
        }
        // Undo moves the message back into the inbox on the server first; the model's list
        // follows.
        attendre("revenue dans la boîte") { boite.messages.any { it.mimeMessage.subject == "Facture de mars" } }
        attendre("revenue dans la liste") { m.visibleMessages().any { it.subject == "Facture de mars" } }
        // After undo, Factures is empty again.
        assertTrue(factures.messages.isEmpty())

        // Reporter est Pro : sans abonnement, l'offre s'affiche et rien n'est gardé.
        surLeFil {
            val msg = m.visibleMessages().first()
            // One hour ahead, so if a snooze were stored it would hide the message.
            m.organisation.snooze(msg.id, System.currentTimeMillis() + 3_600_000)
            assertTrue(m.services.offreVisible)
            assertTrue(m.organisation.data.snoozes.isEmpty())
            assertTrue(m.visibleMessages().any { it.id == msg.id })
        }
    }
}
