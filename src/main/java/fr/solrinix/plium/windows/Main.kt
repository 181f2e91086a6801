package fr.solrinix.plium.windows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.ui.AppModel
import fr.solrinix.plium.ui.Apparence
import fr.solrinix.plium.ui.DisplayMode
import fr.solrinix.plium.ui.Page
import fr.solrinix.plium.ui.PliumApp
import fr.solrinix.plium.ui.ReplyMode
import fr.solrinix.plium.ui.SmartView

import java.awt.Dimension
import java.io.File
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.util.Timer
import java.util.TimerTask

// Point d'entrée Windows de Plium (Compose for Desktop).
//
// Barre des tâches + mode résident : la fenêtre peut se masquer sans quitter, et
// l'icône de la barre des tâches reste l'accès à « Ouvrir Plium ».

// Verrou de processus, gardé au niveau du fichier pour le conserver tout
// le temps que l'app tourne.
@Volatile
private var verrouGarde: Any? = null

/** Dossier de données Plium : %APPDATA%\Plium, ou ~/.plium à défaut.
 *  Créé au besoin. */
fun dossierDonnees(): File {
    val appdata = System.getenv("APPDATA")
    val dossier = if (appdata != null) File(appdata, "Plium")
                  else File(System.getProperty("user.home"), ".plium")
    // The folder is returned even when mkdirs reports false, as it does when the folder already
    // exists.
    dossier.mkdirs()
    return dossier
}

