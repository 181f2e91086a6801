/*
 * Keeps the user's personal organisation layer for the mail client: snoozes, own marks, dismissed
 * triage items, recent folders, folder looks, folded sections, hidden sidebar items, saved
 * searches and sorting rules. All of it lives in one immutable OrganisationData held in Compose
 * state. Every mutation goes through changer, which swaps in a new value, writes a snapshot to
 * organisation.json on a background thread and then asks the services to send settings later.
 * Smart views, local search, the daily summary and history combine this data with the AppModel's
 * cached messages. Messages are matched through key, which is the Message-ID or, when that is
 * empty, the local id.
 */
package fr.solrinix.plium.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.solrinix.plium.moteur.Draft
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS
import fr.solrinix.plium.moteur.MailCategory
import fr.solrinix.plium.moteur.MailFolderInfo
import fr.solrinix.plium.moteur.MessageMeta
import fr.solrinix.plium.moteur.Storage
import fr.solrinix.plium.moteur.Traductions
import fr.solrinix.plium.moteur.Triage
import fr.solrinix.plium.moteur.sansAccents
import java.io.File
import kotlinx.serialization.json.Json

// La couche « organisation personnelle », persistée localement dans organisation.json.
class Organisation(private val model: AppModel) {

    /**
     * ignoreUnknownKeys lets a file carrying extra fields still decode. encodeDefaults writes
     * every field, even those left at their default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Compose state, so UI reading data recomposes on each replacement. The private setter keeps
     * every write inside this class, through changer or charger.
     */
    var data by mutableStateOf(OrganisationData()); private set
    /**
     * Null means no smart view is active. charger and openSearch both reset it to null.
     */
    var smartView by mutableStateOf<SmartView?>(null)
    var filters by mutableStateOf(SearchFilters())

    /**
     * A getter rather than a stored value, so the path is rebuilt from Storage.directory on every
     * access.
     */
    private val file get() = File(Storage.directory, "organisation.json")

    /**
     * Any read or decode failure falls back to empty defaults instead of throwing. The next
     * changer call then overwrites the unreadable file with the whole in-memory data.
     */
    fun charger() {
        data = try {
            if (file.exists()) json.decodeFromString(OrganisationData.serializer(), file.readText())
                else OrganisationData()
        } catch (e: Exception) { OrganisationData() }
        smartView = null
    }

    /**
     * data is replaced synchronously before the write thread starts, so a caller reading data
     * right after changer already sees the new value. change should return a new instance, because
     * the writer compares snapshots by reference.
     */
    fun changer(change: (OrganisationData) -> OrganisationData) {
        data = change(data)
        val copie = data; val f = file
        // The write runs on its own thread with a snapshot taken at change time; writes take turns,
        // and a snapshot that a newer change has replaced is left to that change's thread. A
        // failed write is dropped silently, so the in-memory state stays ahead of the file.
        Thread { synchronized(this) { try { if (copie === data) f.writeText(json.encodeToString(OrganisationData.serializer(), copie)) } catch (e: Exception) {} } }.start()
        // Called on every change, even when change returned an equal value.
        model.services.envoyerReglagesPlusTard()
    }

    // Remplacement intégral des données
    fun remplacer(nouveau: OrganisationData) = changer { nouveau }

    // ---- Reporter : le mail quitte la liste jusqu'à l'heure choisie, puis revient. ----
    fun key(m: MessageMeta): String = m.messageID.ifEmpty { m.id }
    /**
     * Only an active snooze counts: one not yet marked returned whose time is still in the future.
     * A snooze that has expired but has not yet passed through verifierReports already yields null
     * here.
     */
    fun snoozedUntil(m: MessageMeta): Long? =
        data.snoozes[key(m)]?.takeIf { it.returnedAt == null && it.until > System.currentTimeMillis() }?.until
    /**
     * Stays readable for up to a week after the return, until verifierReports prunes the entry.
     */
    fun returnedAt(m: MessageMeta): Long? = data.snoozes[key(m)]?.returnedAt

