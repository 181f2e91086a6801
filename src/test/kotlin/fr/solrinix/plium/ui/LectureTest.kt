/*
 * Runs the model's fetch and read path against a local GreenMail server that speaks SMTP and IMAP
 * on ports chosen at start. `debut` starts the server, creates the user and starts a model whose
 * platform records each notification text. Mail is delivered by SMTP or straight into the mailbox,
 * then `refreshAll` and `attendre` wait for it to show among the visible messages. The last check
 * opens a separate `AccountSession` to confirm that opening a message set \Seen on the server.
 */
package fr.solrinix.plium.ui

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import fr.solrinix.plium.moteur.AccountSession
import fr.solrinix.plium.moteur.Credential
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.Safety
import fr.solrinix.plium.moteur.Trackers
import java.io.File
import java.nio.file.Files
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

/** Relève et lecture par AppModel contre GreenMail : arrivées (règle, notification), ouverture d'un message. */
class LectureTest {
    /**
     * Dynamic ports, so tests running at the same time do not clash over fixed port numbers.
     */
    private val mail = GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP))
    private val dossier: File = Files.createTempDirectory("plium-lecture").toFile()
    /**
     * Notification texts, in a synchronized list because `notifier` appends to it from whichever
     * thread the model uses.
     */
    private val notifications = Collections.synchronizedList(ArrayList<String>())
    private lateinit var model: AppModel

    /**
     * Lazy, so the account reads the server's settings at first use in a test, after
     * `mail.start()` in `debut`.
     */
    private val compte by lazy { compteEssai(mail).copy(id = "moi") }

    @BeforeTest
    fun debut() {
        mail.start()
        // Address, login and password for the one mailbox.
        mail.setUser("moi@plium.test", "moi", "secret")
        model = AppModel(object : PlateformeEssai() {
            // Only the text is kept, and the notification assertions compare on it.
            override fun notifier(titre: String, texte: String, id: String, compte: String) { notifications += texte }
        })
        model.demarrer(dossier)
    }

    @AfterTest
    fun fin() { model.arreter(); mail.stop(); dossier.deleteRecursively() }

    private fun livrer(sujet: String) = GreenMailUtil.sendTextEmail(
        "moi@plium.test", "alice@exemple.test", sujet, "Bonjour", ServerSetup(mail.smtp.port, "127.0.0.1", "smtp"))

    private fun dansLaBoite(sujet: String) = model.visibleMessages().firstOrNull { it.subject == sujet }

    @Test
    fun `une releve amene deux messages, passe la regle et les annonce`() {
        // Delivered before the account is added, so it belongs to the first fill and must not
        // raise a notification.
        livrer("Ancien")
        model.ajouterCompte(compte, "secret", null)
        attendre("premier remplissage") { dansLaBoite("Ancien") != null }
        // The rule is added after the first fill; it has to flag "Facture de mars" even though
        // that subject is capitalised.
        model.organisation.saveRule(MailRule(field = MailRule.Field.subject, text = "facture", action = MailRule.Action.flag))

        livrer("Facture de mars"); livrer("Des nouvelles")
        model.refreshAll(false)
        attendre("les deux arrivées") { dansLaBoite("Facture de mars") != null && dansLaBoite("Des nouvelles") != null }
        // Le relevé s'applique en un seul bloc « principal » : attendre qu'il finisse (annonces comprises).
        model.plateforme.principal {}

        // Only the two new arrivals are announced; "Ancien" is not.
        assertEquals(setOf("Facture de mars", "Des nouvelles"), notifications.toSet())
        attendre("la règle") { dansLaBoite("Facture de mars")!!.flagged }
        assertTrue(!dansLaBoite("Des nouvelles")!!.flagged)
        // All three messages are still unread.
        assertEquals(3, model.nonLus())
    }

    @Test
    fun `ouvrir un message l'analyse, le marque lu sur le serveur et signale pixel et piece jointe`() {
        model.ajouterCompte(compte, "secret", null)
        // Waits until the inbox is known, so the next delivery is picked up by a refresh and not
        // by the first fill.
        attendre("dossiers") { model.folder("moi", FolderRole.inbox) != null }
        // One message carries a failed DMARC result, an unsubscribe link, a full-size image, a 1×1
        // image and an .exe attachment.
        val brut = """
            From: Lettre <news@liste.test>
            To: moi@plium.test
            Subject: Nouvelles
            Authentication-Results: mx.plium.test; spf=fail smtp.mailfrom=liste.test; dmarc=fail
            List-Unsubscribe: <https://liste.test/desabo>
            MIME-Version: 1.0
            Content-Type: multipart/mixed; boundary="b"

            --b
            Content-Type: text/html; charset=utf-8

            <p>Bonjour</p><img src="https://img.liste.test/photo.png" width="300"><img src="https://list-manage.com/track/open.php?u=1" width="1" height="1">
            --b
            Content-Type: application/octet-stream; name="setup.exe"
            Content-Disposition: attachment; filename="setup.exe"
            Content-Transfer-Encoding: base64

            TVo=
            --b--
        """.trimIndent().replace("\n", "\r\n")
        // Delivered straight into the user's mailbox, without going through SMTP.
        mail.userManager.getUser("moi").deliver(GreenMailUtil.newMimeMessage(brut))
        model.refreshAll(false)
        attendre("le message") { dansLaBoite("Nouvelles") != null }

        val m = dansLaBoite("Nouvelles")!!
        // Selecting the message opens it; parsing happens in the background, hence the wait.
        model.select(m.id)
        attendre("l'ouverture") { model.opened?.parsed != null }
        val lu = model.opened!!.parsed!!
        val espions = Trackers.scan(lu.htmlWithInlineImages!!)
        assertEquals(listOf("Mailchimp"), espions.names)
        // Blocking remote images in the scanned HTML is expected to report 1.
        assertEquals(1, Trackers.blockRemoteImages(espions.html).second)
        assertEquals(listOf(true), lu.downloadableAttachments.map { Safety.isRiskyAttachment(it.filename) })
        assertEquals("dmarc=fail", lu.authFailure)
        assertEquals("https://liste.test/desabo", lu.unsubscribe?.web)

        // A separate session reads the server itself, so the check does not depend on the model's
        // own cache.
        val session = AccountSession(compte) { Credential.Password("secret") }
        val inbox = session.listFolders().first { it.role == FolderRole.inbox }
        // Opening is expected to set \Seen on the server, so the uid leaves the unseen list.
        attendre("\\Seen sur le serveur") { m.uid !in session.survey(inbox).unseen }
        session.disconnect()
    }
}
