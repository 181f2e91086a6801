/*
 * Exercises four engine pieces with fixed inputs: account discovery through an `AccountFinder`
 * built from a resolver lambda, triage and follow-up selection in `Triage`, conversation grouping
 * in `Threading`, and string lookup and formatting through `Traductions`, `L` and `LS`. Every date
 * is an offset from a fixed `maintenant`, so the age checks never depend on the clock. Discovery
 * runs inside `horsLigne`, so any HTTP lookup fails instead of reaching the network. The
 * translation test switches the global language and always switches it back in `finally`, because
 * the other tests expect untranslated French.
 */
package fr.solrinix.plium.moteur

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Découverte des serveurs, tri des messages, fils de discussion, traductions. */
class SuiviTest {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val jour = 86_400_000L
    /**
     * A fixed "now" at day 100 keeps day 100 minus 15 days positive and makes the age tests
     * repeatable.
     */
    private val maintenant = 100 * jour

    private fun meta(id: String, from: String, subject: String, date: Long, to: String = "moi@ici.fr",
                     inReplyTo: String = "", refs: List<String>? = null, answered: Boolean = false) =
        MessageMeta(id, "a1", "INBOX", 0, "<$id@x.fr>", inReplyTo, subject, MailAddress("", from),
            listOf(MailAddress("", to)), listOf(), date, "", true, false, answered, false, 0, refs)

