package fr.solrinix.plium.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.solrinix.plium.moteur.FolderSurvey
import fr.solrinix.plium.moteur.MailAddress
import fr.solrinix.plium.moteur.MailFolderInfo
import fr.solrinix.plium.moteur.MessageMeta
import fr.solrinix.plium.moteur.Storage
import fr.solrinix.plium.moteur.sansAccents
import java.io.File
import java.util.Calendar
import kotlinx.serialization.json.Json

/**
 * Index de recherche local : métadonnées des messages (expéditeur, destinataires,
 * objet, aperçu) rangées par dossier, avec une ligne de texte normalisée par message.
 * Sur disque, un petit JSON par dossier.
 */
class IndexRecherche {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    // Nombre de messages indexés, observable par l'interface.
    var total by mutableStateOf(0)
        private set

    var enAttente by mutableStateOf(0)

    // Un index par dossier : UIDVALIDITY connue et messages par UID.
    private val dossiers = HashMap<String, Pair<Long?, HashMap<Long, MessageMeta>>>()

    /** Texte sans accents par message : la recherche ne reparse pas. */
    private val lignes = HashMap<String, String>()

    /** Dossiers modifiés depuis la dernière écriture disque : seuls ceux-là sont réécrits. */
    private val sales = HashSet<String>()

    /**
     * The file name is a 64-bit FNV-1a hash of the folder ID in hex, so any folder name, including
     * one with slashes, gives a flat file name. The constant is the standard FNV offset basis
     * written as a signed Long.
     */
    private fun fichier(folderID: String): File {
        // Hash stable du nom de dossier (FNV-1a 64 bits).
        var h = -3750763034362895579L
        for (b in folderID.toByteArray(Charsets.UTF_8)) {
            // Bytes are signed, so the mask is needed. Without it a byte such as 0xE9 would widen
            // to 0xFFFFFFFFFFFFFFE9 and flip the high bits.
            h = h xor (b.toLong() and 0xFF)
            h *= 0x100_0000_01B3L
        }
        return File(Storage.directory, "index/index-${java.lang.Long.toHexString(h)}.json")
    }

    private fun ligne(m: MessageMeta): String = sansAccents(
        listOf(
            m.from.name, m.from.email,
            m.to.joinToString(" ") { "${it.name} ${it.email}" },
            m.cc.joinToString(" ") { "${it.name} ${it.email}" },
            m.subject,
            m.preview.take(300),
        ).joinToString(" ")
    )

    /** Charge depuis le disque l'index de chacun des dossiers donnés. */
    @Synchronized
    fun charger(folders: List<MailFolderInfo>) {
        dossiers.clear()
        lignes.clear()
        for (f in folders) {
            try {
                val fichier = fichier(f.id)
                // A missing, unreadable or malformed file leaves the folder with no index. The
                // next reconcile then reports all of its UIDs as missing.
                if (!fichier.exists()) continue
                val dossier = json.decodeFromString(IndexDossier.serializer(), fichier.readText())
                // If a file repeats a UID, associateBy keeps the last one.
                dossiers[f.id] = dossier.uidValidity to HashMap(dossier.mails.associateBy { it.uid })
                for (m in dossier.mails) lignes[m.id] = ligne(m)
            } catch (_: Exception) {
            }
        }
        total = lignes.size
    }

    /** Dépôt de métadonnées dans l'index d'un dossier. Aperçu plafonné en mémoire. */
    @Synchronized
    fun upsert(folder: MailFolderInfo, metas: List<MessageMeta>, uidValidity: Long? = null) {
        // A null uidValidity keeps the stored value. A differing known value empties the folder's
        // messages before the new ones go in.
        val (valeur, messages) = dossiers.getOrPut(folder.id) { uidValidity to HashMap() }
        if (uidValidity != null && valeur != null && valeur != uidValidity) {
            messages.values.forEach { lignes.remove(it.id) }
            messages.clear()
        }
        dossiers[folder.id] = (uidValidity ?: valeur) to messages
        for (m in metas) {
            // The same 300-character cap applies to the stored preview and to the search line.
            val abrege = m.copy(preview = m.preview.take(300))
            messages[abrege.uid] = abrege
            lignes[abrege.id] = ligne(abrege)
        }
        sales.add(folder.id)
        total = lignes.size
    }

