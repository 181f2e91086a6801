/*
 * Holds the mail client's observable state (accounts, per-account folder caches, drafts,
 * signatures, templates, settings) and the selection and navigation that the UI reads. demarrer
 * loads settings, picks the demo or real store and calls charger. charger reads everything from
 * Storage, rebuilds the search index and connects each account. It also schedules four repeating
 * timer tasks whose actions run through plateforme.principal. rafraichir syncs folders on the
 * account's worker, and appliquerReleve swaps in the new cache, feeds the index, and runs rules
 * and notifications for new inbox mail. Message actions change the local cache first through
 * changerLocal, then queue the server call through travail; demo mode skips the server. Sending
 * goes through an undo delay held in pendingSends before envoyerMaintenant runs.
 */
package fr.solrinix.plium.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.solrinix.plium.moteur.AccountCache
import fr.solrinix.plium.moteur.AccountSession
import fr.solrinix.plium.moteur.AccountWorker
import fr.solrinix.plium.moteur.AuthMethod
import fr.solrinix.plium.moteur.Credential
import fr.solrinix.plium.moteur.Draft
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.ImapFetched
import fr.solrinix.plium.moteur.InboxLine
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.MIME
import fr.solrinix.plium.moteur.MailAccount
import fr.solrinix.plium.moteur.MailAddress
import fr.solrinix.plium.moteur.MailCategory
import fr.solrinix.plium.moteur.MailError
import fr.solrinix.plium.moteur.MailFolderInfo
import fr.solrinix.plium.moteur.MailHints
import fr.solrinix.plium.moteur.MailLayout
import fr.solrinix.plium.moteur.MessageComposer
import fr.solrinix.plium.moteur.MessageMeta
import fr.solrinix.plium.moteur.OutgoingAttachment
import fr.solrinix.plium.moteur.OutgoingMessage
import fr.solrinix.plium.moteur.Signature
import fr.solrinix.plium.moteur.Storage
import fr.solrinix.plium.moteur.Template
import fr.solrinix.plium.moteur.Threading
import fr.solrinix.plium.moteur.Traductions
import fr.solrinix.plium.moteur.Triage
import java.io.File
import java.net.URLConnection
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Le modèle de l'application : comptes, dossiers, messages, brouillons et réglages, en état
 * Compose. Tout changement d'état passe par le fil principal (`plateforme.principal`) ; le
 * travail réseau de chaque compte passe par son AccountWorker, et l'IDLE par son InboxLine.
 */
class AppModel(val plateforme: Plateforme) {

    // ---- État observable ----
    var reglages by mutableStateOf(Reglages()); private set
    /**
     * True while Storage points at the demo folder; connections, refreshes and server calls are
     * skipped in that mode.
     */
    var demo by mutableStateOf(false); private set
    var ouverture by mutableStateOf(true)
    var page by mutableStateOf(Page.Mail)
    var statistiques by mutableStateOf(false)
    var banner by mutableStateOf<Banniere?>(null)
    var reglagesCompte by mutableStateOf<String?>(null)
    var searchText by mutableStateOf("")
    /**
     * Draft open in the editor; envoyer clears it, and the undo action of the send banner puts it
     * back.
     */
    var composing by mutableStateOf<Draft?>(null)
    var selectedAccountID by mutableStateOf<String?>(null)
    /**
     * Written only by select, which also starts loading opened for the same id.
     */
    var selectedMessageID by mutableStateOf<String?>(null); private set
    /**
     * Parsed content of the selected message, or its error text; an async load only writes it if
     * the selection still matches.
     */
    var opened by mutableStateOf<Ouvert?>(null); private set
    /**
     * Every change here is followed by Storage.saveDrafts, so the list and the stored file stay
     * equal.
     */
    var drafts by mutableStateOf(listOf<Draft>()); private set
    var signatures by mutableStateOf(listOf<Signature>()); private set
    var templates by mutableStateOf(listOf<Template>()); private set
    /** Augmenté quand la photo de fond change, pour relire l'image. */
    var fondStamp by mutableStateOf(0)
    /** Dossier affiché : un dossier précis, sinon le dossier de ce rôle dans chaque compte visible. */
    var roleCourant by mutableStateOf(FolderRole.inbox); private set
    /**
     * When set, it takes over from roleCourant in visibleMessages, and its path is synced even by
     * a non-complete refresh.
     */
    var dossierCourant by mutableStateOf<MailFolderInfo?>(null); private set
    /**
     * Unsorted; callers outside use accounts, which applies the user's order.
     */
    private var comptes by mutableStateOf(listOf<MailAccount>())
    /**
     * Per-account cache keyed by account id, always replaced by a new map so Compose sees the
     * change.
     */
    private var caches by mutableStateOf(mapOf<String, AccountCache>())

    /** Envois en attente d'annulation, par identifiant de brouillon. */
    val pendingSends = HashMap<String, TimerTask>()

    val images = Images(plateforme)
    val organisation = Organisation(this)
    val services = PliumServices(this)
    val ia = IA(this)
    /**
     * Kept in step with the caches by charger, appliquerReleve, changerLocal and
     * chercherSurServeur; message() falls back to it for ids found only by search.
     */
    private val index = IndexRecherche()

    /**
     * Set by demarrer; fondPhoto needs it, while modifierReglages checks isInitialized before
     * writing.
     */
    private lateinit var racine: File
    /**
     * Daemon timer; its tasks only post work to the main thread and touch no state themselves.
     */
    private var minuteur = Timer("plium-minuteur", true)
    /**
     * A connected account has an entry here; appliquerReleve and indexerLot check for it, so
     * results arriving after a disconnect are dropped.
     */
    private class Connexion(val worker: AccountWorker, val ligne: InboxLine)
    private val connexions = HashMap<String, Connexion>()
    /**
     * Accounts with a refresh in flight; rafraichir uses add() as a guard, so a second request
     * during a refresh is ignored.
     */
    private val releves = HashSet<String>()
    /**
     * Accounts whose batch indexing was started since the last deconnecter; it starts after the
     * first refresh applied.
     */
    private val indexes = HashSet<String>()
    /**
     * Draft ids being sent now, so checkScheduled and a timer SendAction cannot send the same
     * draft twice.
     */
    private val envois = HashSet<String>()
    /** Message-ID des messages ramenés par une annulation : à leur retour, ce ne sont pas des arrivées (ni règles ni annonce). */
    private val ramenes = HashSet<String>()

