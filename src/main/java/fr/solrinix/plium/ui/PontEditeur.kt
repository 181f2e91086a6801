package fr.solrinix.plium.ui

import javax.swing.SwingUtilities

/**
 * Pont vers [ControleEditeur] : chaque texte reçu par [message] lui est transmis sur le fil Swing.
 */
class PontEditeur(private val controle: ControleEditeur) {
    /**
     * Can be called from any thread. Texts reach recevoir in call order.
     */
    fun message(texte: String) {
        SwingUtilities.invokeLater { controle.recevoir(texte) }
    }
}
