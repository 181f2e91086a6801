/*
 * Computes all the period's statistics in one pass while the object is built, and every field is
 * final once the constructor returns. The columns start at midnight and cover 7 days, 30 days or
 * 12 months, each ending with the current one. Messages dated before the first column are dropped
 * and duplicates are removed. The remaining messages are indexed by messageID so that a sent reply
 * can be matched to the message it answers. Medians and the top senders are computed after the
 * loop.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MailCategory

/** Agrégats de la période, calculés depuis le store (réponses retrouvées par messageID). */
class Chiffres(model: AppModel, periode: Periode) {
    /** Une case du tableau : date de début + reçus par compte (dernier = envoyés, tous comptes). */
    val cases: List<Pair<Long, IntArray>>

    /**
     * recus counts only incoming messages in the inbox or archive folder. reponses counts sent
     * messages whose inReplyTo matches a received message with an earlier date.
     */
    var recus = 0; var envoyes = 0; var reponses = 0
    var delai: Long? = null            // médiane des délais de réponse
    val parCompte = HashMap<String, IntArray>()  // compte → [reçus, envoyés, non lus]
    val delaiParCompte = HashMap<String, Long>()
    val familles = HashMap<MailCategory, Int>()
    val expediteurs = ArrayList<Triple<String, String, Int>>() // nom, email, compteur
    /**
     * Received messages by hour of day, in the default time zone.
     */
    val heures = IntArray(24)

    init {
        // Bornes de la période : semaine (7 j), mois (30 j), année (12 mois).
        val cal = java.util.Calendar.getInstance()
        // Rewinds to midnight today so that each column starts at the start of a day.
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val debuts = ArrayList<Long>()   // date de début de chaque colonne
        when (periode) {
            Periode.semaine, Periode.mois -> {
                val n = if (periode == Periode.semaine) 7 else 30
                cal.add(java.util.Calendar.DAY_OF_MONTH, -(n - 1))
                // The cursor first moves back n-1 days and then forward one day per column, so a
                // week runs from six days ago to today.
                repeat(n) { debuts.add(cal.timeInMillis); cal.add(java.util.Calendar.DAY_OF_MONTH, 1) }
            }
            Periode.annee -> {
                // Months start on the 1st; in March, the columns run from April of last year to
                // this March.
                cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
                cal.add(java.util.Calendar.MONTH, -11)
                repeat(12) { debuts.add(cal.timeInMillis); cal.add(java.util.Calendar.MONTH, 1) }
            }
        }
        val debut = debuts.first()

        val comptes = model.accounts
        val tableau = debuts.map { it to IntArray(comptes.size + 1) }
        val tous = model.allMessages()
            .filter { it.date >= debut }
            .distinctBy { "${it.accountID}|${it.messageID.ifEmpty { it.id }}" }
        val parID = tous.filter { it.messageID.isNotEmpty() }.associateBy { it.messageID }

        val delais = ArrayList<Long>()
        val delaisCompte = HashMap<String, ArrayList<Long>>()
        val compteurs = HashMap<String, Triple<String, String, Int>>()
        val cH = java.util.Calendar.getInstance()
        for (m in tous) {
            val i = indexDebut(debuts, m.date)
            if (i < 0) continue
            val ci = comptes.indexOfFirst { it.id == m.accountID }
            val c = parCompte.getOrPut(m.accountID) { IntArray(3) }
            if (model.isOutgoing(m)) {
                // Sent mail goes into the extra last slot of the column, whatever the account.
                envoyes++; c[1]++; tableau[i].second[comptes.size]++
                // Réponse à un message reçu ? → délai de réponse.
                val origine = parID[m.inReplyTo]
                // Requires a later date so that no zero or negative delay is recorded.
                if (origine != null && !model.isOutgoing(origine) && m.date > origine.date) {
                    reponses++
                    delais.add(m.date - origine.date)
                    delaisCompte.getOrPut(m.accountID) { ArrayList() }.add(m.date - origine.date)
                }
            } else {
                // Reçu = rangé dans la boîte de réception ou dans l'archive.
                val estReceptionOuArchive = model.folder(m.accountID, fr.solrinix.plium.moteur.FolderRole.inbox)?.path == m.folderPath
                        || model.folder(m.accountID, fr.solrinix.plium.moteur.FolderRole.archive)?.path == m.folderPath
                if (!estReceptionOuArchive) continue
                recus++; c[0]++; if (!m.seen) c[2]++
                if (ci >= 0) tableau[i].second[ci]++
                val f = model.category(m); familles[f] = (familles[f] ?: 0) + 1
                val k = m.from.email.lowercase()
                val prev = compteurs[k]
                // Counts are keyed by the lowercased email, but the name and account come from the
                // last message seen for that address.
                compteurs[k] = Triple(m.from.display, m.accountID, (prev?.third ?: 0) + 1)
                cH.timeInMillis = m.date; heures[cH.get(java.util.Calendar.HOUR_OF_DAY)]++
            }
        }
        delai = mediane(delais)
        for ((k, v) in delaisCompte) mediane(v)?.let { delaiParCompte[k] = it }
        // Ties keep the HashMap iteration order.
        compteurs.entries.sortedByDescending { it.value.third }.take(6)
            .map { Triple(it.value.first, it.key, it.value.third) }.let { expediteurs.addAll(it) }
        cases = tableau
    }

    /** Dernière colonne dont le début est atteint par [t], ou -1. */
    private fun indexDebut(debuts: List<Long>, t: Long): Int {
        var i = -1
        // The starts are ascending, so the last match wins; with starts [d0, d1, d2], a t between
        // d1 and d2 gives 1.
        debuts.forEachIndexed { k, d -> if (t >= d) i = k }
        return i
    }
    /**
     * Upper median: [2, 5, 8, 9] gives index 2, which is 8.
     */
    private fun mediane(l: List<Long>): Long? = if (l.isEmpty()) null else l.sorted()[l.size / 2]
}
