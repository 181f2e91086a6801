/*
 * Provides the desktop platform services: secret storage, image decoding and resizing, fonts,
 * links and attachments, file dialogs, notifications, DNS lookups, clipboard and game audio.
 * Secrets live in one JSON map in secrets.dat under dossier. Each value is encrypted by Crypt32 on
 * Windows, or by AES-GCM with a local key file elsewhere, then Base64-encoded. The host window
 * sets fenetre and the callback properties; until then, calls that use them do nothing. UI work
 * goes through principal onto the Swing event thread, while audio runs on daemon threads and the
 * JavaFX thread, using resources first copied into dossier.
 */
package fr.solrinix.plium.windows

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.sun.jna.platform.win32.Crypt32Util
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.ui.FichierChoisi
import fr.solrinix.plium.ui.Plateforme
import fr.solrinix.plium.ui.ReducteurImage
import fr.solrinix.plium.ui.ServeurMCP
import java.io.File
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.Hashtable
import javax.crypto.Cipher
import javax.naming.directory.InitialDirContext
import javax.swing.SwingUtilities
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

class PlateformeWindows(val dossier: File) : Plateforme, ReducteurImage {
    override val nom = "windows"
    /**
     * Touch mode is on only when the property is exactly "1"; any other value or an absent
     * property leaves it off.
     */
    override val tactile = System.getProperty("plium.tactile") == "1"
    override val version: String = System.getProperty("plium.version") ?: "1.0.4"
    override val mcp: ServeurMCP = ServeurMcpWindows()

    private val fichierSecrets = File(dossier, "secrets.dat")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Chooses between Crypt32 and the AES key-file path in proteger/deproteger, and gates the
     * rundll32 fallback in ouvrirLien.
     */
    private val estWindows = System.getProperty("os.name").lowercase().contains("win")

    /**
     * Receives title, text and the notification id from notifier; while null, notifications are
     * dropped.
     */
    var envoyerNotification: ((titre: String, texte: String, ouvrir: String) -> Unit)? = null
    var changerTitre: ((Int) -> Unit)? = null

    var fenetre: java.awt.Frame? = null

    /**
     * montrerFenetre runs on the caller's thread; the restore-and-focus step is queued on the
     * event thread. Only an iconified frame is reset to NORMAL, so a maximized frame keeps its
     * state.
     */
    fun premierPlanFenetre() {
        montrerFenetre?.invoke()
        fenetre?.let { f ->
            SwingUtilities.invokeLater {
                if (f.extendedState and java.awt.Frame.ICONIFIED != 0) f.extendedState = java.awt.Frame.NORMAL
                f.toFront(); f.requestFocus()
            }
        }
    }

    var montrerFenetre: (() -> Unit)? = null

    override fun principal(bloc: () -> Unit) {
        // Runs the block immediately when already on the event thread, which keeps the order of
        // nested calls; otherwise it is queued.
        if (SwingUtilities.isEventDispatchThread()) bloc() else SwingUtilities.invokeLater { bloc() }
    }

