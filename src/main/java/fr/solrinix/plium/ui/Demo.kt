/*
 * Fills local storage with a complete demo mailbox: two accounts, their signatures and templates,
 * one scheduled draft, a ten-folder tree per account and sixteen messages. Unless the language is
 * French, a JSON resource supplies translated texts, and each `langue?.` lookup falls back to the
 * French literal when that resource is absent or fails to decode. Messages are matched to
 * accounts, folders and translations by list position rather than by id. Each message is built as
 * a raw MIME source, stored as a file and reduced to a `MessageMeta`. The per-account caches are
 * saved only once every message has been processed.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.AccountCache
import fr.solrinix.plium.moteur.AuthMethod
import fr.solrinix.plium.moteur.Draft
import fr.solrinix.plium.moteur.FolderRole
import fr.solrinix.plium.moteur.ImapFetched
import fr.solrinix.plium.moteur.MailAccount
import fr.solrinix.plium.moteur.MailFolderInfo
import fr.solrinix.plium.moteur.MessageMeta
import fr.solrinix.plium.moteur.ProviderKind
import fr.solrinix.plium.moteur.ServerConfig
import fr.solrinix.plium.moteur.Signature
import fr.solrinix.plium.moteur.Storage
import fr.solrinix.plium.moteur.Template
import fr.solrinix.plium.moteur.Traductions
import fr.solrinix.plium.moteur.TransportSecurity

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Stateless holder for the demo writer; `ecrire` is its only public entry point, and each call
 * saves the whole data set again.
 */
object Demo {
    /**
     * One demo message. `compte` indexes `comptes` (0 = pro, 1 = perso), `dossier` must equal a
     * path in `dossiersBase`, and `ilya` is the age in minutes. The text fields are `var` so a
     * translation can overwrite them, and an empty `destinataire` means the recipient is worked
     * out later.
     */
    private class Jeu(
        val compte: Int, val dossier: String, val ilya: Int,
        var nom: String, var courriel: String, var sujet: String,
        var html: String, val lu: Boolean = true,
        val etoile: Boolean = false, val repondu: Boolean = false,
        val entetes: List<String> = emptyList(), var destinataire: String = "",
    )

    /**
     * Les textes de démonstration traduits, lus depuis un fichier `demo/demo-<langue>.json`.
     * Le français reste dans le code.
     */
    @Serializable
    data class Textes(
        val accounts: List<String>, val addresses: List<String>, val person: String,
        val shortName: String, val tagline: String, val folders: List<String>, val templates: List<String>,
        val quoteSubject: String, val quoteBody: String, val opening: String,
        val closing: String, val draftSubject: String, val draftBody: String,
        val people: List<String>, val senders: List<String>, val mails: List<Mail>,
    ) {
        /**
         * `email` is optional: when it is null the French address is kept. Each `body` entry
         * becomes one `<p>` paragraph.
         */
        @Serializable
        data class Mail(val name: String, val email: String? = null, val subject: String, val body: List<String>)
    }

    /**
     * Wraps each argument in `<p>` with no separator, so ("a", "b") gives "<p>a</p><p>b</p>"; the
     * text is not escaped, which lets inline `<br>` and `<span>` through.
     */
    private fun paragraphes(vararg lignes: String): String =
        lignes.joinToString("") { "<p>$it</p>" }