    /**
     * Recale l'index d'un dossier sur l'état du serveur : UIDVALIDITY, messages
     * disparus et étiquettes lu/suivi.
     * @return les UID absents de l'index, du plus récent au plus ancien.
     */
    @Synchronized
    fun reconcile(folder: MailFolderInfo, survey: FolderSurvey): List<Long> {
        val (valeur, messages) = dossiers.getOrPut(folder.id) { survey.uidValidity to HashMap() }
        if (valeur != null && valeur != survey.uidValidity) {
            // UIDVALIDITY changée : tout est à reprendre.
            messages.values.forEach { lignes.remove(it.id) }
            messages.clear()
        }
        dossiers[folder.id] = survey.uidValidity to messages
        // Retire les messages qui ne sont plus sur le serveur.
        val vivants = survey.uids.toHashSet()
        // The leaving UIDs are collected first, because removing keys while iterating over the map
        // would throw ConcurrentModificationException.
        val partis = messages.keys.filterNot { it in vivants }
        for (uid in partis) messages.remove(uid)?.let { lignes.remove(it.id) }
        // Étiquettes rafraîchies d'après l'état du serveur.
        for ((uid, m) in messages) {
            // A message counts as read whenever its UID is absent from the server's unseen list.
            val seen = uid !in survey.unseen
            val flagged = uid in survey.flagged
            if (m.seen != seen || m.flagged != flagged) {
                messages[uid] = m.copy(seen = seen, flagged = flagged)
            }
        }
        sales.add(folder.id)
        total = lignes.size
        // UID inconnus de l'index, du plus récent au plus ancien.
        return survey.uids.filterNot { it in messages }.sortedDescending()
    }

    /** Retire des messages de l'index d'un dossier. */
    @Synchronized
    fun retirer(folderID: String, uids: Collection<Long>) {
        val messages = dossiers[folderID]?.second ?: return
        for (uid in uids) messages.remove(uid)?.let { lignes.remove(it.id) }
        sales.add(folderID)
        total = lignes.size
    }

    /** Métadonnée d'un mail par son identifiant "dossier|uid". */
    @Synchronized
    fun parID(id: String): MessageMeta? {
        // The split is on the last '|', so a folder ID may itself contain '|'. For example,
        // "A|B|42" gives folder "A|B" and UID 42.
        val uid = id.substringAfterLast('|').toLongOrNull() ?: return null
        return dossiers[id.substringBeforeLast('|')]?.second?.get(uid)
    }