    /**
     * An unknown id does nothing. Without Pro, the offer is shown and nothing is stored. The entry
     * keeps the subject and sender display alongside the time, and a selected message is
     * deselected so it leaves the reading pane.
     */
    fun snooze(id: String, until: Long) {
        val m = model.message(id) ?: return
        if (!model.services.isPro) { model.services.offreVisible = true; return }
        changer { it.copy(snoozes = it.snoozes + (key(m) to Snooze(until, null, m.subject, m.from.display))) }
        if (model.selectedMessageID == id) model.select(null)
        model.banner = Banniere(LS("Reporté : de retour %@", moment(until)), { unsnooze(id) })
    }

    /**
     * Removes the whole entry, whether the snooze is still active or has already returned.
     */
    fun unsnooze(id: String) {
        val m = model.message(id) ?: return
        changer { it.copy(snoozes = it.snoozes - key(m)) }
    }

    // Marque « revenu » tout report échu et renvoie ces reports à l'appelant.
    // On n'oublie un report qu'une semaine après son retour.
    fun verifierReports(): List<Snooze> {
        // now is read once, so the due test, the returnedAt stamp and the one-week pruning all use
        // the same instant.
        val now = System.currentTimeMillis()
        // Example: until 10:00 and now 10:05, with returnedAt still null, makes the snooze due.
        val dus = data.snoozes.filter { (_, v) -> v.returnedAt == null && v.until <= now }
        if (dus.isEmpty()) return emptyList()
        // Due entries get returnedAt = now and therefore age 0, so they survive the prune. Entries
        // that returned 604,800,000 ms or more ago are dropped.
        changer { d ->
            d.copy(snoozes = d.snoozes
                .mapValues { (k, v) -> if (k in dus) v.copy(returnedAt = now) else v }
                .filter { (_, v) -> v.returnedAt?.let { now - it < 7L * 24 * 3600_000 } ?: true })
        }
        // These are the values read before the update, so their returnedAt is still null.
        return dus.values.toList()
    }

    // ---- Marques à soi (todo / mémo / done) ----
    fun mark(m: MessageMeta): MailMark? = data.marks[key(m)]
    /**
     * Passing null removes the mark instead of storing it.
     */
    fun setMark(m: MessageMeta, mark: MailMark?) = changer { d ->
        d.copy(marks = if (mark == null) d.marks - key(m) else d.marks + (key(m) to mark))
    }

    // ---- « Ne plus afficher dans À traiter » ----
    fun dismissFromTriage(id: String) {
        // The dismissed set is read by the toReply and followUp views and by followUpAge.
        val m = model.message(id) ?: return
        changer { it.copy(dismissed = it.dismissed + key(m)) }
    }

    // ---- Adresses propres du compte concerné, en minuscules ----
    private fun own(accountID: String): Set<String> {
        // An unknown account gives an empty set. The login username is added alongside the sending
        // addresses.
        val account = model.account(accountID) ?: return emptySet()
        return (account.sendingAddresses + account.username).map { it.lowercase() }.toSet()
    }

