/*
 * Runs the three AI jobs, reply drafting, reply completion and thread summary, against local
 * provider endpoints started by `Remplacants`, with each provider's URL set through a system
 * property. `modele` builds a fresh storage folder holding Léa's account and two mails, optionally
 * marks it Pro, stores the provider key on the platform and picks the provider in the settings.
 * Each test then calls a job on `model.ia`, answers the consent prompt or grants consent
 * beforehand, and waits with `attendre` for the callback, for the summary or for the banner text.
 * Other tests cover a missing or refused key, a refused consent, and the Plium service no longer
 * counting the account as Pro.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.Remplacants
import fr.solrinix.plium.moteur.Draft
import fr.solrinix.plium.moteur.MailAddress
import fr.solrinix.plium.moteur.Storage
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Les trois travaux d'IA contre le remplaçant stubs/FournisseursIA.java. */
class IATest {
    /**
     * `lancer` gives a pair: the first part is used to read state back, the second is the base
     * address under which each provider's path is set.
     */
    private val cles = Remplacants.lancer("FournisseursIA").let { (c, a) ->
        System.setProperty("plium.ia.anthropic", "$a/anthropic/v1/messages")
        System.setProperty("plium.ia.openai", "$a/openai/v1/chat/completions")
        System.setProperty("plium.ia.mistral", "$a/mistral/v1/chat/completions")
        // The keys that the local endpoints accept, indexed by provider name.
        Remplacants.etat(c, "cles") as Map<*, *>
    }
    private val lea = MailAddress("Léa Martin", "lea@exemple.fr")
    private val paul = MailAddress("Paul Dupré", "paul@client.fr")
    /**
     * A sent mail from Léa to Paul, opening with "Salut Paul,", which the draft test expects to
     * reuse as the greeting.
     */
    private val ancien = mailEssai(1, "Sent", lea, paul, "Chantier", "Salut Paul,\nLe chantier avance bien.")
    private val recu = mailEssai(2, "INBOX", paul, lea, "Réunion de jeudi", "Bonjour Léa, la réunion de jeudi tient-elle toujours ? Merci.")

    /** Un modèle sur un dossier avec un compte et deux mails ; Pro seulement si le test le demande. */
    private fun modele(pro: Boolean, fournisseur: AIProvider, cle: String? = cles[fournisseur.name.replace("claude", "anthropic")] as String?): AppModel {
        val dossier = Files.createTempDirectory("plium-ia").toFile()
        // Only a Pro run writes services.json, with an account marked pro.
        if (pro) File(dossier, "services.json").writeText("""{"compte":{"email":"lea@exemple.fr","pro":true}}""")
        Storage.install(File(dossier, "donnees"))
        // Storage is installed first so this account and its two mails land in the new folder.
        enregistrerCompteLea(listOf(ancien, recu))
        val plateforme = PlateformeEssai()
        // The key is stored under the provider's own secret name.
        cle?.let { plateforme.ecrireSecret(fournisseur.secretKey, it) }
        return AppModel(plateforme).also {
            it.demarrer(dossier)
            // The provider is chosen through the settings once the model has started.
            it.modifierReglages { r -> r.copy(iaFournisseur = fournisseur.id) }
        }
    }

    @Test
    fun `brouillon de reponse avec Claude apres accord`() {
        val model = modele(pro = true, fournisseur = AIProvider.claude)
        var resultat: Draft? = null
        model.ia.draft(recu, "oui, elle tient") { resultat = it }
        // Without prior consent, the draft waits on `consentAsk`; `go()` accepts it and lets the
        // request start.
        model.ia.consentAsk!!.go()
        attendre("brouillon") { resultat != null }
        val corps = resultat!!.body
        // La salutation vient de l'exemple de style, le reste du mail reçu et de la consigne.
        assertTrue(corps.startsWith("Salut Paul,"), corps)
        assertTrue("« Réunion de jeudi »" in corps && "tient-elle toujours ?" in corps && "Oui, elle tient." in corps, corps)
        assertEquals(listOf("paul@client.fr"), resultat!!.to)
        // The finished draft also becomes the one being composed.
        assertEquals(resultat, model.composing)
        assertTrue(model.ia.hasConsent(AIProvider.claude))
    }

