package fr.solrinix.plium.ui

private class QuitterJeuA(
    private val moteur: MoteurJeu,
    private val fermer: () -> Unit,
) : () -> Unit {
    /**
     * Wraps quitter as a plain () -> Unit callback holding moteur and fermer.
     */
    override operator fun invoke() {
        quitter(moteur, fermer)
    }
}
