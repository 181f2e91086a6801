package fr.solrinix.plium.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Scope-update helpers for the game screen and a small settings toggle for the sound.

private fun updateJeuVue(
    model: AppModel,
    fermer: () -> Unit,
    changed: Int,
    composer: Composer?,
    force: Int
): Unit {
    // Setting the lowest bit forces the restarted scope to recompose instead of skipping;
    // updateChangedFlags adapts the other parameter bits for this call.
    JeuVue(model, fermer, composer, updateChangedFlags(changed or 1))
    return Unit
}

private fun updateVies(
    moteur: MoteurJeu,
    image: () -> Long,
    changed: Int,
    composer: Composer?,
    force: Int
): Unit {
    // Same forced restart for the lives display.
    Vies(moteur, image, composer, updateChangedFlags(changed or 1))
    return Unit
}

private fun updateBoutonsJeu(
    principal: String,
    quitter: () -> Unit,
    action: () -> Unit,
    changed: Int,
    composer: Composer?,
    force: Int
): Unit {
    // Same forced restart for the game buttons.
    BoutonsJeu(principal, quitter, action, composer, updateChangedFlags(changed or 1))
    return Unit
}

/** Inverts the in-game sound setting, leaving every other setting unchanged. */
private fun basculerSonReglages(reglages: Reglages): Reglages =
    reglages.copy(sonJeu = !reglages.sonJeu)
