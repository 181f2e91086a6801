/*
 * Hosts a JavaFX WebView inside a Swing panel and links the page's scripts both ways. The init
 * block sets the control's executer to run JavaScript on the FX thread against the current view.
 * charger creates the WebView on its first call and then loads the HTML into it, with all WebView
 * work posted through Platform.runLater.
 */
package fr.solrinix.plium.ui

import java.awt.BorderLayout

import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.web.WebView

import javax.swing.JPanel

import netscape.javascript.JSObject

/** Panneau Swing hébergeant la vue JavaFX WebView de l'éditeur ; le pont
 *  [PontEditeur] est exposé au JavaScript de la page sous `PliumBridge`. */
internal class PanneauEditeur(val controle: ControleEditeur) : JPanel(BorderLayout()) {
    val fx = JFXPanel()
    @Volatile var view: WebView? = null
    /**
     * Keeps the last HTML given to charger, stored before the FX task runs.
     */
    @Volatile var page: String = ""
    val pont = PontEditeur(controle)

    init {
        add(fx, BorderLayout.CENTER)
        controle.executer = { js ->
            Platform.runLater {
                try {
                    view?.engine?.executeScript(js)   // no-op si la vue n'est pas encore créée
                } catch (_: Exception) {}
            }
        }
    }

    fun charger(html: String) {
        page = html
        Platform.runLater {
            var w = view
            if (w == null) {
                val nouvelle = WebView()
                nouvelle.isContextMenuEnabled = true
                nouvelle.engine.isJavaScriptEnabled = true
                // This fires on every successful load, so PontEditeur is attached again to each
                // new page's window as PliumBridge.
                nouvelle.engine.loadWorker.stateProperty().addListener { _, _, etat ->
                    if (etat == Worker.State.SUCCEEDED) {
                        val fenetre = nouvelle.engine.executeScript("window") as JSObject
                        fenetre.setMember("PliumBridge", pont)
                    }
                }
                fx.scene = Scene(nouvelle)
                view = nouvelle
                w = nouvelle
            }
            w.engine.loadContent(html, "text/html")
        }
    }
}