    // ---- Vues intelligentes : sans compte sélectionné (ou avec allAccounts), elles
    //      couvrent tous les comptes. ----
    fun smartMessages(view: SmartView, allAccounts: Boolean = false): List<MessageMeta> {
        val now = System.currentTimeMillis()
        // All accounts are covered when asked for, or when no account is selected. Otherwise only
        // the selected account is covered.
        val scope = if (allAccounts || model.selectedAccountID == null) model.accounts
            else model.accounts.filter { it.id == model.selectedAccountID }
        val all = model.allMessages()
        val result = mutableListOf<MessageMeta>()
        for (a in scope) {
            val mine = all.filter { it.accountID == a.id }
            val inboxPath = model.folder(a.id, FolderRole.inbox)?.path ?: ""
            val sentPath = model.folder(a.id, FolderRole.sent)?.path ?: ""
            val inbox = mine.filter { it.folderPath == inboxPath }
            val o = own(a.id)
            when (view) {
                // Inbox messages that Triage reports as awaiting a reply, minus active snoozes and
                // dismissed ones.
                SmartView.toReply ->
                    result += inbox.filter {
                        Triage.awaitsReply(it, model.category(it), o, now) &&
                            snoozedUntil(it) == null && key(it) !in data.dismissed
                    }
                // Uses the user's followUpDays and honours dismissals. The waiting view below
                // passes 0 days and ignores dismissals.
                SmartView.followUp -> {
                    val sent = mine.filter { it.folderPath == sentPath }
                    result += Triage.followUps(sent, mine, o, now, data.followUpDays)
                        .filter { key(it) !in data.dismissed }
                }
                SmartView.waiting ->
                    result += Triage.followUps(mine.filter { it.folderPath == sentPath }, mine, o, now, 0)
                SmartView.snoozed -> result += inbox.filter { snoozedUntil(it) != null }
                SmartView.todo -> result += mine.filter { data.marks[key(it)] == MailMark.todo }
                SmartView.memo -> result += mine.filter { data.marks[key(it)] == MailMark.memo }
                SmartView.done -> result += mine.filter { data.marks[key(it)] == MailMark.done }
                // The last 86,400,000 ms of inbox mail, excluding the person category.
                SmartView.digest -> result += inbox.filter {
                    it.date >= now - 24 * 3600_000 && model.category(it) != MailCategory.person
                }
            }
        }
        // distinctBy keeps the first occurrence in account order, so a message held in two places
        // appears once. The list is then sorted newest first.
        return result.distinctBy { key(it) }.sortedByDescending { it.date }
    }

    // ---- Relances : ancienneté d'un mail sortant sans réponse (null = pas de relance) ----
    fun followUpAge(m: MessageMeta): Int? {
        // Outgoing messages that were not dismissed only. Each call rebuilds the follow-up view
        // across all accounts.
        if (!model.isOutgoing(m) || key(m) in data.dismissed) return null
        val list = smartMessages(SmartView.followUp, allAccounts = true)
        if (list.none { key(it) == key(m) }) return null
        // Whole days since sending, minimum 1. For example, 10 hours gives 0, raised to 1, and 50
        // hours gives 2.
        return ((System.currentTimeMillis() - m.date) / 86_400_000).toInt().coerceAtLeast(1)
    }

    // Pré-remplit un brouillon de relance dans la foulée du mail sortant (à l'utilisateur de l'envoyer)
    fun newFollowUpDraft(m: MessageMeta): Draft? {
        // Starts from a reply-all draft, then replaces To and Cc with the original message's
        // recipients and a fixed opening line. It returns null when newDraft does.
        val relance = model.newDraft(m, ReplyMode.ReplyAll)?.copy(
            to = m.to.map { it.email },
            cc = m.cc.map { it.email },
            body = L("Je me permets de revenir vers vous au sujet de mon message ci-dessous.") + "\n\n"
        ) ?: return null
        model.composing = relance
        return relance
    }

    // ---- Dossiers récents et apparence (carte par dossier) ----
    fun noteFolder(f: MailFolderInfo) {
        // Only ordinary folders are tracked. The folder moves to the front without duplicates and
        // the list is capped at 8. Noting B in [A, B, C] gives [B, A, C].
        if (f.role != FolderRole.other) return
        changer { it.copy(recentFolders = (listOf(f.id) + it.recentFolders.filter { x -> x != f.id }).take(8)) }
    }
    fun recentFolders(): List<MailFolderInfo> {
        val all = model.accounts.flatMap { model.folders(it.id) }
            .filter { it.role == FolderRole.other && it.selectable }
        val byID = all.associateBy { it.id }
        val recent = data.recentFolders.mapNotNull { byID[it] }
        // Ids of folders that no longer exist are dropped. With fewer than 4 known recent folders,
        // other selectable folders fill up to 8. Two recent folders allow up to 6 more.
        return if (recent.size >= 4) recent else recent + all.filter { it.id !in data.recentFolders }.take(8 - recent.size)
    }
    /**
     * Folders without a stored look get a default FolderLook.
     */
    fun look(folderID: String): FolderLook = data.looks[folderID] ?: FolderLook()
    fun setLook(folderID: String, look: FolderLook) = changer { it.copy(looks = it.looks + (folderID to look)) }

