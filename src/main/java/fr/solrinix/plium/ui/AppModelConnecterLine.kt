/*
 * Turns `Plateforme.principal` into a function that hands each action to it.
 */
package fr.solrinix.plium.ui

internal class AppModelConnecterLine(
    private val plateforme: Plateforme,
) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
        plateforme.principal(action)
    }
}