    /**
     * Recomputed on each read with OrdonnerComparator over reglages.ordreComptes.
     */
    val accounts: List<MailAccount> get() = comptes.sortedWith(OrdonnerComparator(reglages.ordreComptes))

    /**
     * Used to format the date in reply citations.
     */
    fun locale(): Locale = Locale.forLanguageTag(Traductions.langue)

    // ---- Démarrage, arrêt, démonstration ----

    /** [dossier] : le dossier Plium (services.json) ; les données vont dans dossier/donnees. */
    fun demarrer(dossier: File) {
        // Set first: modifierReglages, called further down by charger paths, only writes
        // reglages.json once racine exists.
        racine = dossier
        // A missing or unreadable reglages.json falls back to default settings.
        reglages = Storage.json.runCatching {
            decodeFromString(Reglages.serializer(), File(dossier, "reglages.json").readText())
        }.getOrDefault(Reglages())
        // The language is chosen before services start and before any translated text is built.
        Traductions.choisir(reglages.langue, plateforme.langueSysteme()) { plateforme.ressource(it) }
        services.demarrer(dossier)
        demo = reglages.demonstration
        // Demo.ecrire runs after the demo store is installed and before charger reads from it.
        if (demo) { Storage.install(File(dossier, "demo")); Demo.ecrire(this) }
        else Storage.install(File(dossier, "donnees"))
        charger()
        ouverture = reglages.animationOuverture
        plateforme.releveEnFond(reglages.releveEnFond)
        // Schedules a fixed-delay repeating task whose action runs through plateforme.principal,
        // so the timer thread never changes state itself.
        fun tous(ms: Long, action: () -> Unit) = minuteur.schedule(object : TimerTask() {
            override fun run() = plateforme.principal(action)
        }, ms, ms)
        // The first delay equals the period, so for example the five-minute task first fires five
        // minutes after start.
        tous(5 * 60_000L, DemarrerRafraichir(this))
        tous(15 * 60_000L, DemarrerReleve(this))
        tous(60_000L, DemarrerRevenus(this))
        tous(30_000L, DemarrerVerifierPlanifies(this))
        // Raw message pruning runs on a daemon thread so start-up does not wait for it.
        Thread { Storage.pruneRawMessages() }.apply { isDaemon = true }.start()
    }

    /**
     * Stops the timer, closes every connection, then saves the search index.
     */
    fun arreter() {
        minuteur.cancel()
        deconnecter()
        // deconnecter leaves the caches in place, so folders() still returns every account's
        // folders for this save.
        index.enregistrer(accounts.flatMap { folders(it.id) })
    }

    /**
     * deconnecter clears connexions before the store changes, so refresh results still in flight
     * are dropped by appliquerReleve instead of being written into the demo store.
     */
    fun entrerDemonstration() {
        if (demo) return
        deconnecter()
        Storage.install(File(racine, "demo"))
        demo = true
        Demo.ecrire(this)
        // Persisting the flag makes the next demarrer reopen the demo store.
        modifierReglages { it.copy(demonstration = true) }
        charger()
    }

    fun quitterDemonstration() {
        if (!demo) return
        deconnecter()
        // Back to the real data folder; charger then reconnects the real accounts.
        Storage.install(File(racine, "donnees"))
        demo = false
        modifierReglages { it.copy(demonstration = false) }
        charger()
    }

    /** Relit tout depuis Storage, puis se connecte aux comptes (hors démonstration). */
    private fun charger() {
        // Rebuilds all state from the store now installed.
        comptes = Storage.loadAccounts()
        caches = comptes.associate { it.id to Storage.loadCache(it.id) }
        drafts = Storage.loadDrafts()
        signatures = Storage.loadSignatures()
        templates = Storage.loadTemplates()
        organisation.charger()
        // The index is first loaded for all cached folders, then each folder's cached messages are
        // upserted into it.
        val dossiers = caches.values.flatMap { it.folders }
        index.charger(dossiers)
        for (c in caches.values) for (f in c.folders) index.upsert(f, c.messages.filter { it.folderPath == f.path })
        // Navigation is reset; select(null) also clears opened.
        selectedAccountID = null; searchText = ""; dossierCourant = null; roleCourant = FolderRole.inbox
        select(null)
        page = Page.Mail
        // Only outside demo: connect each account, then a non-complete refresh of all of them.
        if (!demo) { comptes.forEach { connecter(it) }; refreshAll(false) }
    }

    /** Ajoute (ou remplace) un compte avec son mot de passe ou ses jetons OAuth, puis le relève. */
    fun ajouterCompte(a: MailAccount, secret: String?, jetons: OAuthTokens?) {
        // OAuth tokens are stored as JSON under the account's key; without tokens, the password
        // string is stored.
        plateforme.ecrireSecret(cleSecret(a.id),
            jetons?.let { Storage.json.encodeToString(OAuthTokens.serializer(), it) } ?: secret)
        // Leaves demo first when it is active; that reloads the real store before the account list
        // changes.
        quitterDemonstration()
        // An account with the same id is replaced, not duplicated.
        comptes = comptes.filterNot { it.id == a.id } + a
        Storage.saveAccounts(comptes)
        // The old connection is stopped and removed; connecter would otherwise return early and
        // keep the old session.
        connexions.remove(a.id)?.let { arreterConnexion(it) }
        connecter(a)
        rafraichir(a, false)
        page = Page.Mail
    }

    // ---- Comptes et connexions ----

    private fun credential(a: MailAccount, cle: String): Credential {
        // A missing secret raises an authentication error, which reaches the banner through the
        // worker result.
        val secret = plateforme.lireSecret(cle) ?: throw MailError.Authentication(L("mot de passe introuvable"))
        // Password accounts use the stored string as is; OAuth accounts store JSON tokens.
        if (a.auth != AuthMethod.oauth || a.oauth == null) return Credential.Password(secret)
        val jetons = Storage.json.decodeFromString(OAuthTokens.serializer(), secret)
        // OAuth.fresh gets a callback that writes refreshed tokens back under the same key, so the
        // next call starts from them.
        return Credential.OAuthToken(OAuth.fresh(a.oauth, jetons) {
            plateforme.ecrireSecret(cle, Storage.json.encodeToString(OAuthTokens.serializer(), it))
        }.accessToken)
    }

