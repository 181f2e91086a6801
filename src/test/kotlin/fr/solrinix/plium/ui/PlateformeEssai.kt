package fr.solrinix.plium.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import com.icegreen.greenmail.util.GreenMail
import fr.solrinix.plium.Remplacants
import fr.solrinix.plium.moteur.AccountCache
import fr.solrinix.plium.moteur.AuthMethod
import fr.solrinix.plium.moteur.MailAccount
import fr.solrinix.plium.moteur.MailAddress
import fr.solrinix.plium.moteur.MessageMeta
import fr.solrinix.plium.moteur.ProviderKind
import fr.solrinix.plium.moteur.ServerConfig
import fr.solrinix.plium.moteur.Storage
import fr.solrinix.plium.moteur.TransportSecurity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.test.fail

/** Plateforme des tests : secrets en mémoire, travail « principal » fait sur place, liens ouverts notés. */
open class PlateformeEssai : Plateforme {
    val secrets = ConcurrentHashMap<String, String>()
    val liens = java.util.Collections.synchronizedList(ArrayList<String>())
    override val nom = "Essai"
    override val tactile = false
    override val version = "test"
    override fun principal(bloc: () -> Unit) = synchronized(this) { bloc() }
    override fun lireSecret(cle: String): String? = secrets[cle]
    override fun ecrireSecret(cle: String, valeur: String?) { if (valeur == null) secrets.remove(cle) else secrets[cle] = valeur }
    override fun ressource(chemin: String): ByteArray? = null
    override fun image(octets: ByteArray, largeurMax: Int?): ImageBitmap? = null
    override fun policeTitres(): FontFamily = FontFamily.Default
    override fun ouvrirLien(url: String) { liens += url }
    override fun ouvrirPieceJointe(nom: String, type: String, octets: ByteArray) {}
    override fun enregistrer(nom: String, type: String, octets: ByteArray) {}
    override fun choisirFichiers(rappel: (List<FichierChoisi>) -> Unit) {}
    override fun choisirImage(rappel: (ByteArray) -> Unit) {}
    override fun notifier(titre: String, texte: String, id: String, compte: String) {}
    override fun retirerNotifications() {}
    override fun pastille(nombre: Int) {}
    override fun langueSysteme() = "fr"
    override fun copier(texte: String) {}
}

/** Le navigateur des essais OAuth : note la page d'autorisation et suit sa redirection vers l'adresse locale de Plium. */
open class NavigateurEssai : PlateformeEssai() {
    override fun ouvrirLien(url: String) {
        super.ouvrirLien(url)
        thread {
            val c = URL(url).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            URL(c.getHeaderField("Location")).readText()
        }
    }
}

/** Lance le remplaçant ConnexionOAuth et y fait pointer la connexion Microsoft ; rend son adresse. */
fun remplacantOAuth(): String {
    val (_, adresse) = Remplacants.lancer("ConnexionOAuth")
    System.setProperty("plium.oauth.microsoft.authorize", "$adresse/authorize")
    System.setProperty("plium.oauth.microsoft.token", "$adresse/token")
    return adresse
}

/** [bloc] sur le fil Swing, où tourne le modèle de la fenêtre ; rend son résultat ou relance son erreur. */
fun <T> surLeFil(bloc: () -> T): T {
    var r: Result<T>? = null
    SwingUtilities.invokeAndWait { r = runCatching(bloc) }
    return r!!.getOrThrow()
}

/** Attend [condition] au plus 15 secondes. */
fun attendre(quoi: String, condition: () -> Boolean) {
    val fin = System.currentTimeMillis() + 15_000
    while (!condition()) { if (System.currentTimeMillis() > fin) fail("pas arrivé : $quoi"); Thread.sleep(20) }
}

/** Le compte moi@plium.test (identifiant « moi ») sur le GreenMail [mail], IMAP et SMTP en clair. */
fun compteEssai(mail: GreenMail) = MailAccount(
    label = "Moi", kind = ProviderKind.imap, displayName = "Moi", address = "moi@plium.test", username = "moi",
    imap = ServerConfig("127.0.0.1", mail.imap.port, TransportSecurity.none),
    smtp = ServerConfig("127.0.0.1", mail.smtp.port, TransportSecurity.none),
    auth = AuthMethod.password, colorHex = 0, serverSavesSent = false,
)

/** Enregistre dans le Storage installé le compte « c1 » de Léa Martin (serveur fermé : rien ne s'y relève) et ses [messages]. */
fun enregistrerCompteLea(messages: List<MessageMeta>, aliases: List<String> = emptyList()) {
    val serveur = ServerConfig("127.0.0.1", 1, TransportSecurity.none)
    Storage.saveAccounts(listOf(MailAccount(id = "c1", label = "Perso", kind = ProviderKind.imap, displayName = "Léa Martin",
        address = "lea@exemple.fr", username = "lea@exemple.fr", aliases = aliases, imap = serveur, smtp = serveur,
        auth = AuthMethod.password, colorHex = 0x3366FF, serverSavesSent = false)))
    Storage.saveCache(AccountCache(messages = messages), "c1")
}

/** Un mail lu du compte « c1 ». */
fun mailEssai(uid: Long, dossier: String, de: MailAddress, a: MailAddress, sujet: String, texte: String, date: Long = uid * 60_000) = MessageMeta(
    id = MessageMeta.makeID("c1", dossier, uid), accountID = "c1", folderPath = dossier, uid = uid,
    messageID = "<$uid@x>", inReplyTo = "", subject = sujet, from = de, to = listOf(a), cc = emptyList(),
    date = date, preview = texte, seen = true, flagged = false, answered = false, hasAttachment = false, size = 100)
