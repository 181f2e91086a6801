/*
 * Checks the figures `Chiffres` computes over a known set of eight messages, saved to storage
 * before `AppModel.demarrer` loads them. The init block writes one account, four folders with
 * roles and the cached messages, then starts the model, so each test only builds `Chiffres` for a
 * period and reads its counts. Message dates are offsets from the real current time, counted in
 * hours.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.AccountCache
import fr.solrinix.plium.moteur.AuthMethod
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.MailAccount
import fr.solrinix.plium.moteur.MailAddress
import fr.solrinix.plium.moteur.MailCategory
import fr.solrinix.plium.moteur.MailFolderInfo
import fr.solrinix.plium.moteur.MessageMeta
import fr.solrinix.plium.moteur.ProviderKind
import fr.solrinix.plium.moteur.ServerConfig
import fr.solrinix.plium.moteur.Storage
import fr.solrinix.plium.moteur.TransportSecurity
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** Chiffres sur un jeu de messages connu, chargé par AppModel.demarrer depuis le stockage. */
class ChiffresTest {
    private val dossier = Files.createTempDirectory("plium-chiffres").toFile()
    /**
     * `PlateformeEssai` is the platform used by the tests.
     */
    private val model = AppModel(PlateformeEssai())
    /**
     * Milliseconds in one hour, the unit for every date offset below.
     */
    private val h = 3_600_000L
    /**
     * The real clock, so message ages are measured against the same moment the model sees.
     */
    private val maintenant = System.currentTimeMillis()

    /**
     * Builds the message id as "a|folder|uid" in account "a", with the uid in the subject, a size
     * of 100 and the person category.
     */
    private fun meta(uid: Long, dossier: String, de: String, date: Long, id: String = "", reponseA: String = "") =
        MessageMeta("a|$dossier|$uid", "a", dossier, uid, id, reponseA, "Objet $uid", MailAddress(de.substringBefore('@'), de),
            emptyList(), emptyList(), date, "", true, false, false, false, 100, category = MailCategory.person)

    init {
        // Serveur fermé, sans secret : les connexions échouent sans rien relever.
        val serveur = ServerConfig("127.0.0.1", 1, TransportSecurity.none)
        val compte = MailAccount("a", "Travail", ProviderKind.imap, "Moi", "moi@ici.example", "moi@ici.example",
            imap = serveur, smtp = serveur, auth = AuthMethod.password, colorHex = 0x6FA8DCL, serverSavesSent = false)
        Storage.install(File(dossier, "donnees"))
        Storage.saveAccounts(listOf(compte))
        // Roles matter for the counts: INBOX holds received mail, Envoyes holds sent mail, and
        // Spam is kept out of the received counts.
        val dossiers = listOf("INBOX" to FolderRole.inbox, "Envoyes" to FolderRole.sent, "Archive" to FolderRole.archive, "Spam" to FolderRole.junk)
            .map { (chemin, role) -> MailFolderInfo("a", chemin, chemin, role) }
        // Trace: 4 replies 30 minutes after r1 and 5 replies 2 hours after r2, which gives the two
        // delays checked below.
        val r1 = maintenant - 3 * h
        val r2 = maintenant - 50 * h
        Storage.saveCache(AccountCache(dossiers, listOf(
            meta(1, "INBOX", "alice@la.example", r1, "<r1>"),
            meta(2, "INBOX", "alice@la.example", r2, "<r2>"),
            meta(3, "INBOX", "bob@la.example", maintenant - 26 * h),
            meta(4, "Envoyes", "moi@ici.example", r1 + h / 2, "<s1>", "<r1>"),
            meta(5, "Envoyes", "moi@ici.example", r2 + 2 * h, "<s2>", "<r2>"),
            meta(6, "INBOX", "carol@la.example", maintenant - 20 * 24 * h),
            meta(7, "Archive", "dave@la.example", maintenant - 200 * 24 * h),
            meta(8, "Spam", "spam@la.example", maintenant - h),
        )), "a")
        // Started last, after the account and cache exist, so the model loads this data.
        model.demarrer(dossier)
    }

    @AfterTest
    fun fin() { model.arreter(); dossier.deleteRecursively() }

    @Test
    fun parPeriode() {
        val semaine = Chiffres(model, Periode.semaine)
        // The week counts 1, 2 and 3 as received (8 is spam), 4 and 5 as sent, and both of those
        // as replies.
        assertEquals(listOf(3, 2, 2), listOf(semaine.recus, semaine.envoyes, semaine.reponses))
        assertEquals(7, semaine.cases.size)
        // Délais de 30 min et 2 h : la médiane prend celui du haut.
        assertEquals(2 * h, semaine.delai)
        assertEquals(listOf("alice@la.example" to 2, "bob@la.example" to 1), semaine.expediteurs.map { it.second to it.third })
        assertEquals(3, semaine.familles[MailCategory.person])
        // The account's entry holds received, sent and 0.
        assertEquals(listOf(3, 2, 0), semaine.parCompte["a"]!!.toList())

        val mois = Chiffres(model, Periode.mois)
        // The month adds message 6, from 20 days ago.
        assertEquals(4, mois.recus)
        assertEquals(30, mois.cases.size)

        val annee = Chiffres(model, Periode.annee)
        // The year adds 7, from 200 days ago in Archive; the hourly spread sums to the same 5.
        assertEquals(5, annee.recus)
        assertEquals(12, annee.cases.size)
        assertEquals(5, annee.heures.sum())
    }
}
