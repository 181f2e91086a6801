/*
 * Sealed exception family for mail failures, where each nested case passes its text to LS with its
 * own wording.
 */
package fr.solrinix.plium.moteur

sealed class MailError private constructor(message: String) : Exception(message) {
    class Connection(text: String) : MailError(LS("Connexion impossible : %@", text))
    class Protocol(text: String) : MailError(LS("Réponse inattendue du serveur : %@", text))
    class Authentication(text: String) : MailError(LS("Identification refusée : %@", text))
    class Server(text: String) : MailError(LS("Le serveur a refusé : %@", text)) {
        /**
         * Keeps the raw server text apart from the formatted message.
         */
        val detail: String = text
    }
}
