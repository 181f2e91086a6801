/*
 * Keeps the Plium account, plan and e-mail tracking state that the interface observes, and talks
 * to the account and tracking web endpoints. Network calls and disk writes run one at a time on a
 * single daemon worker through enFond, and their results are applied back through ici. Persistent
 * state is mirrored to services.json and suivi.json in the folder given to demarrer, which must
 * run first or nothing is saved. Settings, signatures, templates and recent tracked messages are
 * pushed to the account as one versioned Synchro document; a 409 applies the server copy and
 * schedules a new push. Outgoing mail goes through preparer before sending and envoye after, then
 * relever pulls new events since the last serial seen.
 */
package fr.solrinix.plium.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.MessageMeta
import fr.solrinix.plium.moteur.Signature
import fr.solrinix.plium.moteur.Template
import fr.solrinix.plium.moteur.Tracking
import fr.solrinix.plium.moteur.Traductions
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Compte et suivi Plium : connexion par code, plans, synchronisation entre appareils, suivi d'emails. */
class PliumServices(private val model: AppModel) {

    /**
     * Single thread, so disk writes and web calls run in submission order and never overlap; the
     * daemon flag keeps it from holding the process open.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "plium-services").apply { isDaemon = true }
    }
    /**
     * ignoreUnknownKeys lets cache files and server payloads with extra keys still decode;
     * encodeDefaults writes every field, default values included.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Cache folder set by demarrer; while it is null, garder and garderSuivi write nothing.
     */
    private var dossier: File? = null

    // ─── État observable depuis l'interface
    var compte by mutableStateOf<CompteInfo?>(null)
        private set
    /**
     * Tracking quota and status from the server, replaced whole by appliquerEtat; day records
     * which date sentToday was counted on.
     */
    var etat by mutableStateOf(TrackingState())
        private set
    /**
     * Every change builds a new list instead of mutating this one, so Compose sees a new value.
     */
    var tracked by mutableStateOf<List<TrackedMessage>>(emptyList())
        private set
    /**
     * Tracking membership; its key authenticates every appelSuivi call, and it is cleared when the
     * tracking server answers 401.
     */
    var membre by mutableStateOf<Membre?>(null)
        private set
    /**
     * Progress or failure text for registration and relever; its setter is public, so the
     * interface can clear it.
     */
    var statut by mutableStateOf<String?>(null)
    /**
     * User switches changed by changerSuivi; suiviLiens is passed to Tracking.inject as its last
     * argument.
     */
    var suiviActif by mutableStateOf(true)
        private set
    var suiviLiens by mutableStateOf(true)
        private set
    var offreVisible by mutableStateOf(false)

    /**
     * Highest event serial received so far; sent as apres so each relever asks only for newer
     * events, and reset to 0 when synced messages are merged.
     */
    private var apres = 0
    /**
     * Server version of the synced settings this device last applied or pushed; sent as base on
     * each push and compared with the account's version.
     */
    private var reglagesVersion = 0
    /**
     * Ids of bounces not yet accepted by the server; a concurrent set because envoyerRejets reads
     * and removes on the worker while verifierRejet adds from its caller.
     */
    private val rejetsEnAttente = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * The pending delayed push, kept so a newer change or received settings can cancel it.
     */
    private var envoiPrevu: TimerTask? = null
    private val minuteur = Timer("plium-synchro", true)

