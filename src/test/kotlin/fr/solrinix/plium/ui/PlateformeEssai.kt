package fr.solrinix.plium.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import java.util.concurrent.ConcurrentHashMap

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
