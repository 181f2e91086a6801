package fr.solrinix.plium.windows

import fr.solrinix.plium.moteur.MailAddress
import fr.solrinix.plium.ui.enregistrerCompteLea
import fr.solrinix.plium.ui.mailEssai
import fr.solrinix.plium.moteur.Signature
import fr.solrinix.plium.moteur.Storage
import fr.solrinix.plium.moteur.Template
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PliumMcpTest {
    private val dossier: File = Files.createTempDirectory("plium-mcp").toFile()

    /** Un dossier de données comme celui de la fenêtre : un compte, son cache, un modèle, une signature. */
    private fun remplir(pro: Boolean) {
        // Seul ce test déclare le compte Pro, dans le services.json que l'app écrit.
        File(dossier, "services.json").writeText("""{"compte":{"email":"lea@exemple.fr","pro":$pro}}""")
        Storage.install(File(dossier, "donnees"))
        val lea = MailAddress("Léa Martin", "lea@exemple.fr")
        val paul = MailAddress("Paul Dupré", "paul@client.fr")
        val zoe = MailAddress("Zoé Roux", "zoe@ailleurs.fr")
        enregistrerCompteLea(listOf(
            mailEssai(1, "INBOX", paul, lea, "Devis cuisine", "Pouvez-vous m'envoyer le devis ?", 1_000),
            mailEssai(2, "INBOX", lea, paul, "Re: Devis cuisine", "Voici le devis.", 2_000),
            mailEssai(3, "INBOX", zoe, lea, "Vacances", "On part lundi.", 3_000),
        ), aliases = listOf("contact@exemple.fr"))
        Storage.saveSignatures(listOf(Signature(id = "s1", name = "Pro", text = "Léa Martin\nArchitecte")))
        Storage.saveTemplates(listOf(Template(id = "t1", name = "Client", opening = "Bonjour {prenom},",
            closing = "Bien à vous,", signatureID = "s1", guidance = "vouvoyer")))
    }

    /** Fait tourner la boucle de PliumMcp sur ces lignes, comme Claude Desktop, et rend ses réponses. */
    private fun echanger(vararg lignes: String): List<JsonObject> {
        val entree = System.`in`; val sortie = System.out
        val capture = ByteArrayOutputStream()
        try {
            System.setIn(ByteArrayInputStream(lignes.joinToString("\n").toByteArray()))
            System.setOut(PrintStream(capture, true, "UTF-8"))
            PliumMcp.lancer(dossier)
        } finally { System.setIn(entree); System.setOut(sortie) }
        return capture.toString("UTF-8").lines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }
    }

    private fun appel(id: Int, outil: String, arguments: String = "{}") =
        """{"jsonrpc":"2.0","id":$id,"method":"tools/call","params":{"name":"$outil","arguments":$arguments}}"""

    private fun resultat(r: JsonObject): Pair<String, Boolean> {
        val res = r["result"]!!.jsonObject
        return res["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content to res["isError"]!!.jsonPrimitive.boolean
    }

    @Test
    fun `les outils lisent le dossier de donnees et create_draft fait un brouillon`() {
        remplir(pro = true)
        val r = echanger(
            """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-03-26"}}""",
            """{"jsonrpc":"2.0","method":"notifications/initialized"}""",
            """{"jsonrpc":"2.0","id":2,"method":"tools/list"}""",
            appel(3, "list_accounts"),
            appel(4, "list_templates"),
            appel(5, "search_contacts", """{"query":"dupre"}"""),
            appel(6, "get_recent_messages", """{"email":"PAUL@client.fr","limit":1}"""),
            appel(7, "create_draft", """{"to":["paul@client.fr"],"subject":"Devis","body":"Le devis est joint.","account":"contact@exemple.fr","first_name":"Paul"}"""),
        )
        // La notification n'a pas de réponse : sept réponses pour huit lignes.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7), r.map { it["id"]!!.jsonPrimitive.content.toInt() })
        assertEquals("2025-03-26", r[0]["result"]!!.jsonObject["protocolVersion"]!!.jsonPrimitive.content)
        assertEquals(listOf("list_accounts", "list_templates", "search_contacts", "get_recent_messages", "create_draft"),
            r[1]["result"]!!.jsonObject["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content })

        val (comptes, _) = resultat(r[2])
        assertTrue("\"address\":\"lea@exemple.fr\"" in comptes && "contact@exemple.fr" in comptes, comptes)
        val (modeles, _) = resultat(r[3])
        assertTrue("\"opening\":\"Bonjour {prenom},\"" in modeles && "Architecte" in modeles, modeles)
        val contacts = Json.parseToJsonElement(resultat(r[4]).first).jsonObject["contacts"]!!.jsonArray
        assertEquals(listOf("paul@client.fr"), contacts.map { it.jsonObject["email"]!!.jsonPrimitive.content })
        assertEquals(2, contacts[0].jsonObject["messages"]!!.jsonPrimitive.content.toInt())
        val recents = Json.parseToJsonElement(resultat(r[5]).first).jsonObject["messages"]!!.jsonArray
        assertEquals(listOf("Re: Devis cuisine"), recents.map { it.jsonObject["subject"]!!.jsonPrimitive.content })

        val (cree, erreur) = resultat(r[6])
        assertEquals(false, erreur, cree)
        val brouillon = Storage.loadDrafts().single()
        assertEquals("contact@exemple.fr", brouillon.fromAddress)
        assertEquals("t1", brouillon.templateID)
        assertEquals("s1", brouillon.signatureID)
        assertTrue(brouillon.body.startsWith("Bonjour Paul,") && "Le devis est joint." in brouillon.body, brouillon.body)
        assertEquals(brouillon.id, PliumMcp.signal(dossier).readText())
    }

    @Test
    fun `sans Plium Pro un outil est refuse`() {
        remplir(pro = false)
        val r = echanger("""{"jsonrpc":"2.0","id":"a","method":"tools/list"}""", appel(2, "list_accounts"))
        assertEquals(5, r[0]["result"]!!.jsonObject["tools"]!!.jsonArray.size)
        val (texte, erreur) = resultat(r[1])
        assertTrue(erreur)
        assertTrue("Plium Pro" in texte, texte)
        assertTrue("lea@exemple.fr" !in texte)
    }

    @Test
    fun `create_draft refuse une adresse mal formee et un objet manquant`() {
        remplir(pro = true)
        val r = echanger(
            appel(1, "create_draft", """{"to":"Paul <paul@client.fr>","subject":"x","body":"y"}"""),
            appel(2, "create_draft", """{"to":"paul@client.fr; zoe@ailleurs.fr","subject":" ","body":"y"}"""),
        )
        val (adresse, e1) = resultat(r[0])
        assertTrue(e1 && adresse.startsWith("Adresse invalide : Paul <paul@client.fr>"), adresse)
        val (objet, e2) = resultat(r[1])
        assertTrue(e2 && "objet" in objet, objet)
        assertTrue(Storage.loadDrafts().isEmpty())
        assertTrue(!PliumMcp.signal(dossier).exists())
    }
}
