/*
 * Calls `model.reportsRevenus()` on every invocation, with no `model.demo` check.
 */
package fr.solrinix.plium.ui

internal class DemarrerRevenus(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        model.reportsRevenus()
    }
}