    /**
     * The credential lambdas read the secret on each call, not when the session is built;
     * smtpCredential uses the separate sending key.
     */
    private fun session(a: MailAccount) = AccountSession(a) { credential(a, cleSecret(a.id)) }
        .also { s -> s.smtpCredential = { credential(a, cleSecretEnvoi(a.id)) } }

    /**
     * Does nothing for an account already connected, so repeated calls are harmless.
     */
    private fun connecter(a: MailAccount) {
        if (a.id in connexions) return
        // The worker and the inbox line each get their own session.
        val c = Connexion(AccountWorker(session(a), AppModelConnecterWorker(plateforme)),
            InboxLine(session(a), AppModelConnecterLine(plateforme)))
        connexions[a.id] = c
        // Before the first refresh the cache has no inbox, so "INBOX" is used; the callback looks
        // the account up again by id to use its current value.
        c.ligne.start(folder(a.id, FolderRole.inbox)?.path ?: "INBOX") { account(a.id)?.let { rafraichir(it, false) } }
    }

    /**
     * The line stops here; the worker stops on a separate daemon thread, so this returns without
     * waiting for it.
     */
    private fun arreterConnexion(c: Connexion) {
        c.ligne.stop()
        Thread { c.worker.stop() }.apply { isDaemon = true }.start()
    }

    /**
     * Also cancels undo-delay sends that have not fired, so those drafts are not sent.
     */
    private fun deconnecter() {
        connexions.values.forEach { arreterConnexion(it) }
        // Clearing releves and indexes lets the next connection refresh and index again from the
        // start.
        connexions.clear(); releves.clear(); indexes.clear()
        pendingSends.values.forEach { it.cancel() }; pendingSends.clear()
    }

    /** Confie un travail au compte ; une erreur s'affiche en bannière. */
    private fun <T> travail(accountID: String, work: (AccountSession) -> T, fini: (T) -> Unit = {}) {
        // Without a connection the work is dropped and fini is never called.
        val c = connexions[accountID] ?: return
        // A failure shows the exception message, or its toString when there is none.
        c.worker.run(work) { r -> r.fold(fini) { e -> banner = Banniere(e.message ?: e.toString()) } }
    }

    fun account(id: String): MailAccount? = comptes.firstOrNull { it.id == id }

    fun folders(accountID: String): List<MailFolderInfo> = caches[accountID]?.folders.orEmpty()

    fun folder(accountID: String, role: FolderRole): MailFolderInfo? = folders(accountID).firstOrNull { it.role == role }

    fun allMessages(): List<MessageMeta> = accounts.flatMap { caches[it.id]?.messages.orEmpty() }

    /**
     * Cached messages are searched first, then the index, so search hits outside the caches still
     * resolve.
     */
    fun message(id: String?): MessageMeta? =
        if (id == null) null else allMessages().firstOrNull { it.id == id } ?: index.parID(id)

    /**
     * Sending addresses plus the login name; an unknown account gives an empty set.
     */
    private fun own(accountID: String): Set<String> =
        account(accountID)?.let { (it.sendingAddresses + it.username).toSet() }.orEmpty()

    /**
     * Threading only sees messages of the same account.
     */
    fun conversation(meta: MessageMeta): List<MessageMeta> =
        Threading.conversation(meta, allMessages().filter { it.accountID == meta.accountID }, own(meta.accountID))

    /**
     * A message counts as outgoing if the account owns its sender address or it sits in the
     * account's sent folder.
     */
    fun isOutgoing(m: MessageMeta): Boolean =
        account(m.accountID)?.owns(m.from.email) == true || folder(m.accountID, FolderRole.sent)?.path == m.folderPath

    /**
     * A stored category wins; otherwise Triage classifies from sender and subject with empty
     * hints.
     */
    fun category(m: MessageMeta): MailCategory = m.category ?: Triage.classify(m.from.email, m.subject, MailHints())

    fun templateFor(account: MailAccount): Template? = templates.firstOrNull { it.id == account.defaultTemplateID }

    /** Non lus des boîtes de réception, pour le titre de la fenêtre. */
    fun nonLus(): Int = accounts.sumOf { a ->
        val inbox = folder(a.id, FolderRole.inbox)?.path
        // Counts unseen messages whose folder path equals that account's inbox path.
        caches[a.id]?.messages.orEmpty().count { it.folderPath == inbox && !it.seen }
    }

    /**
     * Same count for any one folder, matched by account id and path.
     */
    fun nonLus(f: MailFolderInfo): Int = caches[f.accountID]?.messages.orEmpty().count { it.folderPath == f.path && !it.seen }

    /** Adresses déjà vues commençant par (ou contenant) [debut], les plus fréquentes d'abord. */
    fun suggestions(debut: String): List<MailAddress> {
        // Matching is case-insensitive on the trimmed input; blank input gives no suggestions.
        val d = debut.trim().lowercase()
        if (d.isEmpty()) return emptyList()
        val vues = HashMap<String, Pair<MailAddress, Int>>()
        for (m in allMessages()) for (x in listOf(m.from) + m.to + m.cc) {
            val k = x.email.lowercase()
            // The key is the lowercased email, so case variants add to one count; the address
            // object kept is the last one seen.
            if (k.contains(d) || x.name.lowercase().contains(d)) vues[k] = x to (vues[k]?.second ?: 0) + 1
        }
        // Sorted with SuggestionsComparator and cut to eight.
        return vues.values.sortedWith(SuggestionsComparator()).take(8).map { it.first }
    }

    // ---- Relève ----

    /** [complet] : relever aussi tous les dossiers personnels, pas seulement les dossiers à rôle et celui affiché. */
    fun refreshAll(complet: Boolean) {
        // No-op in demo mode, where there are no connections.
        if (demo) return
        accounts.forEach { rafraichir(it, complet) }
    }