    @Test
    fun `reponse commencee finie avec OpenAI`() {
        val model = modele(pro = true, fournisseur = AIProvider.openai)
        // Consent is granted up front, so `reply` runs without a prompt.
        model.ia.grant(AIProvider.openai)
        val d = Draft(accountID = "c1", to = listOf("paul@client.fr"), subject = "Re: Réunion de jeudi",
            body = "Je serai là à 10 h.", repliedMessageID = recu.id)
        var texte: String? = null
        model.ia.reply(d, "") { texte = it }
        attendre("réponse") { texte != null }
        // The result starts with the style greeting, followed by the body already written.
        assertTrue(texte!!.startsWith("Salut Paul,\n\nJe serai là à 10 h."), texte)
    }

    @Test
    fun `resume du fil avec Mistral`() {
        val model = modele(pro = true, fournisseur = AIProvider.mistral)
        model.ia.grant(AIProvider.mistral)
        model.ia.summarize(recu)
        // Summaries are kept in a map keyed by message id.
        attendre("résumé") { model.ia.summaries[recu.id] != null }
        val resume = model.ia.summaries[recu.id]!!
        assertTrue(resume.startsWith("• ") && "Paul Dupré <paul@client.fr>" in resume, resume)
        assertTrue("Attendu de vous : une réponse à « Bonjour Léa, la réunion de jeudi tient-elle toujours ? »" in resume, resume)
    }

    @Test
    fun `IA incluse par le service Plium, refusee quand le compte n'est plus Pro`() {
        val model = modele(pro = false, fournisseur = AIProvider.included)
        // The included provider works through the Plium service, so the account must be connected,
        // made Pro and refreshed before membership is known.
        ServicesEssai.connecter(model, "ia@exemple.fr")
        ServicesEssai.rendrePro("ia@exemple.fr", true)
        model.services.rafraichirCompte()
        attendre("inscription") { model.services.membre != null }
        model.ia.grant(AIProvider.included)
        var resultat: Draft? = null
        model.ia.draft(recu, "oui, elle tient") { resultat = it }
        attendre("brouillon") { resultat != null }
        assertTrue(resultat!!.body.startsWith("Salut Paul,") && "Oui, elle tient." in resultat!!.body, resultat!!.body)

        // Once Pro is withdrawn, the next summary is refused, and the refusal appears in the
        // banner.
        ServicesEssai.rendrePro("ia@exemple.fr", false)
        model.ia.summarize(recu)
        attendre("refus") { model.banner?.texte?.startsWith("Résumé") == true }
        assertEquals("Résumé impossible : abonnement Plium Pro non reconnu par le service de suivi.", model.banner?.texte)
    }

    @Test
    fun `cle absente puis cle refusee`() {
        val model = modele(pro = true, fournisseur = AIProvider.openai, cle = null)
        var fini = false
        // With no key stored, the callback receives null before `draft` returns, which is why
        // `fini` is checked without waiting.
        model.ia.draft(recu, "") { assertNull(it); fini = true }
        assertTrue(fini)
        assertEquals("Collez d'abord votre clé d'API dans Réglages > Plium Pro.", model.banner?.texte)

        // A key the endpoint refuses makes the failure arrive later, so this time the test waits
        // for it.
        model.plateforme.ecrireSecret(AIProvider.openai.secretKey, "sk-proj-fausse")
        model.ia.grant(AIProvider.openai)
        fini = false
        model.ia.draft(recu, "") { assertNull(it); fini = true }
        attendre("refus") { fini }
        assertEquals("Brouillon IA impossible : clé refusée par le fournisseur.", model.banner?.texte)
    }

    @Test
    fun `accord refuse, et sans Pro l'offre`() {
        val model = modele(pro = true, fournisseur = AIProvider.claude)
        var fini = false
        model.ia.draft(recu, "") { assertNull(it); fini = true }
        // Cancelling the consent calls back with null at once, clears the prompt, records no
        // consent and composes nothing.
        model.ia.consentAsk!!.cancel()
        assertTrue(fini)
        assertNull(model.ia.consentAsk)
        assertTrue(!model.ia.hasConsent(AIProvider.claude))
        assertNull(model.composing)

        val gratuit = modele(pro = false, fournisseur = AIProvider.claude)
        // Without Pro, asking for a summary shows the offer and starts no summary.
        gratuit.ia.summarize(recu)
        assertTrue(gratuit.services.offreVisible)
        assertNull(gratuit.ia.summarizing)
    }
}
