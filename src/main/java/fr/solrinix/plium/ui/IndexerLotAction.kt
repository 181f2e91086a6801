/*
 * Runs `model.indexerLot` for the account ID fixed at construction.
 */
package fr.solrinix.plium.ui

internal class IndexerLotAction(
    private val model: AppModel,
    private val accountID: String,
) : () -> Unit {
    override fun invoke() {
        model.indexerLot(accountID)
    }
}
