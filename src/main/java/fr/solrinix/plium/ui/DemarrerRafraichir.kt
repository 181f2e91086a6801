/*
 * Calls `model.refreshAll(false)` when invoked, but does nothing while `model.demo` is true.
 */
package fr.solrinix.plium.ui

internal class DemarrerRafraichir(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        if (!model.demo) model.refreshAll(false)
    }
}
