/*
 * Removes the draft's id from `model.pendingSends` before calling `envoyerMaintenant`, so the
 * draft is no longer pending when its send starts.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.Draft

internal class SendAction(
    private val model: AppModel,
    private val d: Draft,
) : () -> Unit {
    override fun invoke() {
        model.pendingSends.remove(d.id)
        model.envoyerMaintenant(d)
    }
}
