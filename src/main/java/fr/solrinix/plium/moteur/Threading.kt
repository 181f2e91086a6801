package fr.solrinix.plium.moteur

/**
 * Regroupement de conversations, pur et testable : d'abord par les en-têtes
 * (Message-ID, In-Reply-To, References), puis en repli par le sujet normalisé
 * et les personnes en commun.
 */
object Threading {

    private val prefixes = setOf(
        "re", "tr", "fw", "fwd", "rép", "rep", "réf",
        "aw", "wg", "rv", "res", "enc"
    )

    /**
     * Sujet en minuscules, dépouillé des préfixes de réponse ou de transfert
     * répétés (Re:, Fwd:, Rép:…), espaces et tabulations ramenés à un seul
     * espace, et si au moins un préfixe a été retiré.
     */
    fun normalizedSubject(subject: String): Pair<String, Boolean> {
        var remaining = subject.trim()
        var stripped = false
        while (true) {
            val colon = remaining.indexOf(':')
            if (colon < 0) break
            val prefix = remaining.substring(0, colon).trim().lowercase()
            // « Re[2] » ou « Re(2) » comptent comme « Re »
            val bare = prefix.takeWhile { it != '[' && it != '(' }.trim()
            // Stops at the first colon that is not a known prefix: "Re: Note: x" gives "note: x"
            // with stripped true.
            if (bare !in prefixes) break
            remaining = remaining.substring(colon + 1).trim()
            stripped = true
        }
        return remaining.lowercase()
            .split(' ', '\t')
            .filter { it.isNotEmpty() }
            .joinToString(" ") to stripped
    }

    private fun key(identifier: String): String? {
        val trimmed = identifier.trim().lowercase()
        // Blank or malformed identifiers without '@' are dropped, so empty headers never link
        // unrelated messages.
        return if (trimmed.length > 2 && trimmed.contains("@")) trimmed else null
    }

    private fun identifiers(meta: MessageMeta): List<String> =
        (listOf(meta.messageID, meta.inReplyTo) + (meta.references ?: emptyList()))
            .mapNotNull { key(it) }

    /**
     * Own addresses are removed so the user alone never counts as a shared person.
     */
    private fun people(meta: MessageMeta, own: Set<String>): Set<String> =
        (listOf(meta.from) + meta.to + meta.cc)
            .map { it.email.lowercase() }.toSet() - own

    /** Les messages du même fil, ordonnés par date croissante. */
    fun conversation(
        target: MessageMeta,
        pool: List<MessageMeta>,
        ownIn: Set<String>
    ): List<MessageMeta> {
        val own = ownIn.map { it.lowercase() }.toSet()
        val messages = pool.toMutableList()
        if (messages.none { it.id == target.id }) messages.add(target)

        val byKey = HashMap<String, MutableList<Int>>()
        messages.forEachIndexed { index, meta ->
            for (id in identifiers(meta)) byKey.getOrPut(id) { mutableListOf() }.add(index)
        }

        val member = HashSet<Int>()
        val startingIndex = messages.indexOfFirst { it.id == target.id }.coerceAtLeast(0)
        val queue = ArrayDeque(listOf(startingIndex))
        val seenKeys = HashSet<String>()
        while (queue.isNotEmpty()) {
            val index = queue.removeLast()
            if (!member.add(index)) continue
            for (id in identifiers(messages[index])) {
                // Each key's index list is queued at most once, even when many messages share that
                // key.
                if (seenKeys.add(id)) byKey[id]?.let { queue.addAll(it) }
            }
        }

        // Repli par le sujet : même sujet normalisé, un préfixe de réponse
        // d'un côté ou de l'autre, et au moins une personne en commun avec un
        // message déjà trouvé.
        val subject = normalizedSubject(target.subject)
        // A subject that normalizes to empty, such as "Re:", skips the subject fallback.
        if (subject.first.isNotEmpty()) {
            val circle = HashSet<String>()
            var anyReply = subject.second
            // The circle is built only from header-linked members; messages added by subject in
            // this pass do not widen it.
            for (index in member) {
                circle += people(messages[index], own)
                val (_, stripped) = normalizedSubject(messages[index].subject)
                if (stripped) anyReply = true
            }
            messages.forEachIndexed { index, meta ->
                if (index in member) return@forEachIndexed
                val candidate = normalizedSubject(meta.subject)
                if (candidate.first != subject.first) return@forEachIndexed
                // A reply prefix is required on the candidate or somewhere in the thread, so two
                // standalone messages with the same subject stay apart.
                if (!(candidate.second || anyReply)) return@forEachIndexed
                if (people(meta, own).any { it in circle }) member.add(index)
            }
        }

        // Dédoublonnage par Message-ID canonique (quand il y en a un) : on
        // garde le premier dans l'ordre cible d'abord, puis par date.
        val seenMessages = HashSet<String>()
        // Sorting the target first makes the filter keep the target over any copy with the same
        // Message-ID; the final sort restores date order.
        return member
            .map { messages[it] }
            .sortedWith(compareBy(
                { if (it.id == target.id) 0 else 1 },
                { it.date }
            ))
            .filter { meta ->
                val id = key(meta.messageID) ?: return@filter true
                seenMessages.add(id)
            }
            .sortedBy { it.date }
    }
}
