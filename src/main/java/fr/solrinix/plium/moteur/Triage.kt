package fr.solrinix.plium.moteur

/** Classement des entrants et reperage des conversations sans reponse. */
object Triage {
    // Emetteurs automatiques reconnus a la partie locale de l'adresse.
    private val automaticFragments = listOf(
        "noreply", "donotreply", "nepasrepondre",
        "notification", "notify", "mailerdaemon", "postmaster", "bounce"
    )
    private val automaticNames = setOf(
        "alert", "alerts", "alerte", "alertes", "auto", "robot",
        "system", "systeme", "automated", "daemon"
    )

    // Fragments d'alerte dans la partie locale, et mots du sujet signalant une transaction
    // (facture, commande, paiement, livraison, billet).
    private val alertFragments = listOf("notification", "notify", "alert")
    private val receiptWords = listOf(
        "facture", "invoice", "receipt", "votre recu", "recu de paiement",
        "commande", "your order", "order confirmation", "paiement", "payment",
        "livraison", "colis", "expedie", "shipped", "billet", "e-ticket"
    )

    /**
     * Lowercases and keeps only letters and digits, so "No-Reply" and "no.reply" both become
     * "noreply" and "mailer-daemon" becomes "mailerdaemon". Without an '@' the whole string is
     * used.
     */
    private fun localPart(email: String): String = email.lowercase()
        .substringBefore('@')
        .filter { it.isLetterOrDigit() }

    /** Vrai si la partie locale de l'adresse trahit un emetteur automatique. */
    fun isAutomaticSender(email: String): Boolean {
        val local = localPart(email)
        // Short generic names must match the whole local part exactly, so "auto" flags "auto@…"
        // but not "autobus@…".
        if (local in automaticNames) return true
        return automaticFragments.any { local.contains(it) }
    }

    /**
     * Nature du message : reception si un envoi de masse ou automatique porte un mot de
     * transaction dans son sujet ; sinon, pour un envoi de masse, notification si l'emetteur
     * ressemble a une alerte, infolettre autrement ; un envoi automatique est une
     * notification, le reste vient d'une personne.
     */
    fun classify(email: String, subject: String, hints: MailHints): MailCategory {
        val bulk = hints.listUnsubscribe || hints.listID ||
            hints.precedence == "bulk" || hints.precedence == "list"
        val automatic = isAutomaticSender(email) ||
            hints.autoSubmitted.isNotEmpty() && hints.autoSubmitted != "no" ||
            hints.precedence == "junk" || hints.precedence == "auto_reply"
        if (bulk || automatic) {
            val title = subject.sansAccents()
            if (receiptWords.any { title.contains(it) }) return MailCategory.receipt
        }
        if (bulk) {
            val local = localPart(email)
            return if (alertFragments.any { local.contains(it) }) MailCategory.notification
            else MailCategory.newsletter
        }
        return if (automatic) MailCategory.notification else MailCategory.person
    }

    /**
     * Vrai si le message attend une reponse de l'utilisateur : emis par une personne, pas
     * encore repondu, adresse directement a l'utilisateur, et date d'au plus `withinDays`
     * jours (deux semaines par defaut).
     */
    fun awaitsReply(
        meta: MessageMeta,
        category: MailCategory,
        own: Set<String>,
        now: Long,
        withinDays: Int = 14
    ): Boolean {
        if (category != MailCategory.person || meta.answered) return false
        if (meta.from.email.lowercase() in own) return false   // c'est l'utilisateur qui parle
        // Multiplying by a Long keeps the product in Long. The default 14 days gives 1_209_600_000
        // ms.
        val horizon = now - withinDays * 86_400_000L
        // Dates in the future are rejected as well as those older than the horizon.
        if (meta.date > now || meta.date < horizon) return false
        return meta.to.any { it.email.lowercase() in own }
    }

    // On ne retient que les identifiants exploitables : plus de deux caracteres et un @.
    private fun normalized(identifier: String): String? {
        val t = identifier.trim().lowercase()
        return if (t.length > 2 && t.contains("@")) t else null
    }

    /**
     * Lettres de l'utilisateur restees sans retour de leurs destinataires, triees de la plus
     * recente a la plus ancienne. Un message vaut relance quand rien ne le cite et qu'aucun
     * destinataire n'a ecrit plus tard sur le meme sujet, dans l'intervalle choisi. On ecarte
     * les lettres dont tous les destinataires sont automatiques.
     *
     * @param sent    le courrier envoye
     * @param everything tous les messages, pour reconnaitre les reponses
     */
    fun followUps(
        sent: List<MessageMeta>,
        everything: List<MessageMeta>,
        own: Set<String>,
        now: Long,
        afterDays: Int,
        withinDays: Int = 30
    ): List<MessageMeta> {
        // Identifiants cites par les messages, et dates des messages recus par correspondant et sujet.
        val cited = HashSet<String>()
        val answeredBySubject = HashMap<String, Long>()   // "adresse|sujet normalise" -> date de l'echange le plus recent
        for (meta in everything) {
            (listOf(meta.inReplyTo) + (meta.references ?: emptyList())).forEach { normalized(it)?.let(cited::add) }
            val sender = meta.from.email.lowercase()
            // The user's own messages never count as an answer to their letters.
            if (sender in own) continue
            val subject = Threading.normalizedSubject(meta.subject)
            if (subject.second) {
                val key = "$sender|${subject.first}"
                // Keeps only the latest date for each sender and subject pair, with 0 meaning no
                // entry.
                if (meta.date > (answeredBySubject[key] ?: 0L)) answeredBySubject[key] = meta.date
            }
        }

        val horizon = now - withinDays * 86_400_000L
        val due = now - afterDays * 86_400_000L
        val seen = HashSet<String>()
        val relances = ArrayList<MessageMeta>()
        // Newest first, so the first copy that `seen` accepts is the most recent one, and the
        // result stays in that order.
        for (meta in sent.sortedByDescending { it.date }) {
            // Un meme message peut figurer plusieurs fois : on ne garde que la copie la plus recente.
            val id = normalized(meta.messageID) ?: continue
            if (!seen.add(id)) continue
            // Keeps letters aged between afterDays and withinDays. With afterDays 3 and the
            // default 30, that means 3 to 30 days old. If afterDays exceeds withinDays, nothing is
            // kept.
            if (meta.date < horizon || meta.date > due) continue
            if (id in cited) continue
            val recipients = (meta.to + meta.cc).map { it.email.lowercase() }.filter { it !in own }
            if (recipients.isEmpty()) continue
            // Qu'un seul destinataire ne soit pas automatique suffit a compter la lettre.
            if (recipients.all(::isAutomaticSender)) continue
            val subject = Threading.normalizedSubject(meta.subject).first
            // The answer must be strictly later than the letter. The key is built the same way as
            // in the first loop.
            val answered = recipients.any { (answeredBySubject["$it|$subject"] ?: 0L) > meta.date }
            if (!answered) relances.add(meta)
        }
        return relances
    }
}
