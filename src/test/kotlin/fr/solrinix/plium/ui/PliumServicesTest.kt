/*
 * Tests PliumServices against the ServicesPlium server and reads or changes that server's
 * in-memory state by reflection. ServicesEssai starts the server on first use, points the account,
 * tracking and included-AI URLs at it through system properties, and provides helpers: connecter
 * logs a model in with a code, compteServeur reads a field of a server-side account, and rendrePro
 * flips that account's pro field. The tests cover code login and a purchase that never pays,
 * settings sync between two models sharing one account (conflict merge and no echo), and tracked
 * sends with their open and click events, recipient limit and daily quota.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.Remplacants
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Le remplaçant stubs/ServicesPlium.java, lancé une fois, et ce que les tests font avec lui. */
internal object ServicesEssai {
    /**
     * Runs when ServicesEssai is first accessed, so the three properties are set before any model
     * created afterwards. The first element of the pair is kept as the handle passed to
     * Remplacants.etat; the included-AI URL points at the same tracking endpoint.
     */
    val remplacant = Remplacants.lancer("ServicesPlium").let { (c, a) ->
        System.setProperty("plium.compte", "$a/compte.php")
        System.setProperty("plium.suivi", "$a/suivi.php")
        System.setProperty("plium.ia.inclus", "$a/suivi.php")
        c
    }

    /** Le code que le vrai serveur enverrait par mail : le remplaçant l'affiche, le test le lit dans sa mémoire. */
    private fun codeEnvoye(email: String): String {
        // Looks up this email's entry in the server's codes map and calls its private code()
        // accessor by reflection; !! fails the test if no code was requested.
        val c = (Remplacants.etat(remplacant, "codes") as Map<*, *>)[email]!!
        return c.javaClass.getDeclaredMethod("code").apply { isAccessible = true }.invoke(c) as String
    }

    /** Connexion par code, un mauvais code d'abord. */
    fun connecter(model: AppModel, email: String) {
        // "?" means no answer yet; the wait treats null as success.
        var fait: String? = "?"
        model.services.demanderCode(email) { fait = it }
        attendre("code demandé") { fait == null }
        var refus: String? = null
        model.services.connexion(email, "000000") { refus = it }
        attendre("mauvais code") { refus != null }
        assertEquals("Code incorrect ou expiré.", refus)
        fait = "?"
        // The real code is sent in groups of three separated by spaces, for example "123456"
        // becomes "123 456", so connexion must accept a spaced code.
        model.services.connexion(email, codeEnvoye(email).chunked(3).joinToString(" ")) { fait = it }
        attendre("connexion") { fait == null }
        // La suite de la connexion (réception des réglages) est faite quand un relevé placé après a répondu.
        model.plateforme.principal {}
        var fini = false
        model.services.rafraichirCompte { fini = true }
        attendre("suite de la connexion") { fini }
    }

    /**
     * Reads any private field of the server's account record for this email; the field names are
     * those of the server's class.
     */
    fun compteServeur(email: String, champ: String): Any? {
        val c = (Remplacants.etat(remplacant, "comptes") as Map<*, *>)[email]!!
        return c.javaClass.getDeclaredField(champ).apply { isAccessible = true }.get(c)
    }

    /** Seuls les tests rendent un compte Pro (ou le lui retirent), dans la mémoire du remplaçant. */
    fun rendrePro(email: String, pro: Boolean) {
        val c = (Remplacants.etat(remplacant, "comptes") as Map<*, *>)[email]!!
        // Changes only the server's state; a model sees it after its next account refresh.
        c.javaClass.getDeclaredField("pro").apply { isAccessible = true }.setBoolean(c, pro)
    }
}

/** PliumServices contre le remplaçant stubs/ServicesPlium.java. */
class PliumServicesTest {
    /**
     * One server serves every test, so each test uses its own email address to keep the server
     * accounts apart.
     */
    private val remplacant = ServicesEssai.remplacant
    private fun connecter(model: AppModel, email: String) = ServicesEssai.connecter(model, email)
    private fun compteServeur(email: String, champ: String) = ServicesEssai.compteServeur(email, champ)
    /**
     * The tests expect 1 after the first device's upload, and one more after each accepted upload.
     */
    private fun versionServeur(email: String) = compteServeur(email, "version") as Int

    /**
     * Each model gets its own PlateformeEssai and a new temporary folder, so two models behave as
     * two devices.
     */
    private fun modele(): AppModel = AppModel(PlateformeEssai()).also {
        it.demarrer(Files.createTempDirectory("plium-services").toFile())
    }

    @Test
    fun `connexion par code, compte jamais Pro, achat qui ne paie pas`() {
        val model = modele()
        connecter(model, "lea@exemple.fr")
        assertTrue(model.services.connecte)
        assertEquals("lea@exemple.fr", model.services.compte?.email)
        // Exactly one device is registered, with a label built from the Essai platform.
        assertEquals(listOf("Essai · Essai"), model.services.compte?.appareils)
        assertTrue(!model.services.isPro)
        // Les réglages de ce premier appareil partent au serveur.
        attendre("réglages envoyés") { versionServeur("lea@exemple.fr") == 1 }

        var achat: String? = "?"
        // The callback gets null once the payment page has been opened; PlateformeEssai only
        // records the link.
        model.services.acheter("annuel") { achat = it }
        attendre("page de paiement") { achat == null }
        val page = (model.plateforme as PlateformeEssai).liens.single()
        // The page served by the stub says it takes no payment, so the refresh below must leave
        // the account without Pro.
        assertTrue("ne prend aucun paiement" in URL(page).readText())
        var relu = false
        model.services.rafraichirCompte { relu = true }
        attendre("compte relu") { relu }
        assertTrue(!model.services.isPro && model.services.compte?.pro == false)
    }