    // ---- Sections repliables : ouvertes par défaut, l'utilisateur garde le dernier état voulu ----
    fun isOpen(section: String) = section !in data.folded
    /**
     * Only closed sections are stored, so a section never seen before counts as open.
     */
    fun toggle(section: String) = changer {
        it.copy(folded = if (section in it.folded) it.folded - section else it.folded + section)
    }

    // ---- Ce que la barre latérale cache ----
    fun isHidden(item: String) = item in data.hidden
    fun setHidden(item: String, hidden: Boolean) = changer {
        it.copy(hidden = if (hidden) it.hidden + item else it.hidden - item)
    }

    // ---- Recherches et vues enregistrées ----
    fun saveSearch(name: String) {
        // Nothing is saved when both the text and the filters are empty. A blank name falls back
        // to the text. Each save appends, so names may repeat.
        val text = model.searchText.trim()
        if (text.isEmpty() && !filters.active) return
        changer { it.copy(searches = it.searches + SavedSearch(
            name = name.ifBlank { text }, text = text, filters = filters)) }
    }
    fun removeSearch(id: String) = changer { it.copy(searches = it.searches.filterNot { s -> s.id == id }) }
    /**
     * Clears the smart view, then restores both the filters and the search text.
     */
    fun openSearch(s: SavedSearch) { smartView = null; filters = s.filters; model.searchText = s.text }

    // Précisions du panneau de recherche locale (le cache suffit)
    fun filtre(list: List<MessageMeta>, words: List<String>): List<MessageMeta> {
        // Matching is a case-sensitive contains against the sansAccents text, so words must
        // already be in the form sansAccents produces. An empty word list passes every message.
        val f = filters
        val now = System.currentTimeMillis()
        // week and month are rolling windows of 7 and 30 days. year starts at 1 January 00:00
        // local time. any uses 0, so every date passes.
        val since = when (f.period) {
            SearchPeriod.any -> 0L
            SearchPeriod.week -> now - 7L * 86_400_000
            SearchPeriod.month -> now - 30L * 86_400_000
            SearchPeriod.year -> java.util.Calendar.getInstance()
                .apply { set(java.util.Calendar.DAY_OF_YEAR, 1); set(java.util.Calendar.HOUR_OF_DAY, 0)
                    set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }
                .timeInMillis
        }
        return list.filter { m ->
            val hay = when (f.field) {
                SearchField.all -> sansAccents(
                    m.subject + " " + m.from.name + " " + m.from.email + " " + m.preview + " " +
                        m.to.joinToString(" ") { "${it.name} ${it.email}" })
                SearchField.from -> sansAccents(m.from.name + " " + m.from.email)
                SearchField.subject -> sansAccents(m.subject)
            }
            // Every condition must hold; each enabled flag narrows the result further.
            words.all { hay.contains(it) } &&
                (!f.attachment || m.hasAttachment) &&
                (!f.unread || !m.seen) &&
                (!f.flagged || m.flagged) &&
                m.date >= since
        }
    }

    // ---- Règles : tri automatique des mails entrants ----
    fun saveRule(r: MailRule) = changer { d ->
        d.copy(rules = if (d.rules.any { it.id == r.id }) d.rules.map { if (it.id == r.id) r else it } else d.rules + r)
    }
    /**
     * Removes every rule carrying that id.
     */
    fun removeRule(id: String) = changer { it.copy(rules = it.rules.filterNot { r -> r.id == id }) }

    // Appelé par le rafraîchissement avec les mails qui viennent d'arriver
    fun appliquerRegles(arrived: List<MessageMeta>) {
        // Only enabled rules are used. With none enabled, incoming mail is left untouched.
        val rules = data.rules.filter { it.enabled }
        if (rules.isEmpty()) return
        for (m in arrived) {
            // The first matching rule in list order wins, and each message gets one action. A rule
            // with no accountID applies to every account.
            val rule = rules.firstOrNull { (it.accountID == null || it.accountID == m.accountID) && it.matches(m) } ?: continue
            when (rule.action) {
                // The target folder is looked up by path in the message's own account. If it is
                // missing, nothing happens.
                MailRule.Action.move -> model.folders(m.accountID).firstOrNull { it.path == rule.folderPath }
                    ?.let { model.move(m, it, LS("Déplacé dans %@", it.name)) }
                MailRule.Action.archive -> model.archive(m.id)
                MailRule.Action.trash -> model.trash(m.id)
                MailRule.Action.markRead -> model.setSeen(m, true)
                // Toggling only when not flagged keeps the rule from unflagging a message.
                MailRule.Action.flag -> if (!m.flagged) model.toggleFlag(m.id)
            }
        }
    }

