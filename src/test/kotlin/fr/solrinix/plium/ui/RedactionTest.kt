/*
 * Covers account addition and composing through verifierEtAjouter, connecterOAuth, refusEnvoi,
 * rangerPieceJointe and AppModel, against a GreenMail SMTP and IMAP server with two users. Every
 * model is built by demarrer on one shared temporary folder, so a later demarrer reads back what
 * an earlier model saved. fin stops all models on the Swing thread, then the server, then deletes
 * the folder. Outgoing mail is checked on the server side through recu, which polls GreenMail's
 * received messages for a subject.
 */
package fr.solrinix.plium.ui

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import fr.solrinix.plium.moteur.AuthMethod
import fr.solrinix.plium.moteur.Storage
import fr.solrinix.plium.moteur.Draft
import fr.solrinix.plium.moteur.ProviderKind
import fr.solrinix.plium.moteur.ServerConfig
import fr.solrinix.plium.moteur.TransportSecurity
import fr.solrinix.plium.windows.PlateformeWindows
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Ajout de compte et rédaction par le chemin des écrans (AjoutCompte, Redaction) et d'AppModel, contre GreenMail. */
class RedactionTest {
    /**
     * Dynamic ports let the server start on free ports.
     */
    private val mail = GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP))
    private val dossier: File = Files.createTempDirectory("plium-redaction").toFile()
    private val modeles = mutableListOf<AppModel>()

    @BeforeTest
    fun debut() {
        mail.start()
        // moi is the account the tests add, toi sends and receives the other side; both use the
        // password secret.
        mail.setUser("moi@plium.test", "moi", "secret")
        mail.setUser("toi@plium.test", "toi", "secret")
    }

    @AfterTest
    fun fin() {
        surLeFil { modeles.forEach { it.arreter() } }
        mail.stop()
        dossier.deleteRecursively()
    }

    /** Attend [condition], lue sur le fil Swing. */
    private fun attendre(quoi: String, condition: () -> Boolean) = fr.solrinix.plium.ui.attendre(quoi) { surLeFil(condition) }

    /**
     * Each call starts a new model on the same folder and registers it for fin; annulerEnvoi is
     * applied through modifierReglages right after start.
     */
    private fun demarrer(annulerEnvoi: Int = 0): AppModel = surLeFil {
        AppModel(PlateformeWindows(dossier)).also {
            it.demarrer(dossier); modeles += it
            it.modifierReglages { r -> r.copy(annulerEnvoi = annulerEnvoi) }
        }
    }

    /** Ce que fait le bouton « Ajouter le compte » ; rend le message d'erreur, null si le compte est ajouté. */
    private fun ajouter(m: AppModel, motDePasse: String): String? {
        // The callback comes later, so the latch lets the test thread wait up to 15 s while the
        // call itself runs on the Swing thread.
        val fini = CountDownLatch(1)
        var erreur: String? = null
        surLeFil { verifierEtAjouter(m, compteEssai(mail), motDePasse, null) { erreur = it; fini.countDown() } }
        assertTrue(fini.await(15, TimeUnit.SECONDS))
        return erreur
    }

    /**
     * Polls every 100 ms for up to 15 s and returns the first received message with this subject.
     */
    private fun recu(sujet: String): MimeMessage {
        val fin = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < fin) {
            mail.receivedMessages.firstOrNull { it.subject == sujet }?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("message non reçu : $sujet")
    }

    @Test
    fun ajoutDeCompteRefuseLeMauvaisMotDePassePuisAccepteLeBon() {
        val m = demarrer()
        // GreenMail rejects the password faux, so an error is returned and no account is kept.
        val erreur = ajouter(m, "faux")
        assertNotNull(erreur)
        assertTrue(erreur.startsWith("Identification refusée"), erreur)
        assertTrue(surLeFil { m.accounts.isEmpty() })

        assertNull(ajouter(m, "secret"))
        val a = surLeFil { m.accounts.single() }
        assertEquals("moi@plium.test", a.address)
        // The password is kept as a platform secret under the key cleSecret builds from the
        // account id.
        assertEquals("secret", m.plateforme.lireSecret(AppModel.cleSecret(a.id)))
        // Le compte enregistré revient au démarrage suivant.
        assertEquals(listOf(a.id), demarrer().accounts.map { it.id })
    }

    @Test
    fun compteOAuthConnecteParLeRemplacantEtEnregistreAvecSesJetons() {
        remplacantOAuth()
        // GreenMail sans contrôle des identifiants : il accepte le jeton XOAUTH2 du remplaçant.
        val libre = GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
        libre.start()
        try {
            val navigateur = NavigateurEssai()
            val m = AppModel(navigateur).also { it.demarrer(dossier); modeles += it }
            // Reuses the password account and switches it to OAuth, on the ports of the server
            // that skips authentication.
            val c = compteEssai(mail).copy(
                kind = ProviderKind.outlook, auth = AuthMethod.oauth, oauth = OAuth.microsoft, username = "lea@outlook.com",
                address = "lea@outlook.com", imap = ServerConfig("127.0.0.1", libre.imap.port, TransportSecurity.none),
                smtp = ServerConfig("127.0.0.1", libre.smtp.port, TransportSecurity.none),
            )
            val fini = CountDownLatch(1)
            // "rien" tells apart a callback that never ran from success, which is null.
            var erreur: String? = "rien"
            connecterOAuth(m, c) { erreur = it; fini.countDown() }
            assertTrue(fini.await(20, TimeUnit.SECONDS))
            assertNull(erreur)
            val a = m.accounts.single()
            // The tokens are stored as JSON under the same secret key a password would use, and
            // decoded with Storage.json.
            val jetons = Storage.json.decodeFromString(OAuthTokens.serializer(), navigateur.lireSecret(AppModel.cleSecret(a.id))!!)
            assertTrue(jetons.refreshToken.isNotEmpty())
            // Le modèle se connecte ensuite avec ces jetons : les dossiers du compte arrivent.
            val fin = System.currentTimeMillis() + 15_000
            // Polls up to 15 s for the account's folders, which only arrive after a login with the
            // stored tokens.
            while (m.folders(a.id).isEmpty() && System.currentTimeMillis() < fin) Thread.sleep(100)
            assertTrue(m.folders(a.id).isNotEmpty())
        } finally {
            libre.stop()
        }
    }

    @Test
    fun envoiRefuseSansDestinataireOuAvecUneAdresseMalFormee() {
        // refusEnvoi works on the draft alone; no model is involved.
        val d = Draft(accountID = "x", subject = "s")
        assertEquals("Il manque le destinataire (« to »).", refusEnvoi(d))
        // adresses splits on ";" here and on "," below; the error names the malformed address as
        // written.
        assertEquals("Adresse invalide : toi@plium", refusEnvoi(d.copy(to = adresses("toi@plium.test; toi@plium"))))
        // A space inside an address is refused, in cc as well as in to.
        assertEquals("Adresse invalide : x y@z.fr", refusEnvoi(d.copy(to = listOf("toi@plium.test"), cc = listOf("x y@z.fr"))))
        assertNull(refusEnvoi(d.copy(to = adresses("toi@plium.test, lui@plium.test"))))
    }

    @Test
    fun envoiAvecPieceJointeRecueIntacte() {
        val m = demarrer()
        assertNull(ajouter(m, "secret"))
        // 70 000 generated bytes, byte i being i*31 mod 251, compared byte for byte after the
        // round trip.
        val octets = ByteArray(70_000) { (it * 31 % 251).toByte() }
        surLeFil {
            val d = m.newDraft("toi@plium.test")!!.copy(subject = "Avec pièce", body = "Voici.", html = "<p>Voici <b>le</b> fichier.</p>")
            // rangerPieceJointe stores the file for the draft and returns the entry that goes into
            // attachments.
            val complet = d.copy(attachments = listOf(rangerPieceJointe(d, FichierChoisi("données.bin", "application/octet-stream", octets))))
            assertNull(refusEnvoi(complet))
            m.envoyer(complet)
        }
        // The attachment is the only part with a file name; part 0 holds the text alternatives.
        val parties = recu("Avec pièce").content as MimeMultipart
        val piece = (0 until parties.count).map { parties.getBodyPart(it) }.single { it.fileName != null }
        // The accented file name comes back encoded and is decoded with MimeUtility.
        assertEquals("données.bin", jakarta.mail.internet.MimeUtility.decodeText(piece.fileName))
        assertContentEquals(octets, piece.inputStream.readBytes())
        // Le HTML de l'éditeur riche part tel quel.
        val alternative = parties.getBodyPart(0).content as MimeMultipart
        val html = (0 until alternative.count).map { alternative.getBodyPart(it) }.single { it.isMimeType("text/html") }
        assertTrue((html.content as String).contains("Voici <b>le</b> fichier."))
        // Once sent, the draft is removed.
        attendre("brouillon retiré") { m.drafts.isEmpty() }
    }

    @Test
    fun reponseDansLeMemeFil() {
        val m = demarrer()
        assertNull(ajouter(m, "secret"))
        GreenMailUtil.sendTextEmail("moi@plium.test", "toi@plium.test", "Question", "Tu viens ?",
            ServerSetup(mail.smtp.port, "127.0.0.1", "smtp"))
        surLeFil { m.refreshAll(false) }
        attendre("question relevée") { m.allMessages().any { it.subject == "Question" } }
        val original = surLeFil { m.allMessages().first { it.subject == "Question" } }
        surLeFil {
            // A reply addresses the original sender.
            val d = m.newDraft(original, ReplyMode.Reply)!!
            assertEquals(listOf("toi@plium.test"), d.to)
            m.envoyer(d.copy(body = "Oui."))
        }
        val reponse = recu("Re: Question")
        // In-Reply-To equals the original Message-ID and References contains it, which keeps the
        // reply in the same thread.
        assertEquals(original.messageID, reponse.getHeader("In-Reply-To").single())
        assertTrue(reponse.getHeader("References").single().contains(original.messageID))
    }

    @Test
    fun annulerPendantLeDelai() {
        // With a delay of 2, the send waits in pendingSends, so the banner can still undo it.
        val m = demarrer(annulerEnvoi = 2)
        assertNull(ajouter(m, "secret"))
        val d = surLeFil { m.newDraft("toi@plium.test")!!.copy(subject = "Annulé") }
        surLeFil {
            m.envoyer(d)
            assertTrue(d.id in m.pendingSends)
            // Undo puts the unchanged draft back into the composer.
            m.banner!!.annuler!!()
            assertEquals(d, m.composing)
        }
        // Sleeps past the delay, then checks that nothing titled Annulé reached the server.
        Thread.sleep(3_000)
        assertTrue(mail.receivedMessages.none { it.subject == "Annulé" })
    }

    @Test
    fun brouillonProgrammeEnvoyeParCheckScheduled() {
        val m = demarrer()
        assertNull(ajouter(m, "secret"))
        surLeFil {
            val d = m.newDraft("toi@plium.test")!!.copy(subject = "Programmé")
            // Scheduled one minute ahead, the draft is left alone; saved again 1 s in the past,
            // the next checkScheduled sends it.
            m.saveDraft(d.copy(scheduledAt = System.currentTimeMillis() + 60_000))
            m.checkScheduled()
            m.saveDraft(d.copy(scheduledAt = System.currentTimeMillis() - 1_000))
            m.checkScheduled()
        }
        recu("Programmé")
        attendre("brouillon retiré") { m.drafts.isEmpty() }
    }

    @Test
    fun brouillonEnregistreEtRelu() {
        val m = demarrer()
        val d = surLeFil {
            val d = Draft(accountID = "x", to = listOf("toi@plium.test"), subject = "Gardé", body = "Texte", html = "<p><i>Texte</i></p>")
            val complet = d.copy(attachments = listOf(rangerPieceJointe(d, FichierChoisi("a.txt", "text/plain", "abc".toByteArray()))))
            // Saved without adding any account; the attachment path is kept in the draft.
            m.saveDraft(complet)
            complet
        }
        // A new model on the same folder reads back an equal draft, and the attachment file is
        // still readable at its stored path.
        val relu = demarrer().drafts.single()
        assertEquals(d, relu)
        assertEquals("abc", File(relu.attachments.single()).readText())
    }
}