    /** Écrit sur le disque les dossiers modifiés depuis la dernière écriture. */
    fun enregistrer(folders: List<MailFolderInfo>) {
        // Instantané et remise à zéro sous le verrou, écriture après.
        val aEcrire = synchronized(this) {
            val liste = sales.mapNotNull { folderID ->
                val (valeur, messages) = dossiers[folderID] ?: return@mapNotNull null
                fichier(folderID) to IndexDossier(valeur, messages.values.toList())
            }
            sales.clear()
            liste
        }
        // Each file has its own try, so one failed write does not stop the others.
        for ((fichier, dossier) in aEcrire) try {
            fichier.parentFile?.mkdirs()
            fichier.writeText(json.encodeToString(IndexDossier.serializer(), dossier))
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun chercher(texte: String, comptes: Set<String>?, limite: Int = 400): List<MessageMeta> {
        val q = Requete.lire(texte)
        if (q.vide) return emptyList()
        val resultats = mutableListOf<MessageMeta>()
        for ((_, messages) in dossiers.values) for (m in messages.values) {
            if (comptes != null && m.accountID !in comptes) continue
            // Une méta sans ligne est un message hors index : on ne l'accepte pas.
            val ligne = lignes[m.id] ?: continue
            if (!q.accepte(m, ligne)) continue
            resultats.add(m)
        }
        // Every match is sorted before the limit is applied, so the limit keeps the most recent
        // messages.
        return resultats.sortedByDescending { it.date }.take(limite)
    }

    /**
     * Requête à clés. Les guillemets gardent une valeur à espaces. Clés :
     * de/from, a/to, objet/subject, is/est (nonlu, unread, suivi, flagged),
     * has/avec (pj, piece, attach), before/avant, after/apres/depuis/since, le/on ;
     * le reste : mots cherchés dans l'index. Clés et valeurs passent par sansAccents,
     * comme l'index.
     */
    class Requete {
        val mots = ArrayList<String>()
        val de = ArrayList<String>()
        val a = ArrayList<String>()
        val objet = ArrayList<String>()
        var pj = false
        var nonlu = false
        var suivi = false
        var apres: Long? = null
        var avant: Long? = null
        val vide
            get() = mots.isEmpty() && de.isEmpty() && a.isEmpty() && objet.isEmpty() && !pj && !nonlu && !suivi &&
                    apres == null && avant == null

        fun accepte(m: MessageMeta, ligne: String): Boolean {
            // Words are combined with AND and matched as substrings, not as whole words.
            if (!mots.all(ligne::contains)) return false
            if (de.isNotEmpty() && !de.all(sansAccents("${m.from.name} ${m.from.email}")::contains)) return false
            // Each term may match a different recipient in To or Cc.
            if (a.isNotEmpty() && !a.all { w -> (m.to + m.cc).any { sansAccents("${it.name} ${it.email}").contains(w) } }) return false
            if (objet.isNotEmpty() && !objet.all(sansAccents(m.subject)::contains)) return false
            if (pj && !m.hasAttachment) return false
            if (nonlu && m.seen) return false
            if (suivi && !m.flagged) return false
            // The lower bound is inclusive and the upper bound is exclusive.
            apres?.let { if (m.date < it) return false }
            avant?.let { if (m.date >= it) return false }
            return true
        }

        companion object {
            fun lire(texte: String): Requete {
                val r = Requete()
                // Jetons à guillemets (la valeur garde ses espaces) ou sans espace.
                for (j in Regex("\"([^\"]*)\"|(\\S+)").findAll(texte).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }) {
                    val i = j.indexOf(':')
                    // A token with no colon, or with a colon first, is taken as a plain word.
                    if (i <= 0) {
                        sansAccents(j).takeIf(String::isNotBlank)?.let { r.mots.add(it) }
                        continue
                    }
                    val cle = sansAccents(j.substring(0, i))
                    val v = sansAccents(j.substring(i + 1))
                    when (cle) {
                        "de", "from" -> r.de.add(v)
                        "a", "to" -> r.a.add(v)
                        "objet", "subject" -> r.objet.add(v)
                        "since", "apres", "after", "depuis" -> r.apres = date(v, fin = false)
                        "before", "avant" -> r.avant = date(v, fin = false)
                        "le", "on" -> { r.apres = date(v, fin = false); r.avant = date(v, fin = true) }
                        "is", "est" -> when {
                            v.startsWith("nonlu") || v == "unread" -> r.nonlu = true
                            v.startsWith("suivi") || v == "flagged" -> r.suivi = true
                        }
                        "has", "avec" -> if (v.startsWith("pj") || v.startsWith("piece") || v.startsWith("attach")) r.pj = true
                        // Clé inconnue (Re:, thread:…) : mot cherché tel quel.
                        else -> r.mots.add(sansAccents(j))
                    }
                }
                return r
            }

            // aaaa, aaaa-mm, aaaa-mm-jj ou jj/mm/aaaa ; fin = borne supérieure exclue.
            private fun date(t: String, fin: Boolean): Long? {
                // Non-numeric parts are dropped, so the number of parts decides the format.
                val p = t.split('-', '/', '.').mapNotNull(String::toIntOrNull)
                // clear() zeroes the time fields, so bounds fall at midnight in the default time
                // zone.
                val c = Calendar.getInstance().apply { clear() }
                when {
                    // A value above 1900 marks which end holds the year: year first, or day first
                    // as in jj/mm/aaaa.
                    p.size == 1 && p[0] > 1900 -> {
                        c.set(p[0], 0, 1); if (fin) c.add(Calendar.YEAR, 1)
                    }
                    p.size == 2 && p[0] > 1900 -> {
                        c.set(p[0], p[1] - 1, 1); if (fin) c.add(Calendar.MONTH, 1)
                    }
                    p.size == 3 && p[0] > 1900 -> {
                        c.set(p[0], p[1] - 1, p[2]); if (fin) c.add(Calendar.DAY_OF_MONTH, 1)
                    }
                    p.size == 3 && p[2] > 1900 -> {
                        c.set(p[2], p[1] - 1, p[0]); if (fin) c.add(Calendar.DAY_OF_MONTH, 1)
                    }
                    else -> return null
                }
                return c.timeInMillis
            }
        }
    }
}
