/*
 * Enumerates the smart views; each title is a French label passed through L.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L

// Vues intelligentes et leur titre localisé.
enum class SmartView {
    toReply, followUp, waiting, snoozed, digest, todo, memo, done;

    /**
     * With no else branch, a newly added constant must get its label here.
     */
    val title: String get() = when (this) {
        toReply -> L("À répondre")
        waiting -> L("En attente")
        followUp -> L("À relancer")
        snoozed -> L("Reportés")
        digest -> L("Récapitulatif")
        todo -> L("À faire")
        memo -> L("Mémos")
        done -> L("Faits")
    }
}
