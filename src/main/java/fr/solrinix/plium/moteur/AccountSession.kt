package fr.solrinix.plium.moteur

/**
 * Négocie et met en cache la connexion IMAP d'UN compte.
 *
 * Une session garde la connexion ouverte et la réutilise tant qu'elle est vivante ; elle la
 * sonde si elle est restée inactive trop longtemps, et se rétablit une fois si le serveur la perd.
 */
class AccountSession(
    val account: MailAccount,
    private val credential: () -> Credential,
) {
    /**
     * This is non-null only after authentication succeeded.
     */
    private var imap: ImapClient? = null
    private var lastUse = 0L

    /** Âge (s) au-delà duquel la connexion est SONDÉE avant réemploi ; 0 = à chaque fois. */
    var probeAfter: Double = 25.0
    /** Délai maximal (s) de la sonde avant réemploi. */
    var probeTimeout: Double = 6.0

    /** Identifiants SMTP, utilisés quand le compte a un identifiant d'envoi distinct. Comme la
     *  closure `credential`, ils sont relus à chaque connexion. */
    var smtpCredential: (() -> Credential)? = null

    /** Nombre de connexions IMAP ouvertes (diagnostic). */
    var connectionCount: Int = 0
        private set

    /** Ouvre la connexion si elle ne l'est pas encore, sans autre opération. */
    fun prepare() {
        // This goes through withIMAP, so a stale connection is probed and replaced.
        withIMAP { }
    }

    fun disconnect() {
        // close() ends the session with LOGOUT, unlike drop().
        imap?.close()
        imap = null
    }

    /** Abandonne la connexion SANS dire au revoir (pas de LOGOUT). */
    fun drop() {
        imap?.drop()
        imap = null
    }

    val isConnected: Boolean
        get() = imap != null

    /**
     * Refuse de négocier AU CLAIR vers un serveur, sauf vers la boucle locale
     * (127.0.0.1, localhost, ::1).
     */
    private fun requireEncryption(server: ServerConfig) {
        if (server.security != TransportSecurity.none) return
        val loopback = setOf("127.0.0.1", "localhost", "::1")
        // The host is compared lowercased, so "LOCALHOST" passes. Only these exact spellings are
        // allowed.
        if (server.host.lowercase() !in loopback) {
            throw MailError.Connection(LS("connexion non chiffrée refusée vers %@", server.host))
        }
    }

    private fun connected(): ImapClient {
        // A cached connection is returned as is: the encryption check and the credential read are
        // skipped.
        imap?.let { return it }
        requireEncryption(account.imap)
        val client = ImapClient(account.imap.host, account.imap.port, account.imap.security)
        try {
            // The closure is called on every new connection, so a renewed password or token is
            // picked up.
            when (val cred = credential()) {
                is Credential.Password -> client.login(account.username, cred.value)
                is Credential.OAuthToken -> client.authenticateXOAuth2(account.username, cred.value)
            }
        } catch (e: Exception) {
            // A client whose login fails is dropped and never cached, so imap stays null and the
            // next call starts over.
            client.drop()
            throw e
        }
        imap = client
        // Only connections that passed authentication are counted.
        connectionCount++
        lastUse = System.currentTimeMillis()
        return client
    }

    private fun <T> withIMAP(body: (ImapClient) -> T): T {
        // Sonde légère : une connexion plus vieille que probeAfter est sondée ; en cas d'erreur
        // elle est abandonnée et on repart de zéro.
        imap?.let {
            // lastUse is in milliseconds and probeAfter in seconds. The default 25.0 means a
            // connection idle for more than 25000 ms is pinged first. With 0, any elapsed
            // millisecond triggers the probe.
            if (System.currentTimeMillis() - lastUse > probeAfter * 1000) {
                try {
                    it.ping(probeTimeout)
                    lastUse = System.currentTimeMillis()
                } catch (e: Exception) {
                    // A failed probe discards the connection without LOGOUT. connected() then
                    // opens a new one, and that new connection gets no replay.
                    drop()
                }
            }
        }
        // Connexion réutilisée morte pendant le service : une FOIS, on repart de zéro et on
        // rejoue. Une connexion FRAÎCHE n'est pas retentée.
        val hadConnection = imap != null
        // The body runs again at most once, and only when the connection was reused. If the reused
        // connection dies after a non-idempotent step such as CREATE or APPEND, that step is sent
        // a second time.
        return try {
            val result = body(connected())
            lastUse = System.currentTimeMillis()
            result
        } catch (e: MailError.Connection) {
            // A connection opened during this call is not retried, so its login or service error
            // reaches the caller unchanged. This also covers the case where the probe above has
            // just dropped the old connection.
            if (!hadConnection) throw e
            drop()
            val result = body(connected())
            lastUse = System.currentTimeMillis()
            result
        }
    }

    /**
     * Les dossiers du compte. `\Flagged` et `\Important` sont EXCLUS à la source : ce ne sont
     * que des vues, pas de vrais dossiers.
     */
    fun listFolders(): List<MailFolderInfo> {
        val listed = withIMAP { it.list() }
        val folders = listed.mapNotNull { item ->
            val flags = item.attributes.map { it.lowercase() }.toSet()
            // Attributes are lowercased, so these tests ignore case.
            if ("\\flagged" in flags || "\\important" in flags) return@mapNotNull null
            val leaf = if (item.delimiter.isNotEmpty()) {
                // "A/B" gives "B". A trailing delimiter, as in "A/B/", gives an empty last
                // segment, so the full name is kept.
                item.name.split(item.delimiter).lastOrNull()?.takeIf { it.isNotEmpty() } ?: item.name
            } else item.name
            // Le parent = le chemin du dossier coupé au dernier séparateur — s'il est listé.
            val parent = if (item.delimiter.isEmpty()) null else {
                val cut = item.path.lastIndexOf(item.delimiter)
                if (cut < 0) null else {
                    val candidate = item.path.substring(0, cut)
                    // A parent that is not listed yields null, and the folder then shows at the
                    // root.
                    if (listed.any { it.path == candidate }) candidate else null
                }
            }
            val role = FolderRole.detect(item.path, leaf, item.attributes)
            MailFolderInfo(
                accountID = account.id,
                path = item.path,
                name = if (role == FolderRole.inbox) L("Boîte de réception") else leaf,
                role = role,
                selectable = "\\noselect" !in flags && "\\nonexistent" !in flags,
                parentPath = parent,
            )
        }
        // Un rôle ne doit posséder qu'UN dossier : le premier garde le rôle, les suivants
        // tombent en `other`.
        val seen = mutableSetOf<FolderRole>()
        return folders.map {
            // LIST order decides which folder keeps a shared role.
            if (it.role != FolderRole.other && !seen.add(it.role)) it.copy(role = FolderRole.other)
            else it
        }
    }

    // Gestion des dossiers
    // Les noms sont encodés en UTF-7 modifié avant d'être envoyés au serveur.

    /** Le séparateur de hiérarchie du compte, lu sur le premier dossier qui en porte un (défaut
     *  `/`), et le préfixe d'un dossier de premier niveau : `INBOX` + séparateur si tous les
     *  autres dossiers sont rangés sous INBOX, sinon vide. */
    private fun hierarchy(listed: List<ImapFolder>): Pair<String, String> {
        val delimiter = listed.firstOrNull { it.delimiter.isNotEmpty() }?.delimiter ?: "/"
        // Example: INBOX, INBOX.Sent and INBOX.Trash with "." give the prefix "INBOX.". A listing
        // with only INBOX gives "".
        val realFolders = listed.filter { it.path.uppercase() != "INBOX" }
        val nested = realFolders.isNotEmpty() &&
            realFolders.all { it.path.uppercase().startsWith("INBOX$delimiter") }
        return delimiter to (if (nested) "INBOX$delimiter" else "")
    }

    /** Nettoie un nom de dossier (retire les contrôles, refuse le vide et le trop long) et interdit
     *  le séparateur lui-même, ainsi que `*` et `%` (jokers de LIST). Lève une [MailError]. */
    private fun cleanFolderName(name: String, delimiter: String): String {
        // Control characters are removed before trimming. The 80 limit counts characters before
        // the UTF-7 encoding.
        val cleaned = name.filter { it.code >= 0x20 && it.code != 0x7F }
            .trim()
        if (cleaned.isEmpty()) throw MailError.Server(L("le nom du dossier est vide"))
        if (cleaned.length > 80) throw MailError.Server(L("le nom du dossier est trop long"))
        for (bad in listOf(delimiter, "*", "%")) {
            // The isNotEmpty guard is needed because contains("") is always true, so an empty
            // delimiter would reject every name.
            if (bad.isNotEmpty() && cleaned.contains(bad)) {
                throw MailError.Server(LS("le nom d'un dossier ne peut pas contenir « %@ »", bad))
            }
        }
        return cleaned
    }

    /** Crée un dossier (à la racine si [parent] est nil). Le parent doit être listé, avoir un
     *  séparateur et admettre les sous-dossiers (pas de `\Noinferiors`). Retourne le chemin créé. */
    fun createFolder(name: String, parent: MailFolderInfo? = null): String = withIMAP { imap ->
        val listed = imap.list()
        val (delimiter, inboxPrefix) = hierarchy(listed)
        val targetDelimiter: String
        val raw: String
        if (parent != null) {
            val live = listed.firstOrNull { it.path == parent.path }
            if (live == null || live.delimiter.isEmpty() ||
                live.attributes.any { it.lowercase() == "\\noinferiors" }
            ) {
                throw MailError.Server(L("ce dossier ne peut pas en contenir d'autres"))
            }
            targetDelimiter = live.delimiter
            // parent.path is already in server form, so only the new leaf is encoded.
            raw = parent.path + live.delimiter + ImapClient.encodeModifiedUTF7(cleanFolderName(name, targetDelimiter))
        } else {
            targetDelimiter = delimiter
            val cleaned = cleanFolderName(name, targetDelimiter)
            // Sous INBOX pour les comptes où tout y est rangé.
            raw = inboxPrefix + ImapClient.encodeModifiedUTF7(cleaned)
        }
        // Collision attrapée AVANT le CREATE.
        if (listed.any { it.path.equals(raw, ignoreCase = true) }) {
            throw MailError.Server(L("un dossier porte déjà ce nom"))
        }
        imap.create(raw)
        raw
    }

    /** Renomme un dossier (même parent). Seuls les dossiers sans rôle spécial peuvent être
     *  renommés. Retourne le chemin final. */
    fun renameFolder(folder: MailFolderInfo, name: String): String {
        // Special-role folders are refused before any network use.
        if (folder.role != FolderRole.other) {
            throw MailError.Server(
                L("ce dossier ne peut pas être renommé"))
        }
        return withIMAP { imap ->
            val listed = imap.list()
            // The folder's own delimiter is preferred. Without a listed entry, the account default
            // is used.
            val delimiter = listed.firstOrNull { it.path == folder.path }?.delimiter
                ?: hierarchy(listed).first
            val cleaned = cleanFolderName(name, delimiter)
            // Nouveau chemin dans le MÊME parent : on remplace le dernier segment.
            val parentPath = if (delimiter.isEmpty()) "" else {
                // The kept prefix includes the delimiter: "INBOX.A.B" with "." gives "INBOX.A.". A
                // folder with no delimiter in its path is renamed at the root.
                folder.path.lastIndexOf(delimiter).let { if (it < 0) "" else folder.path.substring(0, it + delimiter.length) }
            }
            val raw = parentPath + ImapClient.encodeModifiedUTF7(cleaned)
            // An unchanged name sends nothing to the server.
            if (raw == folder.path) return@withIMAP raw
            // The folder itself is excluded, so a rename that only changes case, such as Foo to
            // foo, is allowed.
            if (listed.any { it.path != folder.path && it.path.equals(raw, ignoreCase = true) }) {
                throw MailError.Server(L("un dossier porte déjà ce nom"))
            }
            // On quitte le dossier s'il est ouvert avant de le renommer.
            if (imap.selected == folder.path) imap.select("INBOX")
            imap.rename(folder.path, raw)
            raw
        }
    }

    /** Les compteurs d'un dossier, lus par STATUS. */
    fun counts(folder: MailFolderInfo): Pair<Int, Int> =
        withIMAP { it.status(folder.path) }

    /**
     * Supprime un dossier. Son contenu part D'ABORD à la corbeille ; un dossier qui contient
     * d'autres dossiers est refusé, ainsi que tout dossier à rôle spécial. Retourne le nombre de
     * mails déplacés.
     */
    fun deleteFolder(folder: MailFolderInfo, trash: MailFolderInfo?): Int {
        if (folder.role != FolderRole.other) {
            throw MailError.Server(
                L("ce dossier ne peut pas être supprimé"))
        }
        return withIMAP { imap ->
            val listed = imap.list()
            val delimiter = listed.firstOrNull { it.path == folder.path }?.delimiter ?: ""
            // Any listed path that starts with this path plus the delimiter counts as a child.
            if (delimiter.isNotEmpty() && listed.any { it.path.startsWith(folder.path + delimiter) }) {
                throw MailError.Server(L("ce dossier contient d'autres dossiers"))
            }
            val count = imap.select(folder.path).exists
            if (count > 0) {
                // Moving to the folder being deleted would lose the mails, so a missing or
                // identical trash is refused while messages remain.
                if (trash == null || trash.path == folder.path) {
                    throw MailError.Server(L("pas de corbeille où déplacer les mails de ce dossier"))
                }
                imap.moveAll(trash.path)
            }
            // On quitte le dossier ouvert AVANT de le supprimer.
            imap.select("INBOX")
            imap.delete(folder.path)
            // The count is the EXISTS value read at selection.
            count
        }
    }

    /**
     * Synchronise un dossier sur les [window] derniers messages : ne rapatrie que les messages
     * inconnus (ou tronqués) et réconcilie les drapeaux des messages déjà connus.
     * Les messages connus ne sont réutilisés que si [knownValidity] est nul ou égal à
     * l'UIDVALIDITY courante.
     */
    fun syncFolder(
        folder: MailFolderInfo,
        known: List<MessageMeta>,
        knownValidity: Long?,
        window: Int = 150,
    ): Pair<List<MessageMeta>, Long> = withIMAP { imap ->
        val status = imap.select(folder.path)
        // An empty folder returns no messages but still returns its UIDVALIDITY.
        if (status.exists <= 0) return@withIMAP emptyList<MessageMeta>() to status.uidValidity

        // A changed UIDVALIDITY makes every known UID meaningless, so nothing from known is
        // reused.
        val cached = if (knownValidity == null || knownValidity == status.uidValidity)
            known.associateBy { it.uid } else emptyMap()

        // With exists 500 and window 150 the range is 351:*. With exists 100 it is 1:*.
        val windowStart = maxOf(1, status.exists - window + 1)
        val headers = imap.fetchFlags("$windowStart:*")
        val missing = headers.map { it.uid }.filter {
            val c = cached[it]
            c == null || c.looksCut
        }
        val freshByUID = if (missing.isEmpty()) emptyMap() else imap.fetchPreviews(missing)
            .associate { it.uid to MessageMeta.from(account.id, folder.path, it) }

        val metas = headers.mapNotNull { h ->
            val meta = freshByUID[h.uid] ?: cached[h.uid] ?: return@mapNotNull null
            meta.withFlags(h.flags)
        }.sortedWith(compareByDescending<MessageMeta> { it.date }.thenByDescending { it.uid })
        metas to status.uidValidity
    }

    /** Les mails antérieurs à [oldestUid], plus récents d'abord (la pagination à l'ancienneté). */
    fun loadOlder(folder: MailFolderInfo, oldestUid: Long, count: Int = 100): List<MessageMeta> = withIMAP { imap ->
        imap.select(folder.path)
        // maxOf keeps the range valid when oldestUid is 1. That gives "UID 1:1", and the filter
        // then removes UID 1, so the result is empty. takeLast keeps the count highest UIDs below
        // oldestUid.
        val olderUids = imap.uidSearch("UID 1:${maxOf(1L, oldestUid - 1)}")
            .filter { it < oldestUid }.sorted().takeLast(count)
        if (olderUids.isEmpty()) return@withIMAP emptyList()
        imap.fetchPreviews(olderUids)
            .map { MessageMeta.from(account.id, folder.path, it) }
            .sortedByDescending { it.date }
    }

    /** Les premiers [bytes] octets d'un mail. */
    fun fetchStart(folderPath: String, uid: Long, bytes: Int): ByteArray = withIMAP { imap ->
        if (imap.selected != folderPath) imap.select(folderPath)
        imap.fetchStart(uid, bytes)
    }

    /** Le mail EN ENTIER. */
    fun fetchRaw(folderPath: String, uid: Long): ByteArray = withIMAP { imap ->
        if (imap.selected != folderPath) imap.select(folderPath)
        imap.fetchFull(uid)
    }

    /** Pose ou retire des drapeaux sur des messages. */
    fun setFlags(folderPath: String, uids: List<Long>, flags: List<String>, on: Boolean): Unit = withIMAP { imap ->
        if (imap.selected != folderPath) imap.select(folderPath)
        imap.store(uids, flags, on)
    }

    /** Déplace des messages vers un autre dossier, par chemins bruts. */
    fun move(folderPath: String, uids: List<Long>, destination: String): Unit = withIMAP { imap ->
        if (imap.selected != folderPath) imap.select(folderPath)
        imap.move(uids, destination)
    }

    /** Supprime DÉFINITIVEMENT des messages. */
    fun deletePermanently(folderPath: String, uids: List<Long>): Unit = withIMAP { imap ->
        if (imap.selected != folderPath) imap.select(folderPath)
        imap.expunge(uids)
    }

    /** Dépose un message dans un dossier, avec ses drapeaux. */
    fun append(folderPath: String, message: ByteArray, flags: List<String>): Unit = withIMAP { imap ->
        imap.append(folderPath, flags, message)
    }

    /** Vide un dossier de tous ses messages. */
    fun emptyFolder(folderPath: String): Unit = withIMAP { imap ->
        if (imap.select(folderPath).exists > 0) imap.expungeAll()
    }

    /** Marque lus tous les messages d'un dossier. */
    fun markAllSeen(folderPath: String): Unit = withIMAP { imap ->
        if (imap.select(folderPath).exists > 0) imap.storeAll(listOf("\\Seen"), true)
    }

    // ---- Annulation d'envoi ----

    /**
     * Ramène un message, retrouvé par son Message-ID dans [currentPath] (le plus grand UID),
     * vers [originalPath]. Retourne false si le message est introuvable.
     */
    fun moveBack(messageID: String, currentPath: String, originalPath: String): Boolean = withIMAP { imap ->
        imap.select(currentPath)
        // The highest UID is the most recently added copy.
        val uid = imap.searchHeader("Message-ID", messageID).maxOrNull() ?: return@withIMAP false
        imap.move(listOf(uid), originalPath)
        true
    }

    /**
     * Dépose un brouillon (drapeaux `\Draft` et `\Seen`), puis supprime les versions précédentes
     * portant le même Message-ID, ainsi que [replacingUID] s'il est donné.
     */
    fun saveDraft(folderPath: String, message: ByteArray, messageID: String, replacingUID: Long? = null): Unit = withIMAP { imap ->
        imap.select(folderPath)
        // Old versions are searched before APPEND, so the new copy is never in the expunge list.
        // If APPEND fails, the old versions stay.
        val old = imap.searchHeader("Message-ID", messageID).toMutableList()
        replacingUID?.let { old.add(it) }
        imap.append(folderPath, listOf("\\Draft", "\\Seen"), message)
        imap.select(folderPath)
        imap.expunge(old)
    }

    /** Supprime un brouillon (par Message-ID, et [replacingUID] s'il est donné). */
    fun removeDraft(folderPath: String, messageID: String, replacingUID: Long? = null): Unit = withIMAP { imap ->
        imap.select(folderPath)
        val old = imap.searchHeader("Message-ID", messageID).toMutableList()
        replacingUID?.let { old.add(it) }
        imap.expunge(old)
    }

    // ========== Envoi (SMTP) ==========

    private fun connectedSMTP(): SmtpClient {
        requireEncryption(account.smtp)
        val smtp = SmtpClient(account.smtp.host, account.smtp.port, account.smtp.security)
        try {
            // Identifiant d'envoi distinct s'il est renseigné (avec ses propres identifiants),
            // sinon l'identifiant et les identifiants du compte.
            val sendUser = account.smtpUsername?.takeIf { it.isNotEmpty() }
            val user = sendUser ?: account.username
            val secret = if (sendUser != null) {
                // A distinct sending identity never falls back to the account's own credentials.
                val sc = smtpCredential ?: throw MailError.Authentication(
                    L("mot de passe d'envoi introuvable"))
                sc()
            } else this.credential()
            when (secret) {
                is Credential.Password -> smtp.authenticate(user, secret.value)
                is Credential.OAuthToken -> smtp.authenticateXOAuth2(user, secret.value)
            }
            return smtp
        } catch (e: Exception) {
            // The SMTP session is closed when authentication fails, so it is not left open.
            smtp.quit()
            throw e
        }
    }

    /** Envoie le message et retourne ses octets. */
    fun send(message: OutgoingMessage): ByteArray {
        val data = MessageComposer.build(message)
        val smtp = connectedSMTP()
        try {
            smtp.send(message.from.email, message.getAllRecipients(), data)
        } finally {
            // QUIT is sent even when send throws. The bytes are returned only on success.
            smtp.quit()
        }
        return data
    }

    /**
     * Ouvre l'envoi (connexion et authentification) et le referme aussitôt : vérifie les
     * réglages SMTP. Lève en cas d'échec.
     */
    fun verifySending() {
        connectedSMTP().quit()
    }

    /** Cherche [text] dans un dossier ; au plus [limit] résultats, les plus récents d'abord. */
    fun search(folder: MailFolderInfo, text: String, limit: Int = 60): List<MessageMeta> = withIMAP { imap ->
        if (imap.selected != folder.path) imap.select(folder.path)
        // Recherche Gmail native si le serveur l'annonce, sinon (ou en cas d'échec) recherche texte.
        val uids = (if ("X-GM-EXT-1" in imap.capabilities) {
            // Any failure of the Gmail search falls back to the plain text search.
            try { imap.searchGmailRaw(text) } catch (e: Exception) { null }
        } else null) ?: imap.searchText(text)
        // The UIDs are sorted ascending, so takeLast keeps the highest, most recent ones.
        val recent = uids.sorted().takeLast(limit)
        if (recent.isEmpty()) return@withIMAP emptyList()
        imap.fetchPreviews(recent)
            .map { MessageMeta.from(account.id, folder.path, it) }
            .sortedByDescending { it.date }
    }

    /**
     * Le relevé d'un dossier : UIDVALIDITY, tous les UIDs, les non lus et les marqués.
     */
    fun survey(folder: MailFolderInfo): FolderSurvey = withIMAP { imap ->
        val status = imap.select(folder.path)
        // An empty folder skips the three searches.
        if (status.exists <= 0) FolderSurvey(status.uidValidity)
        else FolderSurvey(
            uids = imap.uidSearch("ALL"),
            unseen = imap.uidSearch("UNSEEN").toSet(),
            flagged = imap.uidSearch("FLAGGED").toSet(),
            uidValidity = status.uidValidity,
        )
    }

    /** Les métadonnées des UIDs donnés, lues sur leurs en-têtes. */
    fun headerMetas(folder: MailFolderInfo, uids: List<Long>): List<MessageMeta> = withIMAP { imap ->
        if (imap.selected != folder.path) imap.select(folder.path)
        imap.fetchHeaders(uids).map { MessageMeta.from(account.id, folder.path, it) }
    }

    // ---- Attente de changement (IDLE) ----

    /** Le serveur annonce-t-il IDLE ? Faux sans connexion ouverte. */
    val supportsIdle: Boolean get() = imap?.capabilities?.contains("IDLE") == true

    /** Attend en IDLE sur [folderPath] au plus [maxWait] secondes ; retourne true si un
     *  changement a été signalé. Lève si le serveur n'offre pas IDLE ; en cas d'erreur pendant
     *  l'attente, la connexion est abandonnée. */
    fun waitForChange(folderPath: String, maxWait: Double, interrupter: IdleInterrupter? = null): Boolean {
        // This calls connected() directly rather than withIMAP, so there is no staleness probe and
        // no replay.
        val client = connected()
        // This error is raised before the try block, so the connection stays cached.
        if ("IDLE" !in client.capabilities) throw MailError.Server("IDLE indisponible")
        try {
            if (client.selected != folderPath) client.select(folderPath)
            val changed = client.idle(maxWait, interrupter)
            lastUse = System.currentTimeMillis()
            return changed
        } catch (e: Exception) {
            drop()
            throw e
        }
    }

    /** Vérifie la connexion par un NOOP envoyé au serveur. Lève si elle échoue. */
    fun verify(): Unit = withIMAP { it.noop() }
}