    /** Pas de réseau : les pistes HTTP passent par un mandataire fermé, le DNS échoue. */
    private fun <T> horsLigne(f: () -> T): T {
        // Both the HTTP and HTTPS proxy settings are redirected, and their previous values are
        // kept so they can be restored.
        val cles = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")
        val avant = cles.associateWith { System.getProperty(it) }
        // `use` closes the socket as soon as its port is read, so nothing listens there and
        // proxied connections are refused at once.
        val port = java.net.ServerSocket(0).use { it.localPort }.toString()
        cles.zip(listOf("127.0.0.1", port, "127.0.0.1", port)).forEach { (k, v) -> System.setProperty(k, v) }
        // A key that had no previous value is cleared rather than set, since `System.setProperty`
        // rejects a null value.
        try { return f() } finally { avant.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) } }
    }

    @Test
    fun accountDiscovery() = horsLigne {
        // This resolver throws on every query, so the routes checked next can only come from the
        // address's domain.
        val panne = AccountFinder { _, _ -> throw java.io.IOException("pas de DNS") }
        assertEquals(Discovery.Route.google, panne.find("lea@gmail.com").route)
        assertEquals(Discovery.Route.microsoft, panne.find("lea@hotmail.co.uk").route)
        // This resolver answers only the MX query for acme.fr, with two records in "priority host"
        // form, listed out of priority order.
        val mx = AccountFinder { nom, type -> if (nom == "acme.fr" && type == "MX") listOf("5 alt.aspmx.l.google.com.", "1 aspmx.l.google.com.") else listOf() }
        assertEquals(Discovery.Route.google, mx.find("lea@acme.fr").route)
        // The mixed-case address is expected to produce lowercase host names, while the username
        // keeps the case as typed.
        val trouve = panne.find("Lea@Inconnu-Plium.invalid")
        assertEquals(Discovery.Route.imap, trouve.route)
        // The guessed settings are imap.<domain> on port 993 with TLS and smtp.<domain> on port
        // 587 with STARTTLS.
        assertEquals(Discovery.Settings(ServerConfig("imap.inconnu-plium.invalid", 993, TransportSecurity.tls),
            ServerConfig("smtp.inconnu-plium.invalid", 587, TransportSecurity.startTLS), "Lea@Inconnu-Plium.invalid",
            Discovery.Source.guess), trouve.settings)
        // An input with no "@" is expected to give no settings at all.
        assertEquals(null, panne.find("pas-une-adresse").settings)
    }

    @Test
    fun triage() {
        assertEquals(MailCategory.receipt, Triage.classify("no-reply@shop.fr", "Votre reçu de paiement", MailHints()))
        assertEquals(MailCategory.notification, Triage.classify("alerts@banque.fr", "Solde", MailHints(listID = true)))
        assertEquals(MailCategory.notification, Triage.classify("paul@x.fr", "Absent", MailHints(autoSubmitted = "auto-replied")))
        // An explicit `autoSubmitted = "no"` is expected to make this a person, even though the
        // sender's name begins with "auto".
        assertEquals(MailCategory.person, Triage.classify("autobus@x.fr", "Salut", MailHints(autoSubmitted = "no")))
        val own = setOf("moi@ici.fr")
        // A person's unanswered message from one day ago awaits a reply; one 15 days old does not,
        // and neither does one already answered.
        assertTrue(Triage.awaitsReply(meta("q", "paul@x.fr", "Question", maintenant - jour), MailCategory.person, own, maintenant))
        assertFalse(Triage.awaitsReply(meta("v", "paul@x.fr", "Vieux", maintenant - 15 * jour), MailCategory.person, own, maintenant))
        assertFalse(Triage.awaitsReply(meta("r", "paul@x.fr", "Q", maintenant - jour, answered = true), MailCategory.person, own, maintenant))
        val envoye = meta("e1", "moi@ici.fr", "Devis", maintenant - 5 * jour, to = "paul@x.fr")
        val repondu = meta("e2", "moi@ici.fr", "Facture", maintenant - 5 * jour, to = "zoe@x.fr")
        val robot = meta("e3", "moi@ici.fr", "Test", maintenant - 5 * jour, to = "noreply@x.fr")
        val reponse = meta("z", "zoe@x.fr", "RE: facture", maintenant - 4 * jour)
        // Only `envoye` remains: `repondu` got an answer from zoe four days ago under an "RE:"
        // subject, `robot` went to a noreply address, and all three sent mails are five days old,
        // past the 3 passed last.
        assertEquals(listOf(envoye), Triage.followUps(listOf(envoye, repondu, robot), listOf(reponse), own, maintenant, 3))
    }

    @Test
    fun threading() {
        val a = meta("a", "paul@x.fr", "Pique-nique", 1)
        val b = meta("b", "moi@ici.fr", "Re: Pique-nique", 2, to = "paul@x.fr", inReplyTo = "<A@x.fr>")
        val c = meta("c", "zoe@x.fr", "Re: pique-nique", 3, refs = listOf("<a@x.fr>", "<b@x.fr>"))
        val sansEntete = meta("d", "paul@x.fr", "TR :  Re[2]: PIQUE-NIQUE", 4)
        val autre = meta("e", "jean@y.fr", "Pique-nique", 5)
        // Same message-ID as `c` under another id and a later date, so it is expected to appear
        // only once in the result.
        val copie = c.copy(id = "c2", date = 6)
        // The input is shuffled, yet the result is date-ordered; `sansEntete` joins through its
        // subject alone, and `autre`, from another sender, stays out.
        assertEquals(listOf(a, b, c, sansEntete), Threading.conversation(b, listOf(autre, sansEntete, copie, c, a), setOf("moi@ici.fr")))
        // The "TR :" and "Re[2]:" prefixes, the double space and the capitals are all removed, and
        // the flag comes back true.
        assertEquals("pique-nique" to true, Threading.normalizedSubject("TR :  Re[2]: PIQUE-NIQUE"))
        // Starting from `autre`, the conversation is only itself, even though `a` has the same
        // subject.
        assertEquals(listOf(autre), Threading.conversation(autre, listOf(a, autre), setOf("moi@ici.fr")))
    }

    @Test
    fun translations() {
        // "%2$@" takes the second argument and the plain "%@" takes the first.
        assertEquals("b a", LS("%2\$@ %@", "a", "b"))
        // Trace: the first "%@" takes a, "%2$@" takes b, the next "%@" takes b, the last "%@"
        // finds no argument and gives "", "%x" is kept as it is, "%d" becomes "", and "%%" becomes
        // "%".
        assertEquals("a, b, b et  : %x  %", LS("%@, %2\$@, %@ et %@ : %x %d %%", "a", "b"))
        // The loader serves only "traductions/en.json" and returns null for every other path.
        Traductions.choisir("en", "fr") { if (it == "traductions/en.json") """{"Suivi activé.":"Tracking on.","Échec : %@":"Failed: %@"}""".toByteArray() else null }
        try {
            assertEquals("en" to "Tracking on.", Traductions.langue to L("Suivi activé."))
            assertEquals("Failed: 404", LS("Échec : %@", "404"))
            // A key that has no entry falls back to the key itself.
            assertEquals("Non traduit", L("Non traduit"))
        } finally { Traductions.choisir("fr", "fr") { null } }
    }
}