    private fun rafraichir(a: MailAccount, complet: Boolean) {
        val c = connexions[a.id] ?: return
        // add returns false when this account is already refreshing; that request is then dropped.
        if (!releves.add(a.id)) return
        // Snapshot taken on the calling side; the worker only reads it, and appliquerReleve
        // compares against it.
        val avant = caches[a.id] ?: AccountCache()
        // Read before the work is queued, so the worker never reads dossierCourant itself.
        val courant = dossierCourant?.path
        c.worker.run({ s ->
            val dossiers = s.listFolders()
            val messages = ArrayList<MessageMeta>()
            // Copy of the previous UIDVALIDITY values; folders that are not synced keep theirs.
            val validites = HashMap(avant.uidValidity)
            for (f in dossiers) {
                val connus = avant.messages.filter { it.folderPath == f.path }
                // Skipped folders keep their cached messages as they are; with complet false an
                // "other" folder is synced only if it is the one displayed, e.g. "Projets" on
                // screen is synced while "Voyages" keeps its cached list.
                if (!f.selectable || f.role == FolderRole.all ||
                    (!complet && f.role == FolderRole.other && f.path != courant)) { messages += connus; continue }
                // syncFolder gets the known messages and the previous validity, and returns the
                // new list and validity.
                val (metas, v) = s.syncFolder(f, connus, avant.uidValidity[f.path])
                messages += metas; validites[f.path] = v
            }
            // Built only from folders the server still lists, so a folder gone from the server
            // drops out with its messages.
            AccountCache(dossiers, messages, validites)
        }) { r ->
            releves.remove(a.id)
            r.onFailure { banner = Banniere("${a.label} : ${it.message ?: it}") }
            r.onSuccess { appliquerReleve(a, avant, it) }
        }
    }

    private fun appliquerReleve(a: MailAccount, avant: AccountCache, cache: AccountCache) {
        // A result for an account disconnected meanwhile is discarded.
        if (a.id !in connexions) return
        caches = caches + (a.id to cache)
        Storage.saveCache(cache, a.id)
        // New messages are those whose id was not in the snapshot taken before the refresh.
        val connus = avant.messages.map { it.id }.toSet()
        val nouveaux = cache.messages.filter { it.id !in connus }
        // Only new messages are sent to the index, each with its folder's UIDVALIDITY.
        for (f in cache.folders) index.upsert(f, nouveaux.filter { it.folderPath == f.path }, cache.uidValidity[f.path])
        // Saving the index happens on a daemon thread.
        Thread { index.enregistrer(cache.folders) }.apply { isDaemon = true }.start()
        val inbox = folder(a.id, FolderRole.inbox)?.path
        // Au premier remplissage du cache, rien n'est annoncé.
        val arrives = if (avant.messages.isEmpty()) emptyList()
            else nouveaux.filter { it.folderPath == inbox && !it.seen && it.messageID !in ramenes }.sortedWith(AnnoncerComparator())
        // Arrivals go through the reject check, then the organisation's rules, then notifications,
        // in that order.
        arrives.forEach { services.verifierRejet(it, it.preview) }
        organisation.appliquerRegles(arrives)
        annoncer(a, arrives)
        // Batch indexing starts once per connection, after the first refresh applied.
        if (indexes.add(a.id)) indexerLot(a.id)
    }

    private fun annoncer(a: MailAccount, arrives: List<MessageMeta>) {
        // The global switch off silences every account.
        if (!reglages.notifications) return
        // An account with no stored settings uses ReglagesCompte defaults.
        val rc = reglages.comptes[a.id] ?: ReglagesCompte()
        val prioritaires = reglages.prioritaires.map { it.lowercase() }
        for (m in arrives) {
            // persons uses the computed category; priority compares the lowercased sender with the
            // lowercased priority list.
            val oui = when (rc.notify) {
                NotifyLevel.all -> true
                NotifyLevel.persons -> category(m) == MailCategory.person
                NotifyLevel.priority -> m.from.email.lowercase() in prioritaires
                NotifyLevel.none -> false
            }
            // With apercu off, the notification shows a generic text instead of the subject.
            if (oui) plateforme.notifier(m.from.display, if (rc.apercu) m.subject else L("Nouveau message"), m.id, a.label)
        }
    }

    /** Un lot de l'index de recherche : relevé des dossiers, en-têtes des mails absents ; se replanifie tant qu'il en reste. */
    fun indexerLot(accountID: String) {
        // Without a connection, indexing stops.
        val c = connexions[accountID] ?: return
        val dossiers = folders(accountID).filter { it.selectable && it.role != FolderRole.all }
        // On the worker, the first folder where reconcile reports missing messages gives a batch
        // of headers for at most 100 of them.
        c.worker.run({ s ->
            var lot: Pair<MailFolderInfo, List<MessageMeta>>? = null
            for (f in dossiers) {
                val manquants = index.reconcile(f, s.survey(f))
                if (manquants.isNotEmpty()) { lot = f to s.headerMetas(f, manquants.take(100)); break }
            }
            // Null once no folder has anything missing.
            lot
        }) { r ->
            val lot = r.getOrNull()
            // On failure getOrNull gives null, so nothing is indexed.
            lot?.let { (f, metas) -> index.upsert(f, metas) }
            Thread { index.enregistrer(dossiers) }.apply { isDaemon = true }.start()
            // The next batch is scheduled two seconds later only while a batch was found and the
            // account is still connected; a null result ends the chain.
            if (lot != null && accountID in connexions) minuteur.schedule(IndexerLotTask(this, accountID), 2_000)
        }
    }

    fun reportsRevenus() {
        // A banner lists the subjects of the messages that came back.
        val revenus = organisation.verifierReports()
        if (revenus.isNotEmpty()) banner = Banniere(LS("De retour : %@", revenus.joinToString(", ") { it.subject }))
    }

    // ---- Navigation et sélection ----

    fun show(role: FolderRole) {
        // Clears any specific folder, smart view and search, so visibleMessages falls back to the
        // role across accounts.
        roleCourant = role; dossierCourant = null
        organisation.smartView = null; searchText = ""
        select(null)
    }

    fun show(view: SmartView) {
        // The smart view takes over; search text is cleared because it has priority in
        // visibleMessages.
        organisation.smartView = view; searchText = ""
        select(null)
    }

    fun show(f: MailFolderInfo) {
        // dossierCourant is set before rafraichir, so the non-complete refresh sees this folder as
        // displayed and syncs it.
        dossierCourant = f; roleCourant = f.role
        organisation.smartView = null; searchText = ""
        organisation.noteFolder(f)
        select(null)
        // Only "other" folders need this: role folders are synced on each refresh already.
        if (f.role == FolderRole.other) account(f.accountID)?.let { rafraichir(it, false) }
    }