    // ─── Constantes
    companion object {
        // Read at each use, so the plium.compte and plium.suivi system properties can redirect
        // calls; the defaults apply otherwise.
        val COMPTE: String get() = System.getProperty("plium.compte", "https://services.example/compte.php")
        val SUIVI: String get() = System.getProperty("plium.suivi", "https://services.example/suivi.php")
        // Key names under which the session token and the stored member are kept in the platform
        // secret store.
        private const val SECRET_JETON = "compte.jeton"
        private const val SECRET_MEMBRE = "suivi.membre"

        // Local date as yyyy-MM-dd; string equality with etat.day decides whether the daily
        // counter still applies.
        fun aujourdhui(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }


    // ─── Droits et état

    val isPro: Boolean get() = model.demo || compte?.pro == true || etat.offered == true
    /**
     * Having a stored token is what counts as signed in; the token is not checked here, and
     * rafraichirCompte clears it on a 401.
     */
    val connecte: Boolean get() = model.plateforme.lireSecret(SECRET_JETON) != null
    /**
     * Tracking is applied to outgoing mail only when all four hold: Pro, the user switch on, a
     * member, and an active server state.
     */
    val suiviEnPlace: Boolean
        get() = isPro && suiviActif && membre != null && etat.active
    /**
     * A sentToday of 40 stored on an earlier day reads as 0; the next envoye then stores 1 with
     * today's date.
     */
    val suivisAujourdhui: Int get() = if (etat.day == aujourdhui()) etat.sentToday else 0


    // ─── Cache disque

    /** Relit le compte, l'état et les suivis gardés entre deux lancements, dans le dossier donné. */
    fun demarrer(base: File) {
        // Set first so that any garder triggered below already has a folder.
        dossier = base
        // The member comes from the secret store, not the JSON cache, so it is restored even when
        // services.json is missing or unreadable.
        membre = Membre.lire(model.plateforme.lireSecret(SECRET_MEMBRE))
        // A corrupt or incompatible cache is ignored and the default state stays.
        try {
            val f = File(base, "services.json")
            if (f.exists()) {
                val c = json.decodeFromString<ServicesCache>(f.readText())
                compte = c.compte; etat = c.etat; apres = c.apres
                suiviActif = c.suiviActif; suiviLiens = c.suiviLiens
                reglagesVersion = c.reglagesVersion
            }
        } catch (_: Exception) { }
        // Same for the tracked list: an unreadable suivi.json leaves it empty.
        try {
            val f = File(base, "suivi.json")
            if (f.exists()) tracked = json.decodeFromString<List<TrackedMessage>>(f.readText())
        } catch (_: Exception) { }
        // With a session, the account refresh also re-syncs settings and events; without one, a
        // member from an invitation code only checks its tracking state.
        if (connecte) rafraichirCompte() else if (membre != null) verifierEtat()
    }

    /**
     * The snapshot is taken on the calling thread, so the worker writes the values as they were at
     * this moment even if they change before the write runs.
     */
    private fun garder() {
        val base = dossier ?: return
        val c = ServicesCache(compte, etat, apres, suiviActif, suiviLiens, reglagesVersion)
        io.execute { try { File(base, "services.json").writeText(json.encodeToString(c)) } catch (_: Exception) { } }
    }

    private fun garderSuivi() {
        val base = dossier ?: return
        // Only the last 500 entries in list order are written, so older history is gone after the
        // next launch.
        val liste = tracked.takeLast(500)
        io.execute { try { File(base, "suivi.json").writeText(json.encodeToString(liste)) } catch (_: Exception) { } }
    }

    /**
     * Errors thrown by the work are swallowed, so a failed call never reaches the caller;
     * callbacks inside the work run only if it gets that far.
     */
    private fun enFond(travail: () -> Unit) {
        io.execute { try { travail() } catch (_: Exception) { } }
    }

    /**
     * State updates after background calls are all applied through this hand-off to
     * model.plateforme.principal.
     */
    private fun ici(bloc: () -> Unit) = model.plateforme.principal(bloc)


    // ─── Réglages de suivi

    fun changerSuivi(actif: Boolean? = null, liens: Boolean? = null) {
        // Null leaves a switch unchanged, so either can be set alone; both are then written to the
        // cache.
        actif?.let { suiviActif = it }
        liens?.let { suiviLiens = it }
        garder()
    }


    // ─── Compte : connexion par code, achat de plan, restauration

    private fun entetesCompte(): Map<String, String> {
        // The token and the member key are each added only when present, so account calls identify
        // both the session and the tracking member.
        val e = HashMap<String, String>()
        model.plateforme.lireSecret(SECRET_JETON)?.let { e["X-Plium-Compte"] = it }
        membre?.let { e["X-Plium-Cle"] = it.cle }
        return e
    }

    private fun lireCompte(o: JsonObject?): CompteInfo? {
        // Returns null when the reply has no compte object; purchase paths then keep the current
        // account.
        val c = o?.get("compte") as? JsonObject ?: return null
        // Each device becomes one display line, name · platform, with missing parts dropped;
        // non-object entries are skipped.
        val appareils = (c["appareils"] as? JsonArray)?.mapNotNull { element ->
            val a = element as? JsonObject ?: return@mapNotNull null
            listOfNotNull(texte(a, "appareil"), texte(a, "plateforme")).joinToString(" · ")
        } ?: emptyList()
        // Missing fields fall back to empty text or false; proFin stays nullable.
        return CompteInfo(
            email = texte(c, "email") ?: "",
            pro = oui(c, "pro") ?: false,
            proSource = texte(c, "pro_source") ?: "",
            proFin = long(c, "pro_fin"),
            stripe = oui(c, "stripe") ?: false,
            version = entier(c, "version"),
            appareils = appareils,
        )
    }

    /**
     * Code 0 is also what appelSuivi returns without a member, shown as no connection; unlisted
     * codes check for erreur = code before a generic message carrying the status number.
     */
    private fun messageErreur(r: Web.Reponse): String = when (r.code) {
        0 -> L("Pas de connexion à plium.fr.")
        401 -> L("Session expirée : reconnectez-vous à votre compte Plium.")
        402 -> L("Ce compte n'a pas Plium Pro.")
        409 -> L("Trop d'appareils inscrits avec ce compte.")
        429 -> L("Trop d'essais, réessayez dans une heure.")
        else -> if (r.json?.let { texte(it, "erreur") } == "code")
            L("Code incorrect ou expiré.") else LS("plium.fr a répondu %@", r.code.toString())
    }

    /** Demande l'envoi d'un code de connexion à l'adresse donnée. */
    fun demanderCode(email: String, rappel: (String?) -> Unit) = enFond {
        // The callback receives null on success or the error text, always through ici.
        val corps = buildJsonObject {
            put("email", email.trim()); put("langue", Traductions.langue)
        }.toString()
        val r = Web.appel("$COMPTE?code", "POST", corps = corps)
        ici { rappel(if (r.ok) null else messageErreur(r)) }
    }

    fun connexion(email: String, code: String, rappel: (String?) -> Unit) = enFond {
        val corps = buildJsonObject {
            put("email", email.trim())
            // Only digits are kept, so a code typed with spaces or dashes still goes through.
            put("code", code.filter(Char::isDigit))
            put("appareil", model.plateforme.nomAppareil())
            put("plateforme", model.plateforme.nom)
        }.toString()
        val r = Web.appel("$COMPTE?connexion", "POST", corps = corps)
        val jeton = r.json?.let { texte(it, "jeton") }
        ici {
            // Success needs both an ok reply and a token; the token is stored before
            // apresConnexion so its calls already carry it.
            if (r.ok && jeton != null) {
                model.plateforme.ecrireSecret(SECRET_JETON, jeton)
                compte = lireCompte(r.json); garder()
                rappel(null)
                apresConnexion()
            } else rappel(messageErreur(r))
        }
    }

    /**
     * Pulls the synced settings, then registers tracking when the account is Pro or the device
     * already has a member to attach.
     */
    private fun apresConnexion() {
        recevoirReglages()
        if (isPro || membre != null) inscrireSuivi()
    }

    /** Relit l'état du compte ; reprend les réglages si le serveur en a une version plus récente. */
    fun rafraichirCompte(rappel: (() -> Unit)? = null) = enFond {
        // Without a session the callback still runs, so restaurer always gets an answer.
        if (!connecte) { ici { rappel?.invoke() }; return@enFond }
        val r = Web.appel("$COMPTE?etat", entetes = entetesCompte())
        ici {
            when {
                // An expired session clears the token and account; other failures keep the cached
                // account.
                r.code == 401 -> oublierSession()
                r.ok -> {
                    // Pro state before this refresh: tracking is registered when the plan has just
                    // turned Pro, or when it is Pro and no member exists yet.
                    val avant = compte?.pro ?: false
                    compte = lireCompte(r.json); garder()
                    if ((compte?.pro == true) && (!avant || membre == null)) inscrireSuivi()
                    // A higher account version means another device pushed settings; for example
                    // version 7 against local 5 pulls them.
                    if ((compte?.version ?: 0) > reglagesVersion) recevoirReglages()
                    if (membre != null) relever()
                }
            }
            // Runs after every outcome, errors included, so attendrePaiement keeps polling.
            rappel?.invoke()
        }
    }

    /**
     * Clears only the session; the tracking member stays, so tracking can go on without an
     * account.
     */
    private fun oublierSession() {
        model.plateforme.ecrireSecret(SECRET_JETON, null)
        compte = null; garder()
    }

    /** Ferme la session chez le serveur, puis sur cet appareil. */
    fun deconnexion() = enFond {
        // The reply is ignored: the local session is dropped even when the server could not be
        // reached.
        Web.appel("$COMPTE?deconnexion", "POST", entetesCompte(), "{}")
        ici { oublierSession() }
    }

    /** Supprime le compte chez le serveur, puis ferme la session. */
    fun supprimerCompte(rappel: (String?) -> Unit) = enFond {
        val r = Web.appel("$COMPTE?supprimer", "POST", entetesCompte(), "{}")
        ici {
            if (r.ok) { oublierSession(); rappel(null) } else rappel(messageErreur(r))
        }
    }

    /** Achat d'un plan : boutique intégrée si l'os l'a, Stripe sinon, les deux liés au compte. */
    fun acheter(formule: String, rappel: (String?) -> Unit) {
        // Plans are tied to the account, so no purchase starts without a session.
        if (!connecte) { rappel(L("Connectez-vous d'abord à votre compte Plium : Plium Pro y est rattaché, pour tous vos appareils.")); return }
        if (model.plateforme.achatsIntegres) {
            // Store path: the platform returns a purchase token that the server must verify before
            // the account turns Pro.
            model.plateforme.acheterPro(formule) { jeton, produit, erreur ->
                if (jeton == null) { rappel(erreur); return@acheterPro }
                enFond {
                    val corps = buildJsonObject {
                        // A missing product name is sent as pro.
                        put("jeton_achat", jeton); put("produit", produit ?: "pro")
                    }.toString()
                    val r = Web.appel("$COMPTE?achat=google", "POST", entetesCompte(), corps)
                    ici {
                        if (r.ok) {
                            // Keeps the previous account if the reply has none, then registers
                            // tracking and refreshes to pick up the new plan.
                            compte = lireCompte(r.json) ?: compte; garder()
                            inscrireSuivi(); rafraichirCompte(); rappel(null)
                        } else if (r.code == 0 || r.code >= 500) {
                            // Paiement pris par Google Play, mais pas encore vérifié par le serveur
                            rappel(L("Paiement reçu par Google Play. plium.fr n'a pas encore pu le vérifier : touchez « Restaurer les achats » dans un moment pour activer Plium Pro."))
                        }
                        else rappel(messageErreur(r))
                    }
                }
            }
        } else enFond {
            // Web path: the server answers with a checkout page address, which is opened, and the
            // account is then polled until Pro.
            val corps = buildJsonObject { put("formule", formule) }.toString()
            val r = Web.appel("$COMPTE?achat=stripe", "POST", entetesCompte(), corps)
            val url = r.json?.let { texte(it, "url") }
            ici {
                if (url == null) rappel(messageErreur(r))
                else { model.plateforme.ouvrirLien(url); rappel(null); attendrePaiement(0) }
            }
        }
    }

    /**
     * Without store purchases, restoring means re-reading the account and checking its plan.
     */
    fun restaurer(rappel: (String?) -> Unit) {
        if (!connecte) { rappel(L("Connectez-vous d'abord à votre compte Plium : Plium Pro y est rattaché, pour tous vos appareils.")); return }
        if (!model.plateforme.achatsIntegres) {
            rafraichirCompte { rappel(if (compte?.pro == true) null else L("Aucun abonnement trouvé pour ce compte.")) }
            return
        }
        // Each existing store purchase is resubmitted for verification, one after another on the
        // worker.
        model.plateforme.achatsExistants { liste ->
            if (liste.isEmpty()) { rappel(L("Aucun abonnement trouvé pour ce compte.")); return@achatsExistants }
            enFond {
                var erreur: String? = null
                for ((jeton, produit) in liste) {
                    val corps = buildJsonObject {
                        put("jeton_achat", jeton); put("produit", produit)
                    }.toString()
                    val r = Web.appel("$COMPTE?achat=google", "POST", entetesCompte(), corps)
                    // Accepted purchases update the account as they arrive; a later failure
                    // overwrites erreur, so only the last error is kept.
                    if (r.ok) ici { compte = lireCompte(r.json) ?: compte; garder() }
                    else erreur = messageErreur(r)
                }
                // The outcome is judged by the final account, not by each call: if any accepted
                // purchase made it Pro, the callback gets null.
                ici { inscrireSuivi(); rappel(if (compte?.pro == true) null else erreur) }
            }
        }
    }

    /** Après l'ouverture de la page Stripe : relit le compte toutes les dix secondes jusqu'à Pro, 30 essais au plus. */
    private fun attendrePaiement(essai: Int) {
        // Stops once Pro is seen or when the try counter goes past 30; each step waits 10 seconds.
        if (essai > 30 || compte?.pro == true) return
        java.util.Timer().schedule(object : java.util.TimerTask() {
            // The next wait is scheduled only from the refresh callback, so polls never overlap.
            override fun run() = rafraichirCompte {
                if (compte?.pro != true) attendrePaiement(essai + 1)
            }
        }, 10_000)
    }

    /** Gérer un abonnement : portail client Stripe, ou la page des abonnements de la boutique. */
    fun gerer() {
        // Store subscriptions are managed on the store's own page; any other source asks the
        // server for a portal page.
        if (compte?.proSource == "google") {
            model.plateforme.ouvrirLien("https://play.google.com/store/account/subscriptions?package=YOUR_PACKAGE_NAME"); return
        }
        if (compte?.proSource == "apple") {
            model.plateforme.ouvrirLien("https://apps.apple.com/account/subscriptions"); return
        }
        enFond {
            val r = Web.appel("$COMPTE?gerer", "POST", entetesCompte(), "{}")
            val url = r.json?.let { texte(it, "url") }
            // Without an address in the reply the error is shown as a banner, since there is no
            // callback.
            ici { if (url != null) model.plateforme.ouvrirLien(url) else model.banner = Banniere(messageErreur(r)) }
        }
    }


    // ─── Réglages et signatures entre appareils

    private fun suivisPartages(): List<TrackedMessage> {
        // Cut-off 120 days back in milliseconds: 120 × 24 × 60 × 60 × 1000 = 10 368 000 000.
        val limite = System.currentTimeMillis() - 120L * 24 * 60 * 60 * 1000
        // The 300 newest messages within that window, oldest first, with events stripped because
        // each device fetches events from the tracking server.
        return tracked
            .filter { it.sentAt > limite }
            .sortedBy { it.sentAt }
            .takeLast(300)
            .map { it.copy(events = emptyList()) }
    }

    /** Ajoute les suivis d'un autre appareil qu'on ne connaît pas encore, puis relève leurs événements. */
    private fun fusionnerSuivis(distants: List<TrackedMessage>?) {
        // Demo mode never merges, and an empty or missing list changes nothing.
        if (distants.isNullOrEmpty() || model.demo) return
        val connus = tracked.map { it.id }.toSet()
        val nouveaux = distants.filter { it.id !in connus }
        if (nouveaux.isEmpty()) return
        // Each new message starts with only its send event; the rest comes from relever.
        val ajouts = nouveaux.map { it.copy(events = listOf(TrackedEvent("envoi", it.sentAt))) }
        tracked = (tracked + ajouts).sortedBy { it.sentAt }
        garderSuivi()
        // The event cursor returns to 0 so the next relever refetches all events and fills in the
        // added messages; duplicates are skipped by serial there.
        apres = 0; garder()
        relever()
    }

    /** Après une modification locale : envoi différé de quatre secondes, chaque appel repousse le précédent. */
    fun envoyerReglagesPlusTard() {
        if (!connecte || model.demo) return
        // Cancelling the previous task debounces: three edits a second apart lead to a single push
        // four seconds after the last.
        envoiPrevu?.cancel()
        val tache = object : TimerTask() {
            // The timer thread only hands off to ici, so envoyerReglages reads the model where
            // state is changed.
            override fun run() = ici { envoyerReglages() }
        }
        envoiPrevu = tache
        minuteur.schedule(tache, 4000)
    }

    fun envoyerReglages() {
        if (!connecte || model.demo) return
        // The copy sent has demo off and the welcome marked as seen, so a receiving device neither
        // starts in demo nor shows the welcome again.
        val donnees = json.encodeToString(
            Synchro(model.reglages.copy(demonstration = false, bienvenueVue = true),
                model.signatures, model.templates, model.organisation.data, suivisPartages()))
        // The base version is read before going to the worker; a server whose version moved on can
        // answer 409.
        val base = reglagesVersion
        enFond {
            val corps = buildJsonObject { put("base", base); put("donnees", donnees) }.toString()
            val r = Web.appel("$COMPTE?reglages", "PUT", entetesCompte(), corps)
            ici {
                // A missing version in an ok reply keeps the local one; a 409 applies the copy
                // returned with it and schedules a new push.
                if (r.ok) { reglagesVersion = r.json?.let { entier(it, "version") } ?: reglagesVersion; garder() }
                else if (r.code == 409) { appliquerReglages(r.json); envoyerReglagesPlusTard() }
            }
        }
    }

    fun recevoirReglages() = enFond {
        if (!connecte) return@enFond
        val r = Web.appel("$COMPTE?reglages", entetes = entetesCompte())
        ici { if (r.ok) appliquerReglages(r.json) }
    }

    private fun appliquerReglages(o: JsonObject?) {
        val o = o ?: return
        val version = entier(o, "version")
        val donnees = texte(o, "donnees")
        // The version is stored before the data is parsed, so later pushes build on it even if
        // decoding fails.
        reglagesVersion = version; garder()
        if (donnees.isNullOrBlank()) { envoyerReglages(); return }   // jamais reçus : on pousse les siens
        // A payload that fails to decode is ignored and the model is left as it was.
        try {
            val s = json.decodeFromString<Synchro>(donnees)
            model.appliquerSynchro(s.reglages, s.signatures, s.templates, s.organisation)
            envoiPrevu?.cancel()   // reçus, pas à renvoyer (le 409 renvoie de lui-même)
            fusionnerSuivis(s.suivis)
        } catch (_: Exception) { }
    }


    // ─── Suivi d'emails : inscription, relevé, rejets

    private fun lireEtat(o: JsonObject?): TrackingState? {
        // Missing actif reads as true, and quota and maximum recipients are at least 1; day is
        // today because the server's count refers to today.
        val e = o?.get("etat") as? JsonObject ?: return null
        return TrackingState(
            active = oui(e, "actif") ?: true,
            reason = texte(e, "motif") ?: "",
            message = texte(e, "message") ?: "",
            quota = maxOf(1, entier(e, "quota")),
            sentToday = entier(e, "envoyes"),
            maxRecipients = maxOf(1, entier(e, "destinataires_max")),
            day = aujourdhui(),
            offered = oui(e, "offert"),
        )
    }

    /**
     * The suspension banner appears only on the change from active to inactive, so repeated
     * inactive replies do not repeat it; annoncer false silences it.
     */
    private fun appliquerEtat(e: TrackingState?, annoncer: Boolean = true) {
        val e = e ?: return
        val avant = etat.active
        etat = e; garder()
        if (annoncer && avant && !e.active) model.banner = Banniere(raisonCoupure())
    }

    /**
     * Any reason other than rejets or pause uses the generic text, with the server's message
     * appended after a space when it has one.
     */
    fun raisonCoupure(): String = when (etat.reason) {
        "rejets" -> L("Suivi suspendu : trop de vos mails suivis n'ont pas été distribués. Vos mails partent normalement, sans suivi. Écrivez à Plium pour le rétablir.")
        "pause" -> L("Le suivi est en pause pour tous les membres. Vos mails partent normalement, sans suivi.")
        else -> L("Suivi suspendu par Plium. Vos mails partent normalement, sans suivi.") +
            if (etat.message.isEmpty()) "" else " ${etat.message}"
    }

    /** Inscrit cet appareil au suivi, par le compte connecté. */
    fun inscrireSuivi() = enFond {
        if (!connecte) return@enFond
        // Status is set before the call so the interface shows progress while the worker waits.
        ici { statut = L("Activation du suivi…") }
        val r = Web.appel("$COMPTE?membre", "POST", entetesCompte(), "{}")
        ici {
            val o = r.json
            val id = o?.let { texte(it, "membre") }
            val cle = o?.let { texte(it, "cle") }
            val sig = o?.let { texte(it, "signature") }
            when {
                // A new member needs id, key and signature; it is written to the secret store
                // before being published to the state.
                r.ok && id != null && cle != null && sig != null -> {
                    val m = Membre(id, cle, sig)
                    model.plateforme.ecrireSecret(SECRET_MEMBRE, m.stocke)
                    membre = m
                    appliquerEtat(lireEtat(o), annoncer = false)
                    statut = L("Suivi activé."); relever()
                }
                // rattache means the server linked the existing member to the account, so only the
                // account is refreshed.
                r.ok && o != null && oui(o, "rattache") == true -> { compte = lireCompte(o) ?: compte; statut = null; relever() }
                // 402 (no Pro) stays silent, since registration is attempted after any sign-in.
                r.code == 402 -> statut = null
                else -> statut = LS("Échec : %@", messageErreur(r))
            }
        }
    }

    /** Inscription au suivi par code d'invitation. */
    fun inscrireParCode(code: String) = enFond {
        // Upper-cased with separators removed, so ab-12 cd is sent as AB12CD; an empty result
        // sends nothing.
        val propre = code.uppercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        if (propre.isEmpty()) return@enFond
        ici { statut = L("Inscription…") }
        val corps = buildJsonObject { put("code", propre) }.toString()
        val r = Web.appel("$SUIVI?inscription=1", "POST", corps = corps)
        ici {
            val o = r.json
            val id = o?.let { texte(it, "membre") }
            val cle = o?.let { texte(it, "cle") }
            val sig = o?.let { texte(it, "signature") }
            when {
                r.ok && id != null && cle != null && sig != null -> {
                    model.plateforme.ecrireSecret(SECRET_MEMBRE, Membre(id, cle, sig).stocke)
                    membre = Membre(id, cle, sig)
                    appliquerEtat(lireEtat(o), annoncer = false)
                    statut = L("Suivi activé.")
                    // With a session too, the member is then attached to the account through
                    // inscrireSuivi.
                    if (connecte) inscrireSuivi()
                }
                else -> statut = LS("Échec : %@",
                    if (r.code == 403) L("code d'invitation refusé ou déjà utilisé") else messageErreur(r))
            }
        }
    }

    /**
     * Without a member nothing is sent and a code 0 reply comes back, which callers treat as
     * failure; a body makes it a POST, otherwise GET.
     */
    private fun appelSuivi(action: String, requete: String = "", corps: String? = null): Web.Reponse {
        val m = membre ?: return Web.Reponse(0, null, "")
        // For action evenements with requete &apres=42 the query is ?evenements=1&apres=42.
        return Web.appel("$SUIVI?$action=1$requete", if (corps != null) "POST" else "GET",
            mapOf("X-Plium-Cle" to m.cle), corps)
    }

    private fun verifierEtat() = enFond {
        val r = appelSuivi("etat")
        ici {
            when {
                // A 401 drops the member from the secret store and the state, which turns tracking
                // off.
                r.code == 401 -> { model.plateforme.ecrireSecret(SECRET_MEMBRE, null); membre = null }
                r.ok -> appliquerEtat(lireEtat(r.json), annoncer = false)
            }
        }
    }

    /** Relève les nouveaux événements du suivi depuis le dernier relevé, puis renvoie les rejets en attente. */
    fun relever(rapport: Boolean = false): Unit = enFond {
        if (membre == null) return@enFond
        // Asks only for events with a serial after apres.
        val r = appelSuivi("evenements", "&apres=$apres")
        // Non-object entries are dropped before the result leaves the worker.
        val lignes = (r.json?.get("evenements") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        ici {
            when {
                r.code == 401 -> { model.plateforme.ecrireSecret(SECRET_MEMBRE, null); membre = null }
                // A failure is shown only when a report was asked for; background polls fail
                // silently.
                !r.ok -> if (rapport) statut = LS("Échec : %@", messageErreur(r))
                else -> {
                    // Each successful poll refreshes the tracking state, which can raise the
                    // suspension banner.
                    appliquerEtat(lireEtat(r.json))
                    var liste = tracked; var change = false
                    for (l in lignes) {
                        val serial = entier(l, "id")
                        // The cursor advances for every line, even those skipped below, so events
                        // for unknown messages are not fetched again.
                        apres = maxOf(apres, serial)
                        val id = texte(l, "suivi") ?: continue
                        val i = liste.indexOfFirst { it.id == id }
                        if (i < 0) continue
                        // Serial 0 is not a real identity, so events with it are never treated as
                        // duplicates.
                        if (liste[i].events.any { it.serial == serial && serial != 0 }) continue
                        val type = texte(l, "type") ?: continue
                        // Server times are seconds, turned into milliseconds: a quand of 90
                        // becomes 90 000.
                        val ev = TrackedEvent(
                            kind = type,
                            at = (long(l, "quand") ?: 0L) * 1000,
                            detail = texte(l, "detail") ?: "",
                            serial = serial)
                        // The list is copied before each replacement so the published list is
                        // never mutated.
                        liste = liste.toMutableList().also { it[i] = it[i].copy(events = it[i].events + ev) }
                        change = true
                    }
                    if (change) { tracked = liste; garderSuivi() }
                    // Saved even without new events, to keep the advanced cursor and the new
                    // state.
                    garder()
                    if (rapport) statut = LS("Connexion réussie. %@ nouveaux événements.", lignes.size.toString())
                    // A full page of 500 lines means more may be waiting, so the next page is
                    // requested at once from the new cursor.
                    if (lignes.size >= 500) relever()
                }
            }
        }
        // Queues a retry of pending bounces on every poll, whatever its outcome.
        envoyerRejets()
    }

    /** Injection au départ : renvoie le HTML à envoyer et l'identifiant de suivi du message s'il est suivi. */
    fun preparer(html: String?, destinataires: Int): Pair<String?, String?> {
        val m = membre
        // The mail goes out unchanged with no id when there is no HTML, tracking is not in place,
        // or in demo.
        if (html == null || !suiviEnPlace || m == null || model.demo) return html to null
        // Too many recipients or a reached daily quota also sends untracked, with a banner saying
        // why; with a quota of 50, the 51st mail of the day is untracked.
        val refus = when {
            destinataires > etat.maxRecipients ->
                LS("Plus de %@ destinataires : ce mail part sans suivi.", etat.maxRecipients.toString())
            suivisAujourdhui >= etat.quota ->
                LS("Limite de %@ mails suivis par jour atteinte : ce mail part sans suivi.", etat.quota.toString())
            else -> null
        }
        if (refus != null) { model.banner = Banniere(refus); return html to null }
        // The new id is built from the member id and returned so envoye can record it after
        // sending.
        val id = Tracking.newID(m.id)
        return Tracking.inject(html, SUIVI, id, m.signature, suiviLiens) to id
    }

    fun envoye(id: String?, messageID: String, accountID: String, sujet: String, a: List<String>) {
        // Only mails that got an id from preparer are recorded.
        if (id == null) return
        val maintenant = System.currentTimeMillis()
        tracked = tracked + TrackedMessage(
            id = id, messageID = messageID, accountID = accountID,
            subject = sujet, to = a, sentAt = maintenant,
            events = listOf(TrackedEvent("envoi", maintenant)))
        // The count goes through suivisAujourdhui, so the first send of a new day restarts at 1.
        etat = etat.copy(sentToday = suivisAujourdhui + 1, day = aujourdhui())
        garderSuivi(); garder()
        // The new message belongs to the shared list, so a settings push is scheduled.
        envoyerReglagesPlusTard()
        enFond {
            val corps = buildJsonObject {
                // The server receives only the id and the recipient count, and its reply updates
                // the quota state.
                put("id", id); put("destinataires", a.size)
            }.toString()
            val r = appelSuivi("envoi", corps = corps)
            ici { if (r.ok) appliquerEtat(lireEtat(r.json)) }
        }
    }

    /** Repère un avis de non-distribution (mailer-daemon, postmaster) pour un mail suivi et le signale au serveur. */
    fun verifierRejet(m: MessageMeta, texte: String) {
        // Only senders whose address starts with mailer-daemon or postmaster are examined.
        val from = m.from.email.lowercase(Locale.ROOT)
        if (!from.startsWith("mailer-daemon") && !from.startsWith("postmaster")) return
        val bas = texte.lowercase(Locale.ROOT)
        var liste = tracked; var change = false
        // Walks from the end of the list, where the newest sends are.
        for (i in liste.indices.reversed()) {
            val t = liste[i]
            // A tracked mail matches when sent from the same account at most 72 hours before the
            // notice and not after it, with no bounce yet and a recipient appearing in the
            // lower-cased notice text.
            if (t.accountID != m.accountID || m.date - t.sentAt > 72L * 60 * 60 * 1000) continue
            if (m.date < t.sentAt) continue
            if (t.events.any { it.kind == "rejet" }) continue
            if (t.to.none { bas.contains(it.lowercase(Locale.ROOT)) }) continue
            liste = liste.toMutableList().also {
                it[i] = t.copy(events = t.events + TrackedEvent("rejet", m.date, m.subject))
            }
            change = true
            // Queued for the server, so a report that fails is retried by the next envoyerRejets.
            rejetsEnAttente += t.id
        }
        if (change) { tracked = liste; garderSuivi(); envoyerRejets() }
    }

    private fun envoyerRejets() = enFond {
        // Iterates a snapshot, so ids added meanwhile wait for the next run; only ids the server
        // accepted are removed.
        for (id in rejetsEnAttente.toList()) {
            val corps = buildJsonObject { put("id", id) }.toString()
            val r = appelSuivi("rejet", corps = corps)
            if (r.ok) {
                rejetsEnAttente.remove(id)
                ici { appliquerEtat(lireEtat(r.json)) }
            }
        }
    }


    // ─── Vues du suivi

    /** Timeline du message sélectionné, si c'est le nôtre. */
    fun evenements(meta: MessageMeta): List<TrackedEvent>? {
        // An empty message id never matches, so messages without one show no timeline.
        return tracked.firstOrNull { it.messageID == meta.messageID && meta.messageID.isNotEmpty() }
            ?.events?.sortedBy { it.at }
    }

    /** Le message suivi auquel se rapporte ce message, d'après ses en-têtes References et In-Reply-To. */
    fun suiviLie(meta: MessageMeta): TrackedMessage? {
        // References and In-Reply-To are searched together; the last matching tracked message in
        // list order wins.
        val refs = (meta.references ?: emptyList()) + meta.inReplyTo
        return tracked.lastOrNull { t -> t.messageID.isNotEmpty() && refs.any { it == t.messageID } }
    }

    /** Chiffres d'une période : envois, ouvertures, clics. L'ouverture par relais Apple ne compte pas. */
    fun chiffres(depuis: Long): Triple<Int, Int, Int> {
        val recents = tracked.filter { it.sentAt >= depuis }
        // Counts messages, not events: a mail opened three times counts once, and one whose only
        // opens have detail relais-apple counts as unopened.
        val ouvertures = recents.count { t -> t.events.any { it.kind == "ouverture" && it.detail != "relais-apple" } }
        val clics = recents.count { t -> t.events.any { it.kind == "clic" } }
        return Triple(recents.size, ouvertures, clics)
    }

    /**
     * Document exchanged with the account for sync; the nullable fields default to null so
     * payloads without them still decode.
     */
    @Serializable
    private data class Synchro(
        val reglages: Reglages,
        val signatures: List<Signature>,
        val templates: List<Template>,
        val organisation: OrganisationData? = null,
        val suivis: List<TrackedMessage>? = null,
    )
}
