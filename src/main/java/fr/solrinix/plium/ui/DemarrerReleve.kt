/*
 * When invoked, asks `model.services` to run `relever()`, but does nothing while `model.demo` is
 * true.
 */
package fr.solrinix.plium.ui

internal class DemarrerReleve(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        if (!model.demo) model.services.relever()
    }
}