    fun visibleMessages(): List<MessageMeta> {
        // Priority: search text, then smart view, then a specific folder, then the current role.
        val texte = searchText.trim()
        if (texte.isNotEmpty()) {
            val f = organisation.filters
            // The index is searched in every account when everywhere is on or none is selected;
            // server hits are added only while their text equals the current one.
            val trouves = index.chercher(texte, if (f.everywhere) null else selectedAccountID?.let { setOf(it) }) +
                serveur.second.takeIf { serveur.first == texte }.orEmpty()
            // Les mots sont déjà trouvés dans la ligne de l'index : le champ choisi les restreint.
            return organisation.filtre(trouves.distinctBy { it.id },
                if (f.field == SearchField.all) emptyList() else IndexRecherche.Requete.lire(texte).mots)
                .sortedWith(VisibleMessagesUidComparator(VisibleMessagesDateComparator()))
        }
        // A smart view supplies its own list.
        organisation.smartView?.let { return organisation.smartMessages(it) }
        // In an inbox, snoozed messages are hidden.
        dossierCourant?.let { f ->
            val inbox = f.role == FolderRole.inbox
            return caches[f.accountID]?.messages.orEmpty()
                .filter { it.folderPath == f.path && !(inbox && organisation.snoozedUntil(it) != null) }
                .sortedWith(VisibleMessagesUidComparator(VisibleMessagesComparator(inbox, this)))
        }
        // All accounts when none is selected, else only the selected one.
        val portee = accounts.filter { selectedAccountID == null || it.id == selectedAccountID }
        // Flagged messages are gathered from every folder, not from a folder path.
        if (roleCourant == FolderRole.flagged)
            return portee.flatMap { caches[it.id]?.messages.orEmpty() }.filter { it.flagged }.sortedWith(FlaggedComparator())
        val inbox = roleCourant == FolderRole.inbox
        return portee.flatMap { a ->
            val chemin = folder(a.id, roleCourant)?.path
            caches[a.id]?.messages.orEmpty().filter { it.folderPath == chemin }
        }.filter { !(inbox && organisation.snoozedUntil(it) != null) }
            .sortedWith(VisibleMessagesUidComparator(VisibleMessagesComparator(inbox, this)))
    }

    /** Dernière recherche sur le serveur : son texte et ses trouvailles, ajoutées à la liste tant que le texte reste. */
    private var serveur by mutableStateOf("" to listOf<MessageMeta>())

    /** Cherche les mots du champ de recherche (sans les clés) sur le serveur, dans le dossier affiché de chaque compte. */
    fun chercherSurServeur() {
        // Words containing ':' are search keys and are left out; "from:ann rapport budget" sends
        // "rapport budget".
        val texte = searchText.trim()
        val mots = texte.split(Regex("\\s+")).filter { ':' !in it }.joinToString(" ")
        // Earlier server results are cleared even when nothing is left to search.
        serveur = texte to emptyList()
        if (mots.isEmpty()) return
        // Same account scope as visibleMessages.
        for (a in accounts.filter { organisation.filters.everywhere || selectedAccountID == null || it.id == selectedAccountID }) {
            // The displayed folder if it belongs to this account, else the account's folder for
            // the role; an account with neither is skipped.
            val f = dossierCourant?.takeIf { it.accountID == a.id } ?: folder(a.id, roleCourant) ?: continue
            travail(a.id, { it.search(f, mots) }) { r ->
                index.upsert(f, r)
                // Results are indexed in every case but shown only if the search text has not
                // changed since.
                if (serveur.first == texte) serveur = texte to (serveur.second + r)
            }
        }
    }

    /** Sélectionne un message (null : aucun) et charge son contenu dans [opened]. */
    fun select(id: String?) {
        // The id is set even when no message matches, and opened then becomes null.
        selectedMessageID = id
        val m = message(id)
        if (m == null) { opened = null; return }
        // Selecting the message already open does not reload it.
        if (opened?.id == m.id) return
        // Cleared before loading so the reader never shows the previous message.
        opened = null
        val fichier = Storage.rawMessageFile(m)
        val fini: (Result<ByteArray>) -> Unit = { r ->
            if (selectedMessageID == m.id) {
                val lu = r.mapCatching { MIME.parse(it) }
                opened = Ouvert(m.id, lu.getOrNull(), lu.exceptionOrNull()?.let { it.message ?: it.toString() })
                lu.getOrNull()?.let { services.verifierRejet(m, it.textBody ?: MIME.plainText(it.htmlBody ?: "")) }
            }
        }
        val c = connexions[m.accountID]
        when {
            // A cached raw file is read at once; otherwise it is fetched on the worker and written
            // to the cache for next time.
            fichier.exists() -> fini(runCatching { fichier.readBytes() })
            c != null -> c.worker.run({ s -> s.fetchRaw(m.folderPath, m.uid).also { fichier.writeBytes(it) } }, fini)
            else -> fini(Result.failure(MailError.Connection(L("compte hors ligne"))))
        }
        // Marked seen on selection, whether or not the content loaded.
        if (!m.seen) setSeen(m, true)
    }

    /**
     * Five messages, none selected: delta -1 selects the last; selected at index 3, delta +5
     * clamps to index 4.
     */
    fun moveSelection(delta: Int) {
        val liste = visibleMessages()
        if (liste.isEmpty()) return
        val i = liste.indexOfFirst { it.id == selectedMessageID }
        val j = if (i < 0) (if (delta > 0) 0 else liste.size - 1) else (i + delta).coerceIn(0, liste.size - 1)
        select(liste[j].id)
    }

    fun closeReader() = select(null)

    // ---- Actions sur les messages ----

    private fun changerLocal(accountID: String, change: (List<MessageMeta>) -> List<MessageMeta>) {
        // Unknown account: nothing changes.
        val c = caches[accountID] ?: return
        val nouveau = c.copy(messages = change(c.messages))
        caches = caches + (accountID to nouveau)
        Storage.saveCache(nouveau, accountID)
        // L'index de recherche suit : messages partis retirés, nouveaux ou changés déposés.
        val ids = nouveau.messages.map { it.id }.toSet()
        // Messages gone from the list are removed from the index by the id part before the last
        // '|' and by uid.
        c.messages.filter { it.id !in ids }.forEach { index.retirer(it.id.substringBeforeLast('|'), listOf(it.uid)) }
        // Entries compare by value, so any changed field, like seen after setSeen, makes a message
        // count as new and be upserted into its folder again.
        val avant = c.messages.toHashSet()
        nouveau.messages.filter { it !in avant }.groupBy { it.folderPath }
            .forEach { (chemin, ms) -> c.folders.firstOrNull { it.path == chemin }?.let { index.upsert(it, ms) } }
    }