    /**
     * Saves in this order: accounts, signatures, templates, draft, then raw message files, and
     * finally one cache per account built from the folder list and the collected metas.
     */
    fun ecrire(model: AppModel) {
        // Any decoded list read with `get(i)` must be long enough: `accounts` and `addresses` need
        // two entries and `templates` three, or the call throws outside the try block.
        val langue = if (Traductions.langue == "fr") null else
            model.plateforme.ressource("demo/demo-${Traductions.langue}.json")?.let {
                try {
                    // `ignoreUnknownKeys` tolerates extra keys, but a missing required field
                    // throws. The catch then drops the whole translation, and every text stays
                    // French.
                    Json { ignoreUnknownKeys = true }.decodeFromString(Textes.serializer(), it.decodeToString())
                } catch (e: Exception) {
                    null
                }
            }
        // The same server settings serve as both IMAP and SMTP for both accounts.
        val serveur = ServerConfig("mail.exemple.invalid", 993, TransportSecurity.tls)
        // The ids "demo-pro" and "demo-perso" are the keys used for the metas and caches below.
        // The list order must match `Jeu.compte`.
        val comptes = listOf(
            MailAccount(
                "demo-pro", langue?.accounts?.get(0) ?: "Pro", ProviderKind.imap, langue?.person ?: "Camille Aubert",
                langue?.addresses?.get(0) ?: "camille@atelier-lumen.example", langue?.addresses?.get(0) ?: "camille@atelier-lumen.example",
                imap = serveur, smtp = serveur, auth = AuthMethod.password, colorHex = 0xDFA92CL, serverSavesSent = false,
                iconName = "briefcase",
            ),
            MailAccount(
                "demo-perso", langue?.accounts?.get(1) ?: "Perso", ProviderKind.imap, langue?.person ?: "Camille Aubert",
                langue?.addresses?.get(1) ?: "camille.aubert@courriel.example", langue?.addresses?.get(1) ?: "camille.aubert@courriel.example",
                imap = serveur, smtp = serveur, auth = AuthMethod.password, colorHex = 0x6FA8DCL, serverSavesSent = false,
                iconName = "home",
            ),
        )
        // Accounts are saved first, before anything that refers to their ids.
        Storage.saveAccounts(comptes)
        // The "Camille Aubert" and "identité et sites web" substrings are the only parts the
        // translation replaces, so they must stay spelled exactly like this.
        val logo = "<table cellpadding=\"0\" cellspacing=\"0\" style=\"font-family:-apple-system,Helvetica,Arial,sans-serif;font-size:13px;color:#4a5568;margin-top:18px\"><tr><td style=\"padding-right:14px;vertical-align:top\"><div style=\"width:54px;height:54px;border-radius:14px;background:#1b2a44;color:#e3b755;font-family:Georgia,serif;font-size:24px;font-style:italic;line-height:54px;text-align:center\">AL</div></td><td style=\"border-left:2px solid #e3b755;padding-left:14px;line-height:1.5\"><b style=\"font-size:16px;color:#1b2a44\">Camille Aubert</b><br><span style=\"letter-spacing:.06em;text-transform:uppercase;font-size:11px;color:#b8860b\">Atelier Lumen</span> · identité et sites web<br>02 61 91 00 42 · <a href=\"https://atelier-lumen.example\" style=\"color:#2f5bd3;text-decoration:none\">atelier-lumen.example</a></td></tr></table>"
        // `replace` needs an exact match. When a translation exists, only the name and the tagline
        // change, and the studio name, phone number and link stay as written.
        val logoTraduit = langue?.let {
            logo.replace("Camille Aubert", it.person).replace("identité et sites web", it.tagline)
        } ?: logo
        // "signature-pro" and "signature-perso" are the ids the templates and the draft refer to.
        // The pro signature carries the HTML block and the perso one only a short name.
        val signatures = listOf(
            Signature("signature-pro", langue?.accounts?.get(0) ?: "Pro", logoTraduit, true),
            Signature("signature-perso", langue?.accounts?.get(1) ?: "Perso", langue?.shortName ?: "Camille"),
        )
        Storage.saveSignatures(signatures)
        // Each template points to a signature id saved just above. Only the quote template sets a
        // subject, a body and a copy address, and only the simple one sets an opening and a
        // closing.
        val modeles = listOf(
            Template("modele-client", langue?.templates?.get(0) ?: "Client", signatureID = "signature-pro"),
            Template(
                "modele-simple", langue?.templates?.get(1) ?: "Simple", signatureID = "signature-perso",
                opening = langue?.opening ?: "Bonjour,", closing = langue?.closing ?: "À bientôt,",
            ),
            Template(
                "modele-devis", langue?.templates?.get(2) ?: "Envoi de devis", signatureID = "signature-pro",
                subject = langue?.quoteSubject ?: "Votre devis",
                body = (langue?.quoteBody ?: ("Bonjour,\n\n" +
                    "Vous trouverez ci-joint le devis dont nous avons parlé. Il est valable trente jours.\n\n" +
                    "Je reste à votre disposition pour en discuter.\n\nBien cordialement,")),
                cc = listOf("compta@atelier-lumen.example"),
            ),
        )
        // Templates are saved after the signatures they reference.
        Storage.saveTemplates(modeles)
        // Demain à 8 h.
        val reprendre = Calendar.getInstance().apply {
            // Adding a day comes before setting the time, and seconds and milliseconds are kept
            // from now. So run at 15:42:17.300, the result is tomorrow at 08:00:17.300.
            add(Calendar.DATE, 1)
            set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0)
        }
        // The draft belongs to the pro account and is addressed to the sender of translated mail
        // 0, so the recipient stays consistent with the first inbox message.
        Storage.saveDrafts(
            listOf(
                Draft(
                    accountID = comptes[0].id, fromAddress = comptes[0].address,
                    to = listOf(langue?.mails?.get(0)?.email ?: "elodie@maison-marchand.example"),
                    subject = langue?.draftSubject ?: "Calendrier de la refonte",
                    body = (langue?.draftBody ?: ("Bonjour Élodie,\n\n" +
                        "Voici le calendrier proposé : maquettes le 1er décembre, intégration la semaine " +
                        "suivante, mise en ligne le 18.\n\nBien cordialement,")),
                    templateID = "modele-client", signatureID = "signature-pro",
                    scheduledAt = reprendre.timeInMillis,
                ),
            ),
        )
        // Each triple holds the folder path, its display name and its role. Paths are the
        // identifiers `Jeu.dossier` uses and are never translated. Only the display name is, by
        // position, so this order must match `folders` in the JSON.
        val dossiersBase = mutableListOf(
            Triple("INBOX", "Boîte de réception", FolderRole.inbox),
            Triple("Envoyes", "Envoyés", FolderRole.sent),
            Triple("Brouillons", "Brouillons", FolderRole.drafts),
            Triple("Archives", "Archives", FolderRole.archive),
            Triple("Indesirables", "Indésirables", FolderRole.junk),
            Triple("Corbeille", "Corbeille", FolderRole.trash),
            Triple("Clients", "Clients", FolderRole.other),
            Triple("Clients/Devis", "Devis", FolderRole.other),
            Triple("Factures", "Factures", FolderRole.other),
            Triple("Voyages", "Voyages", FolderRole.other),
        )
        // Translated names beyond the tenth are ignored. A shorter list leaves the remaining
        // folders with their French names.
        langue?.folders?.forEachIndexed { i, nom ->
            if (i < dossiersBase.size) dossiersBase[i] = dossiersBase[i].copy(second = nom)
        }
        // The position in this list is the message identity: index i gets UID i + 1 and Message-ID
        // "demo-i", and translated mail i overwrites entry i. Reordering entries breaks both
        // matches.
        val courrier = listOf(
            Jeu(0, "INBOX", 12, "Élodie Marchand", "elodie@maison-marchand.example",
                "Devis pour la refonte du site", paragraphes(
                    "Bonjour Camille,",
                    "Merci pour notre échange de mardi. Le devis nous convient : nous aimerions démarrer début décembre, avec une mise en ligne avant les fêtes.",
                    "Pouvez-vous m'envoyer le calendrier et la liste de ce dont vous avez besoin de notre côté ?",
                    "Bien à vous,<br>Élodie Marchand<br><span style=\"color:#888\">Maison Marchand, épicerie fine</span>",
                ), lu = false, etoile = true),
            Jeu(0, "INBOX", 47, "Hugo Lefèvre", "hugo@studio-nord.example",
                "Maquettes : la version 3 est prête", paragraphes(
                    "Salut Camille,",
                    "La troisième version des maquettes est en ligne. J'ai repris la page d'accueil et le tunnel de commande d'après tes remarques.",
                    "Dis-moi si on peut la montrer au client jeudi.",
                    "Hugo",
                ), lu = false, repondu = true),
            Jeu(1, "INBOX", 95, "Bibliothèque municipale", "contact@bibliotheque-ville.example",
                "Votre réservation est disponible", paragraphes(
                    "Bonjour,",
                    "Le document que vous avez réservé vous attend à l'accueil jusqu'au samedi 21 novembre.",
                    "À bientôt,<br>L'équipe de la bibliothèque",
                ), lu = false, entetes = listOf("Auto-Submitted: auto-generated")),
            Jeu(0, "INBOX", 180, "Inès Roussel", "ines.roussel@cabinet-roussel.example",
                "Facture de novembre et point trimestriel", paragraphes(
                    "Bonjour Camille,",
                    "Vous trouverez la facture de novembre dans votre espace. Je vous propose un point trimestriel la semaine du 30, mardi ou jeudi matin.",
                    "Cordialement,<br>Inès Roussel",
                ), repondu = true),
            Jeu(1, "INBOX", 260, "Paul Aubert", "paul.aubert@courriel.example",
                "Dimanche chez les parents ?", paragraphes(
                    "Coucou,",
                    "On se retrouve dimanche midi chez les parents ? J'apporte le dessert, tu prends le fromage.",
                    "Paul",
                )),
            Jeu(0, "INBOX", 1500, "Théo Garnier", "theo@imprimerie-garnier.example",
                "Épreuves des cartes de visite", paragraphes(
                    "Bonjour,",
                    "Les épreuves sont prêtes. Le papier retenu est un 350 g mat, dorure à chaud sur le logo.",
                    "Je lance l'impression dès votre accord.",
                    "Théo Garnier",
                )),
            Jeu(1, "INBOX", 1620, "Club de randonnée", "bureau@rando-des-cimes.example",
                "Sortie du 29 : le lac au lever du jour", paragraphes(
                    "Bonjour à tous,",
                    "Départ à 6 h du parking du col. Prévoir des vêtements chauds, une frontale et de quoi partager un petit déjeuner au bord du lac.",
                    "Le bureau",
                ), entetes = listOf("List-Unsubscribe: <https://rando-des-cimes.example/desabonnement>")),
            Jeu(0, "INBOX", 2900, "Sophie Lambert", "sophie.lambert@editions-lambert.example",
                "Relecture du chapitre 4", paragraphes(
                    "Bonjour Camille,",
                    "J'ai terminé la relecture du chapitre 4. Quelques coupes dans la deuxième partie, rien de structurel.",
                    "Je vous envoie le fichier annoté ce soir.",
                    "Sophie",
                )),
            Jeu(0, "Envoyes", 30, "Camille Aubert", "camille@atelier-lumen.example",
                "Re: Maquettes : la version 3 est prête", paragraphes(
                    "Merci Hugo, c'est beaucoup plus clair.",
                    "On la présente jeudi à 10 h.",
                    "Camille",
                )),
            Jeu(0, "Archives", 4400, "Marc Fontaine", "marc@fontaine-menuiserie.example",
                "Photos du chantier terminé", paragraphes(
                    "Bonjour,",
                    "Voici les photos de l'escalier posé la semaine dernière. Vous pouvez les utiliser pour le site.",
                    "Marc Fontaine",
                )),
            Jeu(0, "INBOX", 320, "L'Atelier des typographes", "lettre@atelier-typographes.example",
                "Lettre de novembre : cinq caractères pour l'hiver", paragraphes(
                    "Bonjour,",
                    "Ce mois-ci : cinq caractères à empattements pour vos titres, un entretien avec une graveuse de poinçons et notre sélection de livres.",
                    "Bonne lecture,<br>L'Atelier des typographes",
                ), entetes = listOf(
                    "List-Unsubscribe: <https://atelier-typographes.example/desabonnement>",
                    "Precedence: bulk",
                )),
            Jeu(0, "INBOX", 205, "Hébergement Solstice", "no-reply@solstice-hebergement.example",
                "Votre facture de novembre est disponible", paragraphes(
                    "Bonjour,",
                    "Votre facture de novembre est disponible dans votre espace client. Le prélèvement aura lieu le 20.",
                    "L'équipe Solstice",
                )),
            Jeu(0, "Envoyes", 7400, "Camille Aubert", "camille@atelier-lumen.example",
                "Proposition pour la couverture", paragraphes(
                    "Bonjour Sophie,",
                    "Voici deux pistes pour la couverture. Laquelle préférez-vous ? Je peux aussi préparer une troisième variante plus sobre.",
                    "Bien cordialement,<br>Camille",
                ), destinataire = "sophie.lambert@editions-lambert.example"),
            Jeu(0, "Clients", 1500, "Élodie Marchand", "elodie@maison-marchand.example",
                "Contrat signé", paragraphes(
                    "Bonjour Camille,",
                    "Le contrat est signé : je vous l'envoie par courrier dès demain.",
                    "Bien à vous,<br>Élodie",
                ), lu = false),
            Jeu(0, "Clients", 3100, "Inès Roussel", "ines.roussel@cabinet-roussel.example",
                "Compte rendu de notre rendez-vous", paragraphes(
                    "Bonjour Camille,",
                    "Voici le compte rendu de notre rendez-vous de lundi, avec les trois points à trancher avant la fin du mois.",
                    "Cordialement,<br>Inès Roussel",
                )),
            Jeu(0, "Voyages", 4300, "Compagnie du Rail", "billets@compagnie-du-rail.example",
                "Votre billet Lyon – Nantes", paragraphes(
                    "Bonjour,",
                    "Votre billet pour le trajet Lyon – Nantes du 4 décembre est disponible dans votre espace.",
                    "Bon voyage,<br>La Compagnie du Rail",
                ), entetes = listOf("Auto-Submitted: auto-generated")),
        )
        // Surplus translated mails are skipped. A translated body is wrapped like `paragraphes`
        // does, which replaces the whole French HTML, inline signature markup included.
        langue?.mails?.forEachIndexed { i, texte ->
            val message = courrier.getOrNull(i) ?: return@forEachIndexed
            message.nom = texte.name
            texte.email?.let { message.courriel = it }
            message.sujet = texte.subject
            message.html = texte.body.joinToString("") { "<p>$it</p>" }
        }
        // Translated mail 7 is Sophie Lambert's, and entry 12 is the sent message to her, so her
        // translated address becomes that message's recipient.
        langue?.mails?.getOrNull(7)?.email?.let { courrier[12].destinataire = it }