fun main(args: Array<String>) {
    // Mode MCP headless : pas d'interface.
    if (args.contains("--mcp")) { PliumMcp.lancer(dossierDonnees()); return }

    // These properties must be set before application below creates any window.
    System.setProperty("compose.interop.blending", "true")
    // Dialogues en fenêtres à part, au-dessus des vues HTML Swing, sous Windows ; ailleurs (X11 en rendu
    // logiciel) ces fenêtres échouent, et les dialogues restent dans la fenêtre, la vue HTML s'effaçant dessous.
    if (System.getProperty("os.name").lowercase().contains("win")) System.setProperty("compose.layers.type", "WINDOW")

    // Instance unique : si une autre instance tient déjà le verrou, on lui
    // demande de remonter sa fenêtre puis on sort.
    val dossier = dossierDonnees()
    val verrou = try {
        // tryLock returns null when another process holds the lock. Any exception is treated the
        // same way, as if another instance were running.
        RandomAccessFile(File(dossier, "plium.lock"), "rw").channel.tryLock()
    } catch (_: Exception) { null }
    if (verrou == null) {
        // The running instance's timer polls for this flag every 2 s and brings its window
        // forward. A failed write is ignored, and this process still exits.
        try { File(dossier, "montrer.txt").writeText("1") } catch (_: Exception) {}
        return
    }

    val plateforme = PlateformeWindows(dossier)
    val model = AppModel(plateforme)
    // The model is started before the development hooks and the mailto link, which both act on its
    // state.
    model.demarrer(dossier)

    // ===== AMORCES développement (sans effet hors propriétés système).
    if (System.getProperty("plium.demo") == "1" && !model.demo) model.entrerDemonstration()
    if (System.getProperty("plium.jeu") == "1") model.page = Page.Jeu
    // « vide » : ouvre un composeur vierge
    if (System.getProperty("plium.ecrire") == "vide")
        model.newDraft()?.let { model.composing = it }
    // « 1 » : ouvre un composeur déjà adressé, avec objet et corps
    if (System.getProperty("plium.ecrire") == "1")
        model.newDraft("hugo@studio-nord.example")?.let { d ->
            model.composing = d.copy(
                subject = "Calendrier de la refonte",
                body = "Bonjour Hugo,\n\nVoici le calendrier proposé.\n",
            )
        }
    // plusieurs tours, séparés par une virgule, appliqués dans l'ordre
    System.getProperty("plium.visite")?.split(",")?.forEach { tour -> when {
        tour == "sombre" -> model.modifierReglages { it.copy(apparence = Apparence.sombre) }
        tour == "clair" -> model.modifierReglages { it.copy(apparence = Apparence.clair) }
        tour == "detaille" -> model.modifierReglages { it.copy(displayMode = DisplayMode.detailed) }
        tour == "epure" -> model.modifierReglages { it.copy(displayMode = DisplayMode.clean) }
        tour == "envoyes" -> model.show(FolderRole.sent)
        // lire le N-ième mail de la liste (n = nombre après « mail: »)
        tour.startsWith("mail:") -> {
            val visibles = model.visibleMessages()
            // "mail:2" selects the third visible message. A non-numeric index falls back to 0, and
            // an out-of-range index selects nothing.
            visibles.getOrNull(tour.substringAfter(':').toIntOrNull() ?: 0)?.let { model.select(it.id) }
        }
        tour.startsWith("langue:") -> model.modifierReglages { it.copy(langue = tour.substringAfter(':')) }
        tour == "reglages" -> model.page = Page.Reglages
        tour == "ajout" -> model.page = Page.AjoutCompte
        tour == "pro" -> model.services.offreVisible = true
        tour == "stats" -> model.statistiques = true
        tour == "repondre" -> model.message(model.selectedMessageID)?.let { model.newDraft(it, ReplyMode.Reply) }
        tour == "menu-suivi" -> model.show(SmartView.toReply)
    } }
    // Écran d'accueil : "1" on / "0" off ; sinon coupé en démo et en jeu.
    when (System.getProperty("plium.ouverture")) {
        "1" -> model.ouverture = true
        "0" -> model.ouverture = false
        else -> if (System.getProperty("plium.demo") == "1" || System.getProperty("plium.jeu") == "1")
            model.ouverture = false
    }

    // Un minuteur léger attend des drapeaux déposés dans le dossier Plium et
    // donne la main à la fenêtre.
    Timer("plium-claude", true).schedule(object : TimerTask() {
        override fun run() {
            // drapeau générique (seconde instance) : remonter la fenêtre, sans rien ouvrir.
            val montrer = File(dossier, "montrer.txt")
            // The flag is deleted before acting, so one request raises the window only once.
            if (montrer.exists()) { montrer.delete(); plateforme.principal { plateforme.premierPlanFenetre() } }
            // drapeau MCP : contenu = identifiant du brouillon à ouvrir
            val drapeau = PliumMcp.signal(dossier)
            if (!drapeau.exists()) return
            // If the read fails, the id is empty, and the flag is still deleted below so it is not
            // retried on every tick.
            val id = try { drapeau.readText().trim() } catch (_: Exception) { "" }
            drapeau.delete()
            // Model and window changes go through plateforme.principal rather than running on the
            // "plium-claude" timer thread.
            plateforme.principal {
                model.rechargerBrouillons()
                model.drafts.firstOrNull { it.id == id }?.let { model.composing = it }
                plateforme.premierPlanFenetre()
            }
        }
    }, 2000, 2000)

    // Lien « mailto: » passé en argument : ouvre un composeur adressé, avec
    // objet et corps éventuels. Le « + » reste littéral dans un mailto.
    args.firstOrNull { it.lowercase().startsWith("mailto:") }?.let { lien ->
        val suite = lien.substringAfter(':')
        // A malformed escape, such as a bare "%", keeps its piece undecoded.
        fun decoder(x: String) = try { URLDecoder.decode(x.replace("+", "%2B"), "UTF-8") } catch (e: IllegalArgumentException) { x }
        val destinataire = decoder(suite.substringBefore('?'))
        // Without "?", the query is empty; the single empty piece has no "=" and is dropped.
        val params = suite.substringAfter('?', "").split("&")
            .filter { it.contains('=') }
            .associate {
                // Keys are lowercased so that "Subject=" matches "subject". If a key repeats,
                // associate keeps its last value.
                it.substringBefore('=').lowercase() to
                    decoder(it.substringAfter('='))
            }
        // A subject or body missing from the link keeps the draft's own value.
        model.newDraft(destinataire)?.let { d ->
            model.composing = d.copy(
                subject = params["subject"] ?: d.subject,
                body = params["body"] ?: d.body,
            )
        }
    }

    // JavaFX (vue HTML, éditeur) démarré avant la première composition : son démarrage traite des
    // événements Swing, que Compose refuse en pleine mesure (brouillon ouvert dès le lancement).
    javax.swing.SwingUtilities.invokeAndWait { fr.solrinix.plium.ui.JavaFx.demarrer() }

    application {
        // État réactif de la visibilité : l'icône de la barre des tâches la
        // bascule sans quitter l'application.
        var montree by remember { mutableStateOf(true) }
        plateforme.montrerFenetre = { montree = true }
        // The lock lasts only while its channel stays reachable. This file-level reference keeps
        // it held for the life of the application.
        verrouGarde = verrou // garde le verrou de processus vivant
        val trayState = rememberTrayState()
        // taille imposée « LxH » (captures), sinon taille par défaut
        val taille = System.getProperty("plium.taille")?.split("x")?.mapNotNull { it.toIntOrNull() }
        val wState = rememberWindowState(
            position = WindowPosition.PlatformDefault,
            size = if (taille?.size == 2) DpSize(taille[0].dp, taille[1].dp) else DpSize(1360.dp, 860.dp),
        )

        // Notification : signale le message et le sélectionne.
        plateforme.envoyerNotification = { titre, texte, id ->
            trayState.sendNotification(Notification(titre, texte, Notification.Type.None))
            model.select(id)
        }

        val icone = painterResource("images/icone-mac-1024.png")

        // The tray icon exists only in resident mode. It is the only way back to a window hidden
        // by closing.
        if (model.reglages.releveEnFond) {
            Tray(
                icon = icone,
                state = trayState,
                tooltip = "Plium",
                onAction = { montree = true },
            ) {
                Item(L("Ouvrir Plium"), onClick = { montree = true })
                Item(L("Écrire"), onClick = { montree = true; model.newDraft() })
                Item(L("Relever le courrier"), onClick = { model.refreshAll(false) })
                Separator()
                // The model is stopped before the application exits.
                Item(L("Quitter Plium"), onClick = { model.arreter(); exitApplication() })
            }
        }

        Window(
            onCloseRequest = {
                if (model.reglages.releveEnFond) montree = false  // résident : masque, ne quitte pas
                else { model.arreter(); exitApplication() }        // sinon : quitte vraiment
            },
            state = wState,
            visible = montree,
            title = "Plium",
            icon = icone,
        onKeyEvent = { e ->
            // RACCOURCIS CLAVIER : Ctrl+N nouveau message ; Ctrl+R répondre au
            // message sélectionné ; Ctrl+virgule Réglages ; F5 relève le courrier.
            // En lecture seulement (pas de composeur, page Mail) : Suppr met à la
            // corbeille, flèches haut/bas déplacent la sélection.
            if (e.type == KeyEventType.KeyDown) when {
                // Returning true consumes the key. The else branch returns false so other handlers
                // still receive it.
                e.isCtrlPressed && e.key == Key.N -> { model.newDraft(); true }
                e.isCtrlPressed && e.key == Key.R -> {
                    model.message(model.selectedMessageID)
                        ?.let { model.newDraft(it, ReplyMode.Reply) }
                    true
                }
                e.isCtrlPressed && e.key == Key.Comma -> { model.page = Page.Reglages; true }
                e.key == Key.F5 -> { model.refreshAll(false); true }
                // Delete and the arrow keys act only with no composer open on the Mail page, so
                // they never interfere with typing.
                model.composing == null && model.page == Page.Mail && e.key == Key.Delete -> {
                    model.selectedMessageID?.let { model.trash(it) }
                    true
                }
                model.composing == null && model.page == Page.Mail && e.key == Key.DirectionDown -> { model.moveSelection(1); true }
                model.composing == null && model.page == Page.Mail && e.key == Key.DirectionUp -> { model.moveSelection(-1); true }
                else -> false
            }
            else false
        },
    ) {
        window.minimumSize = Dimension(380, 520)
        plateforme.fenetre = window
        // With n = 3 the title reads "Plium (3)"; with zero or a negative count it is plain
        // "Plium".
        plateforme.changerTitre = { n -> window.title = if (n > 0) "Plium ($n)" else "Plium" }
        PliumApp(model)
    }
    } // application
}
