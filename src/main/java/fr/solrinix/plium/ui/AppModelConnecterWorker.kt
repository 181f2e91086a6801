/*
 * Hands each given action to `Plateforme.principal`, exactly as `AppModelConnecterLine` does.
 */
package fr.solrinix.plium.ui

internal class AppModelConnecterWorker(
    private val plateforme: Plateforme,
) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
        plateforme.principal(action)
    }
}
