package fr.solrinix.plium.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily

/** Opérations propres à la plateforme (secrets, fichiers, liens, notifications, achats). */
interface Plateforme {
    val nom: String
    val tactile: Boolean
    val version: String
    fun principal(bloc: () -> Unit)
    fun lireSecret(cle: String): String?
    fun ecrireSecret(cle: String, valeur: String?)
    fun ressource(chemin: String): ByteArray?
    fun image(octets: ByteArray, largeurMax: Int? = null): ImageBitmap?
    fun policeTitres(): FontFamily
    fun ouvrirLien(url: String)
    fun ouvrirPieceJointe(nom: String, type: String, octets: ByteArray)
    fun enregistrer(nom: String, type: String, octets: ByteArray)
    fun choisirFichiers(rappel: (List<FichierChoisi>) -> Unit)
    fun choisirImage(rappel: (ByteArray) -> Unit)
    fun notifier(titre: String, texte: String, id: String, compte: String)
    fun retirerNotifications()
    fun pastille(nombre: Int)
    /**
     * These hooks are optional and their default bodies do nothing.
     */
    fun releveEnFond(active: Boolean) {}
    fun musiqueJeu(jouer: Boolean) {}
    fun effetJeu(nom: String) {}
    fun langueSysteme(): String
    fun copier(texte: String)
    /**
     * Falls back to nom unless a platform overrides it.
     */
    fun nomAppareil(): String = nom
    /** Achats intégrés disponibles sur cette plateforme. */
    val achatsIntegres: Boolean get() = false
    /**
     * By default the callback runs at once on the caller's thread, with no prices.
     */
    fun prixPro(rappel: (Map<String, String>) -> Unit) = rappel(emptyMap())
    /**
     * By default every argument is null: no token, no store and no error either.
     */
    fun acheterPro(formule: String, rappel: (jeton: String?, boutique: String?, erreur: String?) -> Unit) = rappel(null, null, null)
    /**
     * By default the callback receives an empty list right away.
     */
    fun achatsExistants(rappel: (List<Pair<String, String>>) -> Unit) = rappel(emptyList())
    /** Résolution DNS native ("TXT", "MX", "A") : vide par défaut. */
    fun dns(nom: String, type: String): List<String> = emptyList()
    /** Serveur MCP de la plateforme s'il est démarré, sinon null. */
    val mcp: ServeurMCP? get() = null
    /** Rafraîchit les widgets d'accueil ; no-op par défaut. */
    fun widgets() {}
}