    /** Si [m] est sélectionné, la sélection passe au suivant de la liste. */
    private fun quitterSelection(m: MessageMeta) {
        // Called before the local removal, since it finds the message's position in
        // visibleMessages; it moves to the next message, else the previous, else none.
        if (selectedMessageID != m.id) return
        val liste = visibleMessages()
        val i = liste.indexOfFirst { it.id == m.id }
        select((liste.getOrNull(i + 1) ?: liste.getOrNull(i - 1))?.id)
    }

    /** Démonstration : le message change de dossier localement, avec son fichier. */
    private fun refiler(m: MessageMeta, chemin: String): MessageMeta {
        // Demo only: the id is rebuilt from account, new path and uid, and the raw file is renamed
        // to match.
        val copie = m.copy(folderPath = chemin, id = MessageMeta.makeID(m.accountID, chemin, m.uid))
        Storage.rawMessageFile(m).renameTo(Storage.rawMessageFile(copie))
        changerLocal(m.accountID) { l -> l.filterNot { it.id == m.id } + copie }
        return copie
    }

    /**
     * The server call is queued after the local change, so the list updates at once.
     */
    fun move(m: MessageMeta, dest: MailFolderInfo, banniere: String) {
        // Moving to the same folder does nothing.
        if (dest.path == m.folderPath) return
        quitterSelection(m)
        if (demo) {
            val copie = refiler(m, dest.path)
            // Undo in demo moves the copy back to the original path.
            banner = Banniere(banniere, { refiler(copie, m.folderPath) })
            return
        }
        changerLocal(m.accountID) { l -> l.filterNot { it.id == m.id } }
        // With the account gone, the local removal stays and no server move is queued.
        val a = account(m.accountID) ?: return
        travail(m.accountID, { it.move(m.folderPath, listOf(m.uid), dest.path) })
        // Le retour retrouve le message par son Message-ID : sans lui, pas d'annulation (elle en ramènerait un autre).
        banner = Banniere(banniere, if (m.messageID.isEmpty()) null else {
            { ramenes += m.messageID; travail(m.accountID, { it.moveBack(m.messageID, dest.path, m.folderPath) }) { rafraichir(a, false) } }
        })
    }

    /**
     * Outside the trash a message is moved there with undo; already in trash, or with no trash
     * folder, it is deleted for good with no undo.
     */
    fun trash(id: String) {
        val m = message(id) ?: return
        val corbeille = folder(m.accountID, FolderRole.trash)
        if (corbeille != null && corbeille.path != m.folderPath) { move(m, corbeille, L("Mis à la corbeille")); return }
        quitterSelection(m)
        changerLocal(m.accountID) { l -> l.filterNot { it.id == m.id } }
        if (!demo) travail(m.accountID, { it.deletePermanently(m.folderPath, listOf(m.uid)) })
        banner = Banniere(L("Supprimé définitivement"))
    }

    /**
     * Accounts with no archive folder get a banner and the message stays.
     */
    fun archive(id: String) {
        val m = message(id) ?: return
        val archives = folder(m.accountID, FolderRole.archive)
        if (archives == null) banner = Banniere(L("Aucun dossier Archives sur ce compte"))
        else move(m, archives, L("Archivé"))
    }

    /**
     * Local first, then the \Seen flag on the server outside demo.
     */
    fun setSeen(m: MessageMeta, seen: Boolean) {
        changerLocal(m.accountID) { l -> l.map { if (it.id == m.id) it.copy(seen = seen) else it } }
        if (!demo) travail(m.accountID, { it.setFlags(m.folderPath, listOf(m.uid), listOf("\\Seen"), seen) })
    }

    /**
     * Both the local change and the server flag use m.flagged read before the change, so they set
     * the same value.
     */
    fun toggleFlag(id: String) {
        val m = message(id) ?: return
        changerLocal(m.accountID) { l -> l.map { if (it.id == m.id) it.copy(flagged = !m.flagged) else it } }
        if (!demo) travail(m.accountID, { it.setFlags(m.folderPath, listOf(m.uid), listOf("\\Flagged"), !m.flagged) })
    }

    // ---- Brouillons et envoi ----

    private fun compteParDefaut(): MailAccount? = selectedAccountID?.let { account(it) } ?: accounts.firstOrNull()

    /** Ouvre un brouillon neuf (adressé à [to]) et le renvoie ; null sans compte. */
    fun newDraft(to: String? = null): Draft? {
        // Uses the selected account, else the first in order; the template supplies Cc, subject,
        // body and signature when present.
        val a = compteParDefaut() ?: return null
        val modele = templateFor(a)
        val d = Draft(
            accountID = a.id, fromAddress = a.address, to = listOfNotNull(to),
            cc = modele?.cc.orEmpty(), subject = modele?.subject.orEmpty(),
            body = modele?.let { it.assemble(it.body.orEmpty(), null) }.orEmpty(),
            templateID = modele?.id, signatureID = a.defaultSignatureID ?: modele?.signatureID,
        )
        composing = d
        return d
    }