    // ---- Bilan du jour : reçus, envoyés et répartition des reçus par heure ----
    class Bilan(val recus: Int, val envoyes: Int, val parHeure: IntArray)
    /**
     * Counts from local midnight today, for the selected account or for all accounts.
     */
    fun bilan(): Bilan {
        val debut = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        val scope = model.selectedAccountID
        val today = model.allMessages().filter { it.date >= debut && (scope == null || it.accountID == scope) }
        val sent = today.filter { model.isOutgoing(it) }
        val received = today.filter {
            // Received means not outgoing and stored in its account's inbox. Sent counts outgoing
            // mail in any folder.
            !model.isOutgoing(it) && model.folder(it.accountID, FolderRole.inbox)?.path == it.folderPath
        }
        val heures = IntArray(24)
        val cal = java.util.Calendar.getInstance()
        /**
         * Each message is bucketed by local hour, so one stamped 14:37 adds to index 14.
         */
        received.forEach { cal.timeInMillis = it.date; heures[cal.get(java.util.Calendar.HOUR_OF_DAY)]++ }
        return Bilan(received.size, sent.size, heures)
    }

    // ---- Historique : les échanges récents avec le même correspondant ----
    fun history(m: MessageMeta): List<MessageMeta> {
        // The correspondent is the first To address of an outgoing message, or the sender
        // otherwise. An outgoing message with no recipients gives no history.
        val who = if (model.isOutgoing(m)) m.to.firstOrNull()?.email?.lowercase() else m.from.email.lowercase()
        if (who == null) return emptyList()
        // Mail in either direction is matched. Sorting runs before distinctBy, so the newest copy
        // of each key is kept, capped at 12.
        return model.allMessages()
            .filter { it.id != m.id &&
                (it.from.email.lowercase() == who || it.to.any { t -> t.email.lowercase() == who }) }
            .sortedByDescending { it.date }.distinctBy { key(it) }.take(12)
    }

    companion object {
        // « aujourd'hui à 8:30 », « demain à 9:00 », sinon date complète
        fun moment(t: Long): String {
            val now = java.util.Calendar.getInstance()
            val c = java.util.Calendar.getInstance().apply { timeInMillis = t }
            // Short time format in the app language, shared by every branch.
            val heure = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT,
                java.util.Locale.forLanguageTag(Traductions.langue)).format(java.util.Date(t))
            val midnight = java.util.Calendar.getInstance().apply {
                timeInMillis = t; set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            }.timeInMillis
            now.set(java.util.Calendar.HOUR_OF_DAY, 0); now.set(java.util.Calendar.MINUTE, 0)
            now.set(java.util.Calendar.SECOND, 0); now.set(java.util.Calendar.MILLISECOND, 0)
            // Whole days between the two midnights, rounded so that a 23- or 25-hour day still
            // counts as one. For example, tomorrow 9:00 gives 1. Past days give negative values
            // and fall through to the full date.
            val jours = Math.round((midnight - now.timeInMillis) / 86_400_000.0).toInt()
            // 0 and 1 give today and tomorrow. Every other value, past or further ahead, shows
            // weekday, day and month without the year, followed by the time.
            return when (jours) {
                0 -> LS("aujourd'hui à %@", heure)
                1 -> LS("demain à %@", heure)
                else -> java.text.SimpleDateFormat("EEEE d MMMM", java.util.Locale.forLanguageTag(Traductions.langue)).format(java.util.Date(t)) + " " + heure
            }
        }
    }
}
