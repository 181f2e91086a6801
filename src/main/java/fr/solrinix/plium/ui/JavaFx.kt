package fr.solrinix.plium.ui

import javafx.application.Platform
import javafx.embed.swing.JFXPanel

/// Initialisation paresseuse de JavaFX, une seule fois.
object JavaFx {
    @Volatile
    var pret = false

    fun demarrer() {
        // Fast path without locking. @Volatile makes a finished start visible here.
        if (pret) return
        synchronized(this) {
            // Checked again under the lock so two callers never initialise twice.
            if (pret) return
            // Le toolkit reste actif après la fermeture de la dernière fenêtre JavaFX.
            Platform.setImplicitExit(false)
            JFXPanel() // force l'initialisation du toolkit JavaFX
            pret = true
        }
    }
}