    @Synchronized
    private fun lireTous(): MutableMap<String, String>? = try {
        // A missing or damaged file reads as an empty map; a file that can't be read now (locked)
        // gives null.
        if (fichierSecrets.exists())
            // Every value in the map is a Base64 string of protected bytes, never plain text.
            json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), fichierSecrets.readText()).toMutableMap()
        else mutableMapOf()
    } catch (e: java.io.IOException) {
        // An IOException is caught before the general Exception, so a read failure gives null
        // rather than an empty map.
        null
    } catch (e: Exception) {
        mutableMapOf()
    }

    private fun proteger(octets: ByteArray): ByteArray =
        if (estWindows) Crypt32Util.cryptProtectData(octets) else aes(octets, Cipher.ENCRYPT_MODE)
    private fun deproteger(octets: ByteArray): ByteArray =
        if (estWindows) Crypt32Util.cryptUnprotectData(octets) else aes(octets, Cipher.DECRYPT_MODE)
    // Le vecteur d'initialisation (12 octets) précède le texte chiffré.
    private fun aes(octets: ByteArray, mode: Int): ByteArray {
        val cleFichier = File(dossier, ".cle")
        if (!cleFichier.exists()) {
            // Creates a 32-byte key once, which gives AES-256. The permission calls first remove
            // read access for everyone, then give it back to the owner only.
            val octetsCle = ByteArray(32); SecureRandom().nextBytes(octetsCle)
            cleFichier.writeBytes(octetsCle)
            cleFichier.setReadable(false, false); cleFichier.setReadable(true, true)
        }
        val cle = javax.crypto.spec.SecretKeySpec(cleFichier.readBytes(), "AES")
        val chiffre = Cipher.getInstance("AES/GCM/NoPadding")
        return if (mode == Cipher.ENCRYPT_MODE) {
            val iv = ByteArray(12); SecureRandom().nextBytes(iv)
            chiffre.init(mode, cle, javax.crypto.spec.GCMParameterSpec(128, iv))
            // The output is 12 IV bytes, then the ciphertext, then the 16-byte tag from the
            // 128-bit GCM setting. For example, a 5-byte secret becomes 33 bytes.
            iv + chiffre.doFinal(octets)
        } else {
            chiffre.init(mode, cle, javax.crypto.spec.GCMParameterSpec(128, octets.copyOfRange(0, 12)))
            // Decrypts only the bytes after the IV. A wrong key or altered data makes doFinal
            // throw, and lireSecret turns that into null.
            chiffre.doFinal(octets, 12, octets.size - 12)
        }
    }

    @Synchronized
    override fun lireSecret(cle: String): String? {
        // A missing key and an unreadable file both give null.
        val valeur = lireTous()?.get(cle) ?: return null
        return try {
            // Bad Base64 or a failed decryption also give null, the same result as a missing
            // entry.
            String(deproteger(Base64.getDecoder().decode(valeur)), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    @Synchronized
    override fun ecrireSecret(cle: String, valeur: String?) {
        // A file that can't be read is left as it is, not replaced by this one entry.
        val map = lireTous() ?: return
        // A null value deletes the entry. Every other entry is written back unchanged with its
        // existing encryption.
        if (valeur == null) map.remove(cle) else map[cle] = Base64.getEncoder().encodeToString(proteger(valeur.toByteArray(Charsets.UTF_8)))
        fichierSecrets.writeText(json.encodeToString(MapSerializer(String.serializer(), String.serializer()), map))
    }

    override fun ressource(chemin: String): ByteArray? =
        PlateformeWindows::class.java.classLoader.getResourceAsStream(chemin)?.use { it.readBytes() }

    override fun image(octets: ByteArray, largeurMax: Int?): ImageBitmap? = try {
        var img = Image.makeFromEncoded(octets)
        if (largeurMax != null && img.width > largeurMax) {
            // The height is scaled to keep the aspect ratio. For example, 1200×800 with largeurMax
            // 600 gives 800·600/1200 = 400. A 3000×1 image would round to 0, so the height is
            // raised to 1.
            val h = (img.height.toFloat() * largeurMax / img.width).toInt().coerceAtLeast(1)
            val surface = Surface.makeRasterN32Premul(largeurMax, h)
            surface.canvas.drawImageRect(img, Rect.makeWH(largeurMax.toFloat(), h.toFloat()))
            img = surface.makeImageSnapshot()
        }
        img.toComposeImageBitmap()
    } catch (e: Exception) {
        null
    }

    override fun vignette(octets: ByteArray, cote: Int): ByteArray = try {
        val img = Image.makeFromEncoded(octets)
        // Crops the largest centered square. For example, a 400×300 image with cote 100 takes the
        // 300×300 region starting at x=50, y=0 and scales it to 100×100.
        val s = minOf(img.width, img.height)
        val surface = Surface.makeRasterN32Premul(cote, cote)
        surface.canvas.drawImageRect(
            img,
            Rect.makeXYWH(((img.width - s) / 2).toFloat(), ((img.height - s) / 2).toFloat(), s.toFloat(), s.toFloat()),
            Rect.makeWH(cote.toFloat(), cote.toFloat())
        )
        // Encodes the result as JPEG at quality 85. If encoding yields nothing, or anything
        // throws, the original bytes are returned.
        surface.makeImageSnapshot().encodeToData(EncodedImageFormat.JPEG, 85)?.bytes ?: octets
    } catch (e: Exception) {
        octets
    }

    private val serif: FontFamily by lazy {
        val regular = ressource("polices/CormorantGaramond.ttf")
        val italic = ressource("polices/CormorantGaramond-Italic.ttf")
        // Without the regular font file, the generic serif family is used. The one regular file is
        // registered under four weights, and the italic entries are added only when the italic
        // file exists.
        if (regular == null) FontFamily.Serif
        else FontFamily(
            listOfNotNull(
                Font("CormorantGaramond-400", regular, FontWeight.Normal),
                Font("CormorantGaramond-500", regular, FontWeight.Medium),
                Font("CormorantGaramond-600", regular, FontWeight.SemiBold),
                Font("CormorantGaramond-700", regular, FontWeight.Bold),
                italic?.let { Font("CormorantGaramond-Italic", it, FontWeight.Normal, FontStyle.Italic) },
                italic?.let { Font("CormorantGaramond-Italic-600", it, FontWeight.SemiBold, FontStyle.Italic) }
            )
        )
    }

    override fun policeTitres(): FontFamily = serif

    override fun ouvrirLien(url: String) {
        try {
            // Only the mailto check is case-insensitive; the original url is passed on unchanged.
            val u = url.lowercase()
            if (u.startsWith("mailto:")) java.awt.Desktop.getDesktop().mail(URI(url))
            else java.awt.Desktop.getDesktop().browse(URI(url))
        } catch (e: Exception) {
            // Off Windows, a failure to open the link is silently ignored.
            if (estWindows) Runtime.getRuntime().exec(arrayOf("rundll32", "url.dll,FileProtocolHandler", url))
        }
    }

    override fun ouvrirPieceJointe(nom: String, type: String, octets: ByteArray) {
        val dir = File(dossier, "pieces-ouvertes").apply { mkdirs() }
        // Keeps only the last path segment of nom, so the file is always written inside
        // pieces-ouvertes. A later attachment with the same name overwrites it.
        val cible = File(dir, File(nom).name)
        cible.writeBytes(octets)
        try {
            java.awt.Desktop.getDesktop().open(cible)
        } catch (e: Exception) {
            ouvrirLien(cible.toURI().toString())
        }
    }

    override fun enregistrer(nom: String, type: String, octets: ByteArray) {
        val dialogue = java.awt.FileDialog(fenetre, L("Enregistrer…"), java.awt.FileDialog.SAVE)
        dialogue.file = nom
        // The dialog starts in Downloads only if that folder exists; otherwise directory is null
        // and the dialog picks its own default.
        dialogue.directory = File(System.getProperty("user.home"), "Downloads").takeIf { it.exists() }?.absolutePath
        // The dialog is modal, so this line blocks until it closes. On cancel, file is null and
        // nothing is written.
        dialogue.isVisible = true
        val choisi = dialogue.file ?: return
        File(dialogue.directory, choisi).writeBytes(octets)
    }

    override fun choisirFichiers(rappel: (List<FichierChoisi>) -> Unit) {
        val d = java.awt.FileDialog(fenetre, L("Joindre un fichier"), java.awt.FileDialog.LOAD)
        d.isMultipleMode = true
        d.isVisible = true
        // The callback is still called on cancel, with an empty list, and every chosen file is
        // read fully into memory.
        rappel(d.files.map { FichierChoisi(it.name, Files.type(it.name), it.readBytes()) })
    }

    override fun choisirImage(rappel: (ByteArray) -> Unit) {
        val d = java.awt.FileDialog(fenetre, L("Choisir une image…"), java.awt.FileDialog.LOAD)
        // The filter accepts the four extensions in any case, and the name field is pre-filled
        // with the same set as a pattern.
        d.setFilenameFilter { _, nom -> val n = nom.lowercase(); n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp") }
        d.file = "*.jpg;*.jpeg;*.png;*.webp"
        d.isVisible = true
        // Unlike choisirFichiers, the callback is skipped when nothing is chosen.
        d.files.firstOrNull()?.readBytes()?.let(rappel)
    }

    override fun notifier(titre: String, texte: String, id: String, compte: String) {
        // The id is passed as the third argument, ouvrir; compte is not used.
        principal { envoyerNotification?.invoke(titre, texte, id) }
    }

    override fun retirerNotifications() {}
    override fun pastille(nombre: Int) { principal { changerTitre?.invoke(nombre) } }

    override fun dns(nom: String, type: String): List<String> = try {
        val env = Hashtable<String, String>()
        env["java.naming.factory.initial"] = "com.sun.jndi.dns.DnsContextFactory"
        env["com.sun.jndi.dns.timeout.initial"] = "2500"
        env["com.sun.jndi.dns.timeout.retries"] = "1"
        val ctx = InitialDirContext(env)
        // The context is closed in finally even when the lookup throws. The lookup uses a 2500 ms
        // first timeout and one retry, and any failure gives an empty list.
        val attributs = try { ctx.getAttributes(nom, arrayOf(type)) } finally { ctx.close() }
        attributs[type]?.let { a -> (0 until a.size()).map { a.get(it).toString() } } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Uses the COMPUTERNAME variable first, then the local host name, then the literal "Windows".
     */
    override fun nomAppareil(): String = System.getenv("COMPUTERNAME")
        ?: try { java.net.InetAddress.getLocalHost().hostName } catch (e: Exception) { null }
        ?: "Windows"

    override fun prixPro(rappel: (Map<String, String>) -> Unit) {
        // Calls back at once with a fixed map, without any lookup.
        rappel(mapOf("mois" to "4,99 €", "an" to "39,99 €"))
    }

    override fun langueSysteme(): String = java.util.Locale.getDefault().toLanguageTag()

    override fun copier(texte: String) {
        java.awt.Toolkit.getDefaultToolkit().systemClipboard
            .setContents(java.awt.datatransfer.StringSelection(texte), null)
    }

    private var musique: javafx.scene.media.MediaPlayer? = null
    private val effets = java.util.concurrent.ConcurrentHashMap<String, javafx.scene.media.AudioClip>()

    // Les erreurs audio sont ignorées : aucune erreur ne remonte jusqu'à l'interface.
    override fun effetJeu(nom: String) {
        // Each call starts its own daemon thread, so playback never blocks the caller or keeps the
        // JVM alive.
        Thread {
            runCatching {
                fr.solrinix.plium.ui.JavaFx.demarrer()
                // Each clip is built once per name and cached, so later calls only replay it.
                val clip = effets.getOrPut(nom) {
                    val fichier = File(dossier, "$nom.wav")
                    // AudioClip loads from a URI, so the resource is copied to disk whenever the
                    // sizes differ; a missing file has length 0. If the resource is absent, an
                    // existing file on disk is used.
                    ressource("musique/$nom.wav")?.let { if (fichier.length() != it.size.toLong()) fichier.writeBytes(it) }
                    javafx.scene.media.AudioClip(fichier.toURI().toString()).also { it.volume = 0.8 }
                }
                clip.play()
            }
        }.apply { isDaemon = true }.start()
    }

    override fun musiqueJeu(jouer: Boolean) {
        Thread {
            runCatching {
                fr.solrinix.plium.ui.JavaFx.demarrer()
                // Every access to musique happens on the JavaFX thread, so creating, pausing and
                // playing the player cannot overlap.
                javafx.application.Platform.runLater {
                    runCatching {
                        val m = musique
                        // Stopping pauses and rewinds, so the next play starts from the beginning.
                        // If no player exists yet, nothing happens.
                        if (!jouer) { m?.pause(); m?.seek(javafx.util.Duration.ZERO); return@runLater }
                        val lecteur = m ?: run {
                            val fichier = File(dossier, "courrier-de-nuit.mp3")
                            ressource("musique/courrier-de-nuit.mp3")?.let { if (fichier.length() != it.size.toLong()) fichier.writeBytes(it) }
                            javafx.scene.media.MediaPlayer(javafx.scene.media.Media(fichier.toURI().toString())).also {
                                // The player is created on first play, loops forever at volume
                                // 0.55, and is kept for reuse.
                                it.cycleCount = javafx.scene.media.MediaPlayer.INDEFINITE
                                it.volume = 0.55
                                musique = it
                            }
                        }
                        lecteur.play()
                    }
                }
            }
        }.apply { isDaemon = true }.start()
    }
}