    /** Ouvre une réponse (ou un transfert) à [original] et la renvoie ; null sans compte. */
    internal fun newDraft(original: MessageMeta, mode: ReplyMode): Draft? {
        // The original's account, else the default; null when there is no account at all.
        val a = account(original.accountID) ?: compteParDefaut() ?: return null
        val modele = templateFor(a)
        val moi = own(a.id).map { it.lowercase() }.toSet()
        // All addresses except this account's own, deduplicated case-insensitively: from b@x, to
        // me@x and c@x, Cc B@x gives [b@x, c@x].
        val tous = (listOf(original.from) + original.to + original.cc).map { it.email }
            .filter { it.lowercase() !in moi }.distinctBy { it.lowercase() }
        val prefixe = if (mode == ReplyMode.Forward) "Fwd:" else "Re:"
        // First word of the sender's name, used as greeting; null if the name is blank.
        val prenom = original.from.name.trim().split(" ").firstOrNull()?.takeIf { it.isNotEmpty() }
        // The parsed body is quoted only if this message is open; otherwise its preview is used.
        val o = opened?.takeIf { it.id == original.id }?.parsed
        val quand = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale()).format(Date(original.date))
        // The citation block is HTML: an escaped header line, then the quoted body.
        val citation = MessageComposer.citationOpen +
            MIME.escapeHTML(LS("Le %@, %@ a écrit :", quand, original.from.display)) +
            "<blockquote style=\"margin:6px 0 0 0;padding-left:12px;border-left:2px solid #C9D2DE\">" +
            (o?.htmlWithInlineImages ?: MessageComposer.bodyHTML(o?.textBody ?: original.preview)) + "</blockquote></div>"
        val d = Draft(
            accountID = a.id,
            fromAddress = (original.to + original.cc).map { it.email }.firstOrNull { a.owns(it) } ?: a.address,
            to = when (mode) {
                ReplyMode.Reply -> listOf(original.from.email)
                // Reply-all: the first other address goes to To, the rest to Cc; with nobody else,
                // the sender alone.
                ReplyMode.ReplyAll -> tous.take(1).ifEmpty { listOf(original.from.email) }
                ReplyMode.Forward -> emptyList()
            },
            cc = if (mode == ReplyMode.ReplyAll) tous.drop(1) else emptyList(),
            subject = if (original.subject.startsWith(prefixe, true)) original.subject else "$prefixe ${original.subject}",
            body = modele?.assemble("", if (mode == ReplyMode.Forward) null else prenom).orEmpty(),
            templateID = modele?.id, signatureID = a.defaultSignatureID ?: modele?.signatureID,
            repliedMessageID = if (mode == ReplyMode.Forward) null else original.id,
            citationHTML = citation,
        )
        composing = d
        return d
    }

    /**
     * A draft with no recipients, subject or body counts as empty.
     */
    private fun estVide(d: Draft) = d.to.isEmpty() && d.cc.isEmpty() && d.subject.isBlank() && d.body.isBlank()

    /** Range le brouillon (brouillons.json et dossier Brouillons du serveur) ; un brouillon vide est retiré. */
    fun saveDraft(d: Draft) {
        // An empty draft is removed instead of saved.
        if (estVide(d)) { retirerBrouillon(d); return }
        drafts = drafts.filterNot { it.id == d.id } + d
        Storage.saveDrafts(drafts)
        // The server copy needs the account, a drafts folder, and non-demo mode; the local save
        // has already happened.
        val a = account(d.accountID) ?: return
        val dossier = folder(a.id, FolderRole.drafts) ?: return
        if (demo) return
        val msg = sortant(d, a)
        // The draft is sent with the same Message-ID as the final message, which lets
        // envoyerMaintenant later find and remove it.
        travail(a.id, { it.saveDraft(dossier.path, MessageComposer.build(msg, draft = true), msg.messageID) })
    }

    /**
     * Removes the draft locally only; the server copy is handled in envoyerMaintenant.
     */
    private fun retirerBrouillon(d: Draft) {
        drafts = drafts.filterNot { it.id == d.id }
        Storage.saveDrafts(drafts)
    }

    fun rechargerBrouillons() { drafts = Storage.loadDrafts() }

    /** Envoie [d] après le délai d'annulation (ou le programme, s'il porte une date à venir). */
    fun envoyer(d: Draft) {
        // The editor closes whatever path is taken below.
        composing = null
        val at = d.scheduledAt
        // A future date only saves the draft; checkScheduled sends it once the time has come.
        if (at != null && at > System.currentTimeMillis()) {
            saveDraft(d)
            banner = Banniere(LS("Envoi programmé %@", Organisation.moment(at)))
            return
        }
        // A delay of zero or less sends at once.
        if (reglages.annulerEnvoi <= 0) { envoyerMaintenant(d); return }
        // The timer thread only posts SendAction to the main thread.
        val tache = object : TimerTask() { override fun run() = plateforme.principal(SendAction(this@AppModel, d)) }
        pendingSends[d.id] = tache
        // The delay is in seconds: annulerEnvoi 10 waits 10000 ms.
        minuteur.schedule(tache, reglages.annulerEnvoi * 1000L)
        // Undo cancels the task and reopens the draft in the editor.
        banner = Banniere(L("Envoi du message…"), { pendingSends.remove(d.id)?.cancel(); composing = d })
    }

    /**
     * Builds the outgoing message from a draft: body HTML, plain text, attachments and threading
     * headers.
     */
    private fun sortant(d: Draft, a: MailAccount): OutgoingMessage {
        val modele = templates.firstOrNull { it.id == d.templateID }
        val signature = signatures.firstOrNull { it.id == d.signatureID }
        // Le HTML de l'éditeur riche, sinon le texte mis en paragraphes.
        val contenu = d.html ?: MessageComposer.bodyHTML(d.body)
        // A template with a layout renders through MailLayout; otherwise the template's font, size
        // and colour apply, with fixed defaults when there is no template.
        val corps = if (modele?.usesLayout == true) MailLayout.renderBody(modele.layout!!, contenu, signature?.htmlFragment.orEmpty())
            else MessageComposer.htmlFromBody(contenu, signature?.plain.orEmpty(), signature?.htmlFragment,
                modele?.fontName ?: "Helvetica Neue", modele?.fontSize ?: 14.0, modele?.colorHex ?: 0x1A1A1AL)
        val original = d.repliedMessageID?.let { message(it) }
        // The plain-text part is the body, the signature after "-- ", and the citation as text,
        // joined with blank lines.
        val texte = listOfNotNull(d.body.trimEnd(), signature?.plain?.takeIf { it.isNotEmpty() }?.let { "-- \n$it" },
            d.citationHTML?.let { MIME.plainText(it) }).joinToString("\n\n")
        return OutgoingMessage(
            from = MailAddress(a.displayName, d.fromAddress.ifEmpty { a.address }),
            to = d.to.flatMap { MIME.addresses(it) },
            cc = d.cc.flatMap { MIME.addresses(it) },
            subject = d.subject, textBody = texte,
            attachments = d.attachments.map { File(it) }.filter { it.exists() }.map {
                // Missing files are skipped; the MIME type is guessed from the name, with
                // octet-stream as fallback.
                OutgoingAttachment(it.name, URLConnection.guessContentTypeFromName(it.name) ?: "application/octet-stream", it.readBytes())
            },
            htmlBody = d.citationHTML?.let { MessageComposer.appendCitation(it, corps) } ?: corps,
            inReplyTo = original?.messageID.orEmpty(),
            references = original?.let { (it.references.orEmpty() + it.messageID).filter { r -> r.isNotEmpty() } }.orEmpty(),
            messageID = "<plium-${d.id}@${a.address.substringAfterLast('@', "plium.local")}>",
        )
    }

    fun envoyerMaintenant(d: Draft) {
        val a = account(d.accountID) ?: run { banner = Banniere(L("Compte introuvable")); return }
        // A draft already being sent is ignored.
        if (!envois.add(d.id)) return
        val brut = sortant(d, a)
        // services.preparer may change the HTML and returns a value later passed to
        // services.envoye.
        val (html, suivi) = services.preparer(brut.htmlBody, brut.getAllRecipients().size)
        // The same message rebuilt with the prepared HTML.
        val msg = OutgoingMessage(brut.from, brut.to, brut.cc, brut.bcc, brut.subject, brut.textBody, html,
            brut.attachments, brut.inReplyTo, brut.references, brut.date, brut.messageID)
        val envoyes = folder(a.id, FolderRole.sent)
        val brouillons = folder(a.id, FolderRole.drafts)
        val original = d.repliedMessageID?.let { message(it) }
        // Demo: no network; a sent copy is added locally with the highest cached uid plus one.
        if (demo) {
            envois.remove(d.id)
            if (envoyes != null) {
                val octets = MessageComposer.build(msg)
                val f = ImapFetched().apply {
                    uid = (allMessages().maxOfOrNull { it.uid } ?: 0L) + 1; body = octets; size = octets.size; flags = listOf("\\Seen")
                }
                val meta = MessageMeta.from(a.id, envoyes.path, f)
                Storage.rawMessageFile(meta).writeBytes(octets)
                changerLocal(a.id) { it + meta }
            }
            retirerBrouillon(d)
            banner = Banniere(L("Message envoyé"))
            return
        }
        // Without a connection the send flag is released and a banner is shown.
        val c = connexions[a.id] ?: run { envois.remove(d.id); banner = Banniere(L("compte hors ligne")); return }
        c.worker.run({ s ->
            val octets = s.send(msg)
            if (!a.serverSavesSent && envoyes != null) s.append(envoyes.path, octets, listOf("\\Seen"))
            // The \Answered flag and the draft removal are wrapped in runCatching so their failure
            // does not fail a send already done.
            if (original != null) runCatching { s.setFlags(original.folderPath, listOf(original.uid), listOf("\\Answered"), true) }
            if (brouillons != null) runCatching { s.removeDraft(brouillons.path, msg.messageID) }
        }) { r ->
            envois.remove(d.id)
            r.onSuccess {
                retirerBrouillon(d)
                services.envoye(suivi, msg.messageID, a.id, d.subject, d.to)
                banner = Banniere(L("Message envoyé"))
                rafraichir(a, false)
            }
            r.onFailure {
                // On failure the draft is kept with its date cleared, so checkScheduled does not
                // retry it every 30 seconds.
                saveDraft(d.copy(scheduledAt = null))
                banner = Banniere(LS("Échec de l'envoi : %@", it.message ?: it.toString()))
            }
        }
    }

    /** Envoie les brouillons programmés dont l'heure est venue. */
    fun checkScheduled() {
        // A draft with no date maps to Long.MAX_VALUE and is never due; drafts being sent or
        // waiting for undo are skipped.
        val maintenant = System.currentTimeMillis()
        drafts.filter { (it.scheduledAt ?: Long.MAX_VALUE) <= maintenant && it.id !in envois && it.id !in pendingSends }
            .forEach { envoyerMaintenant(it) }
    }

    // ---- Réglages, synchronisation et fond ----

    fun modifierReglages(change: (Reglages) -> Reglages) {
        // Side effects run only for fields that changed, compared against this snapshot.
        val avant = reglages
        reglages = change(avant)
        val r = reglages
        // Before demarrer sets racine nothing is written; a failed write is ignored.
        if (::racine.isInitialized) File(racine, "reglages.json").runCatching {
            writeText(Storage.json.encodeToString(Reglages.serializer(), r))
        }
        if (r.langue != avant.langue) Traductions.choisir(r.langue, plateforme.langueSysteme()) { plateforme.ressource(it) }
        if (r.releveEnFond != avant.releveEnFond) plateforme.releveEnFond(r.releveEnFond)
        // Every settings change also triggers services.envoyerReglagesPlusTard.
        services.envoyerReglagesPlusTard()
    }

    /** Réglages, signatures, modèles et organisation reçus d'un autre appareil. */
    fun appliquerSynchro(reglages: Reglages, signatures: List<Signature>, templates: List<Template>, organisation: OrganisationData?) {
        // The parameter shadows the property; the local demonstration and bienvenueVue values are
        // kept over the received ones.
        modifierReglages { reglages.copy(demonstration = it.demonstration, bienvenueVue = it.bienvenueVue) }
        // Each received list replaces the local one and is stored; these paths do not call
        // envoyerReglagesPlusTard.
        this.signatures = signatures; Storage.saveSignatures(signatures)
        this.templates = templates; Storage.saveTemplates(templates)
        // Organisation is replaced only when received.
        organisation?.let { this.organisation.remplacer(it) }
    }

    /**
     * Replaces, stores, then queues the settings push.
     */
    fun modifierSignatures(liste: List<Signature>) {
        signatures = liste; Storage.saveSignatures(liste); services.envoyerReglagesPlusTard()
    }

    fun modifierModeles(liste: List<Template>) {
        templates = liste; Storage.saveTemplates(liste); services.envoyerReglagesPlusTard()
    }

    /**
     * The stored background name, checked by Fonds.valide for the given mode.
     */
    fun fond(dark: Boolean): String = Fonds.valide(if (dark) reglages.fondSombre else reglages.fondClair, dark)

    /**
     * Needs racine, so it is only valid after demarrer.
     */
    fun fondPhoto(dark: Boolean): File = File(racine, if (dark) "fond-sombre.jpg" else "fond-clair.jpg")

    /**
     * Keys under which plateforme stores each account's secrets.
     */
    companion object {
        /** Clé du secret de connexion d'un compte : mot de passe, ou jetons OAuth en JSON (OAuthTokens). */
        fun cleSecret(accountID: String) = "compte.$accountID"
        /** Clé du mot de passe d'envoi, quand le compte a un identifiant SMTP distinct. */
        fun cleSecretEnvoi(accountID: String) = "compte.$accountID.envoi"
    }
}