    @Test
    fun `un reglage change sur un appareil arrive sur l'autre par la fusion d'un conflit`() {
        val a = modele(); val b = modele()
        connecter(a, "sync@exemple.fr")
        connecter(b, "sync@exemple.fr")
        // The wait reads the server's stored JSON directly to confirm B's upload.
        b.modifierReglages { it.copy(annulerEnvoi = 20) }
        attendre("réglages de B envoyés") { "\"annulerEnvoi\":20" in compteServeur("sync@exemple.fr", "donnees") as String }

        // A change autre chose sur une base dépassée : le serveur répond 409 avec ses réglages, A les prend puis renvoie.
        val version = versionServeur("sync@exemple.fr")
        a.modifierReglages { it.copy(iaStyle = false) }
        attendre("fusion chez A") { a.reglages.annulerEnvoi == 20 }
        // version + 1 shows that A uploaded exactly once more after the merge.
        attendre("renvoi de A après la fusion") { versionServeur("sync@exemple.fr") == version + 1 }
    }

    @Test
    fun `des reglages recus d'un autre appareil ne repartent pas`() {
        val a = modele(); val b = modele()
        connecter(a, "echo@exemple.fr")
        a.modifierReglages { it.copy(annulerEnvoi = 20) }
        attendre("réglages de A envoyés") { "\"annulerEnvoi\":20" in compteServeur("echo@exemple.fr", "donnees") as String }
        val version = versionServeur("echo@exemple.fr")
        connecter(b, "echo@exemple.fr")
        attendre("réglages reçus chez B") { b.reglages.annulerEnvoi == 20 }
        Thread.sleep(5_000)  // au-delà de l'envoi différé de 4 s
        // An unchanged version after the sleep shows that B did not upload again the settings it
        // received.
        assertEquals(version, versionServeur("echo@exemple.fr"))
    }

    @Test
    fun `suivi, inscription, envoi suivi, ouverture et clic releves, limites de preparer`() {
        val model = modele()
        connecter(model, "suivi@exemple.fr")
        // Pro is set on the server; the refresh lets the model see it and enrol in tracking.
        ServicesEssai.rendrePro("suivi@exemple.fr", true)
        model.services.rafraichirCompte()
        attendre("inscription au suivi") { model.services.membre != null && model.services.suiviEnPlace }

        // The &amp; in the href checks that the click redirect gives back a plain & in the target
        // URL.
        val html = "<html><body><p>Voir <a href=\"https://exemple.fr/plan?a=1&amp;b=2\">le plan</a></p></body></html>"
        // With two recipients, preparer returns rewritten HTML and a tracking id.
        val (envoye, id) = model.services.preparer(html, 2)
        assertTrue(id != null && envoye != html)
        // Registers the send, the first of the three expected events.
        model.services.envoye(id, "<m1@exemple.fr>", "c1", "Plan", listOf("paul@client.fr", "zoe@ailleurs.fr"))

        // Le destinataire ouvre le mail puis clique le lien.
        val pixel = Regex("<img src=\"([^\"]+)\"").find(envoye!!)!!.groupValues[1].replace("&amp;", "&")
        assertEquals(200, (URL(pixel).openConnection() as HttpURLConnection).responseCode)
        val lien = Regex("<a href=\"([^\"]+)\"").find(envoye)!!.groupValues[1].replace("&amp;", "&")
        val clic = URL(lien).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be checked.
        clic.instanceFollowRedirects = false
        assertEquals(302, clic.responseCode)
        assertEquals("https://exemple.fr/plan?a=1&b=2", clic.getHeaderField("Location"))

        model.services.relever()
        attendre("événements relevés") { model.services.tracked.single().events.size == 3 }
        assertEquals(listOf("envoi", "ouverture", "clic"), model.services.tracked.single().events.map { it.kind })
        assertEquals(Triple(1, 1, 1), model.services.chiffres(0))

        // Trop de destinataires : le mail part sans suivi.
        val (sansSuivi, aucun) = model.services.preparer(html, model.services.etat.maxRecipients + 1)
        assertEquals(html to null, sansSuivi to aucun)
        assertTrue("destinataires" in model.banner!!.texte)

        // Quota du jour atteint : idem.
        // Chaque envoi attend la réponse du serveur, pour que son compte ne revienne pas en arrière.
        val membre = (Remplacants.etat(remplacant, "membres") as Map<*, *>)[model.services.membre!!.cle]!!
        val compteur = membre.javaClass.getDeclaredField("envoyes").apply { isAccessible = true }
        // Starts at 1 because the tracked send above already counted.
        var envois = 1
        // Sends until the local daily count reaches the quota; each pass waits until the server
        // counter equals envois.
        while (model.services.suivisAujourdhui < model.services.etat.quota) {
            model.services.envoye(model.services.preparer(html, 1).second, "<x@y>", "c1", "x", listOf("a@b.fr"))
            envois++
            attendre("envoi $envois compté") { compteur.getInt(membre) == envois }
        }
        // At the quota, preparer again returns the HTML unchanged with no id, and the banner names
        // the limit.
        val (auQuota, pasDId) = model.services.preparer(html, 1)
        assertEquals(html, auQuota)
        assertNull(pasDId)
        assertTrue("Limite de ${model.services.etat.quota}" in model.banner!!.texte)
    }
}
