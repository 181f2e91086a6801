/*
 * A `TimerTask` whose `run()` does not index directly; it passes an `IndexerLotAction` for this
 * account to `Plateforme.principal`.
 */
package fr.solrinix.plium.ui

import java.util.TimerTask

internal class IndexerLotTask(
    private val model: AppModel,
    private val accountID: String,
) : TimerTask() {
    override fun run() {
        model.plateforme.principal(IndexerLotAction(model, accountID))
    }
}
