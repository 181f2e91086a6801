package fr.solrinix.plium.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private class JeuPointerLambda(
    private val moteur: MoteurJeu,
) {
    suspend fun AwaitPointerEventScope.gererEvenements() {
        while (true) {
            val evenement = awaitPointerEvent()
            // Only the first pointer change steers. Dividing y by density turns pixels into dp.
            evenement.changes.firstOrNull()?.let { change ->
                moteur.viser(change.position.y / density)
            }
        }
    }
}