        // Both accounts get the same ten folders. The parent is everything before the last slash,
        // so "Clients/Devis" has parent "Clients" and every other path has none.
        val dossiersParCompte = comptes.associate { c ->
            c.id to dossiersBase.map { (p, nom, role) ->
                MailFolderInfo(
                    c.id, p, nom, role,
                    parentPath = if (p.contains("/")) p.substringBeforeLast("/") else null,
                )
            }
        }
        // `Locale.US` makes the day and month abbreviations English, with a numeric zone offset
        // such as +0100, as a mail Date header expects whatever the device language is.
        val enteteur = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        // Metas are grouped by account id so that each cache holds only its own account's
        // messages.
        val metas = mutableMapOf<String, MutableList<MessageMeta>>()
        courrier.forEachIndexed { i, mail ->
            val compte = comptes[mail.compte]
            // The age counts back from now in minutes, as a Long; `ilya` = 1500 gives a date 25
            // hours earlier.
            val date = Date(System.currentTimeMillis() - mail.ilya * 60_000L)
            // An explicit recipient wins. Otherwise a message in "Envoyes" goes to Hugo
            // (translated mail 1, or the French address), and any other message is addressed to
            // the account itself.
            val destinataire = mail.destinataire.ifEmpty {
                if (mail.dossier == "Envoyes") langue?.mails?.getOrNull(1)?.email ?: "hugo@studio-nord.example" else compte.address
            }
            // Message MIME complet, corps HTML encodé en base64.
            val document = "<html><body style=\"font-family:-apple-system,Helvetica,sans-serif;font-size:15px;line-height:1.55;color:#222\">${mail.html}</body></html>"
            // The MIME encoder breaks the base64 body into 76-character lines separated by CRLF.
            val corps64 = Base64.getMimeEncoder(76, "\r\n".toByteArray())
                .encodeToString(document.encodeToByteArray())
            // The message's extra header lines, such as List-Unsubscribe or Auto-Submitted, are
            // appended after the standard headers.
            val entetes = listOf(
                "From: ${encodeWord(mail.nom)} <${mail.courriel}>",
                "To: <$destinataire>",
                "Subject: ${encodeWord(mail.sujet)}",
                "Date: ${enteteur.format(date)}",
                "Message-ID: <demo-$i@plium.example>",
                "MIME-Version: 1.0",
            ) + mail.entetes
            // The empty string produces the blank line that separates the headers from the body.
            // The trailing empty string ends the body with a CRLF.
            val source = (entetes + listOf(
                "Content-Type: text/html; charset=utf-8",
                "Content-Transfer-Encoding: base64", "", corps64, "",
            )).joinToString("\r\n")
            // UIDs run from 1 to 16 across both accounts, and `internalDate` is the same date as
            // the Date header.
            val brut = ImapFetched().apply {
                uid = i + 1L; internalDate = date; size = source.length
                body = source.encodeToByteArray()
                // Only the set booleans become IMAP flags. For example, `lu = false`, `etoile =
                // true` gives just "\\Flagged", which leaves the message unread and starred.
                flags = listOfNotNull(
                    "\\Seen".takeIf { mail.lu }, "\\Flagged".takeIf { mail.etoile },
                    "\\Answered".takeIf { mail.repondu },
                ).toMutableList()
            }
            // The meta is derived from the fetched structure, so what the cache lists comes from
            // the same bytes as the raw file.
            val meta = MessageMeta.from(compte.id, mail.dossier, brut)
            metas.getOrPut(compte.id) { mutableListOf() }.add(meta)
            // The raw file is located from the meta, so it has to be written after
            // `MessageMeta.from` returns.
            Storage.rawMessageFile(meta).writeBytes(source.encodeToByteArray())
        }
        // Caches are saved only after the loop, once every account's meta list is complete. An
        // account without messages gets an empty list, and one without folders an empty folder
        // list.
        for (compte in comptes) {
            val dossiers = dossiersParCompte[compte.id] ?: emptyList()
            val liste = metas[compte.id] ?: emptyList()
            Storage.saveCache(AccountCache(dossiers, liste), compte.id)
        }
    }

    /**
     * Builds a single base64 UTF-8 encoded-word for a header value, never split into several
     * words; "Paul" gives "=?UTF-8?B?UGF1bA==?=". Accented names and subjects thus reach the
     * header as ASCII.
     */
    private fun encodeWord(texte: String): String {
        val b64 = Base64.getEncoder().encodeToString(texte.encodeToByteArray())
        return "=?UTF-8?B?$b64?="
    }
}
