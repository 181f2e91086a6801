package fr.solrinix.plium.ui

import androidx.compose.runtime.DisposableEffectResult

class JeuMusiqueEffect(
    private val model: AppModel,
) : DisposableEffectResult {
    /**
     * Turns game music off when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        model.plateforme.musiqueJeu(false)
    }
}
