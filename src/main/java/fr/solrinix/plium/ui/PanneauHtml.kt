package fr.solrinix.plium.ui

import java.awt.BorderLayout
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.web.WebView
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Panneau d'affichage HTML : un [WebView] JavaFX, sans JavaScript, dans un panneau Swing.
 * Un lien http ou mailto cliqué recharge le contenu affiché et est transmis à [lien] sur le fil Swing.
 */
internal class PanneauHtml(onLien: (String) -> Unit) : JPanel(BorderLayout()) {
    val fx = JFXPanel()
    @Volatile var view: WebView? = null
    @Volatile var contenu: String = ""
    @Volatile var lien: (String) -> Unit = onLien
    @Volatile var zoom: Double = 1.0

    init {
        add(fx, BorderLayout.CENTER)
        // The WebView is built later on the JavaFX thread. Until then view is null, so montrer
        // only records contenu and zoom, which are read here.
        Platform.runLater {
            val v = WebView()
            v.isContextMenuEnabled = true
            v.engine.isJavaScriptEnabled = false
            v.zoom = zoom
            // Matches https too, since it starts with "http". Any other location is ignored.
            v.engine.locationProperty().addListener { _, _, nouveau ->
                if (nouveau != null && (nouveau.startsWith("http") || nouveau.startsWith("mailto:"))) {
                    // La page ne quitte pas le contenu : le lien est confié à l'appelant.
                    Platform.runLater { v.engine.loadContent(contenu, "text/html") }
                    SwingUtilities.invokeLater { lien(nouveau) }
                }
            }
            v.engine.loadContent(contenu, "text/html")
            fx.scene = Scene(v)
            view = v
        }
    }

    fun montrer(html: String, echelle: Double) {
        // Stored before the JavaFX task, so a WebView created afterwards starts from the latest
        // content and scale.
        contenu = html
        zoom = echelle
        Platform.runLater {
            view?.let {
                it.zoom = echelle
                it.engine.loadContent(html, "text/html")
            }
        }
    }
}
