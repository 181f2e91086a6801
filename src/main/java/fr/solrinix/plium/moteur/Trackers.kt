package fr.solrinix.plium.moteur

/**
 * Repérage des pixels espions dans les balises image d'un mail, et blocage
 * des images distantes.
 *
 * Une image est prise pour un pixel espion si elle annonce un côté de 1 px ou
 * moins (attribut ou style inline), si elle est masquée par son style, ou si,
 * sans taille annoncée, elle vient d'un émetteur connu par un chemin de suivi
 * d'ouverture.
 */

object Trackers {

    // Table domaine → émetteur. Une entrée avec un point correspond au domaine
    // lui-même ou à ses sous-domaines ; une entrée sans point est un préfixe
    // de n'importe quel label du domaine.
    private val known: List<Pair<String, String>> = listOf(
        "list-manage.com" to "Mailchimp",
        "mailchimp.com" to "Mailchimp",
        "mandrillapp.com" to "Mailchimp",
        "sendgrid.net" to "SendGrid",
        "sendgrid.com" to "SendGrid",
        "hubspotemail.net" to "HubSpot",
        "hubspot.com" to "HubSpot",
        "hsforms.com" to "HubSpot",
        "hs-sites.com" to "HubSpot",
        "mailgun.org" to "Mailgun",
        "mailgun.net" to "Mailgun",
        "sendinblue.com" to "Brevo",
        "brevo.com" to "Brevo",
        "sibautomation.com" to "Brevo",
        "sendibt" to "Brevo",
        "mailjet.com" to "Mailjet",
        "mjt.lu" to "Mailjet",
        "klaviyo.com" to "Klaviyo",
        "klaviyomail.com" to "Klaviyo",
        "createsend.com" to "Campaign Monitor",
        "cmail19.com" to "Campaign Monitor",
        "cmail20.com" to "Campaign Monitor",
        "superhuman.com" to "Superhuman",
        "mailtrack.io" to "Mailtrack",
        "mltrk.io" to "Mailtrack",
        "yesware.com" to "Yesware",
        "mailfoogae.appspot.com" to "Streak",
        "streak.com" to "Streak",
        "getmailspring.com" to "Mailspring",
        "mixmax.com" to "Mixmax",
        "boomeranggmail.com" to "Boomerang",
        "exacttarget.com" to "Salesforce",
        "exct.net" to "Salesforce",
        "salesforce.com" to "Salesforce",
        "pardot.com" to "Salesforce",
        "awstrack.me" to "Amazon SES",
        "amazonses.com" to "Amazon SES",
        "sparkpostmail.com" to "SparkPost",
        "pstmrk.it" to "Postmark",
        "postmarkapp.com" to "Postmark",
        "activehosted.com" to "ActiveCampaign",
        "acems" to "ActiveCampaign",
        "constantcontact.com" to "Constant Contact",
        "rs6.net" to "Constant Contact",
        "intercom-mail.com" to "Intercom",
        "intercom.io" to "Intercom",
        "customeriomail.com" to "Customer.io",
        "customer.io" to "Customer.io",
        "substack.com" to "Substack",
        "beehiiv.com" to "beehiiv",
        "mlsend.com" to "MailerLite",
        "mailerlite.com" to "MailerLite",
        "getresponse.com" to "GetResponse",
        "sarbacane.com" to "Sarbacane",
        "emltrk.com" to "Litmus",
        "google-analytics.com" to "Google Analytics",
        "doubleclick.net" to "Google",
        "facebook.com" to "Meta",
        "linkedin.com" to "LinkedIn",
        "notion.so" to "Notion",
        "front.com" to "Front",
        "frontapp.com" to "Front",
        "zendesk.com" to "Zendesk",
        "freshdesk.com" to "Freshdesk",
        "shopify.com" to "Shopify",
        "eventbrite.com" to "Eventbrite",
        "bananatag.com" to "Bananatag",
        "cirrusinsight.com" to "Cirrus Insight",
        "getnotify.com" to "GetNotify",
        "contactmonkey.com" to "ContactMonkey",
        "mailbutler.io" to "Mailbutler",
        "polymail.io" to "Polymail",
        "hunter.io" to "Hunter",
        "lemlist.com" to "lemlist",
        "woodpecker.co" to "Woodpecker",
    )

    private val imageTag = Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val sourceAttribute =
        Regex("\\ssrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", RegexOption.IGNORE_CASE)
    private val widthAttribute = Regex("\\swidth\\s*=\\s*[\"']?\\s*(\\d+)", RegexOption.IGNORE_CASE)
    private val heightAttribute = Regex("\\sheight\\s*=\\s*[\"']?\\s*(\\d+)", RegexOption.IGNORE_CASE)
    private val styleAttribute = Regex("\\sstyle\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE)

    // Un côté annoncé à 0 ou 1, sur un style sans espaces : `width:10` ne
    // correspond pas (le `1` est suivi d'un chiffre) ; `width:1px` correspond.
    private val tinyStyle = Regex("(?:^|;)(?:max-)?(?:width|height):[01](?:px)?(?:!important)?(?:;|$)")
    /**
     * opacity:0 must not be followed by a dot or digit, so opacity:0.5 is not hidden. The leading
     * ^ or ; keeps min-width:1px from matching tinyStyle.
     */
    private val hiddenStyle = Regex("(?:^|;)(?:display:none|visibility:hidden|opacity:0(?![.\\d]))")

    /** Chemin visiblement dédié au suivi d'ouverture. */
    private val openPath = Regex("/(?:open|opens|pixel|beacon|track|tracking|trk|o|q|wf)(?:[/?.=]|$)", RegexOption.IGNORE_CASE)

    /** Amorce d'un src d'image distant (http, https, ou protocole-relatif). */
    private val remoteSrc = Regex("(<img\\b[^>]*?\\s)src\\s*=\\s*([\"']?)\\s*(https?:)?//", RegexOption.IGNORE_CASE)
    private val remoteSrcset = Regex("\\ssrcset\\s*=\\s*(\"[^\"]*\"|'[^']*')", RegexOption.IGNORE_CASE)
    private val remoteBackground = Regex("(\\sbackground\\s*=\\s*[\"']?)\\s*(https?:)?//", RegexOption.IGNORE_CASE)
    private val cssUrl = Regex("url\\(\\s*([\"']?)\\s*(https?:)?//", RegexOption.IGNORE_CASE)

    /**
     * Returns the first capture group that took part in the match, so whichever quoting form of
     * src matched gives its bare value; an empty src="" gives "", not null.
     */
    private fun Regex.first(text: String): String? =
        find(text)?.groups?.drop(1)?.firstNotNullOfOrNull { it?.value } ?: find(text)?.value

    /** Domaine d'une adresse web, en minuscules, après décodage des `&amp;` ;
     *  null si ce n'est pas une adresse http(s) ou protocole-relative. */
    fun host(address: String): String? {
        val plain = address.trim().replace("&amp;", "&").lowercase()
        val url = if (plain.startsWith("//")) "https:$plain" else plain
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        val authority = url.substringAfter("//").takeWhile { it != '/' && it != '?' && it != '#' }
        val domain = authority.substringAfterLast('@').substringBefore(':')
        return domain.ifEmpty { null }
    }

    /**
     * Table order decides: the first matching entry gives the name.
     */
    private fun knownName(host: String): String? =
        known.firstNotNullOfOrNull { (support, name) ->
            if ('.' in support) {
                (host == support || host.endsWith(".$support")).nameIfTrue(name)
            } else {
                // A prefix entry matches any label: "sendibt" matches a host with a label such as
                // "sendibt3".
                host.split('.').any { it.startsWith(support) }.nameIfTrue(name)
            }
        }

    /** Nom d'émetteur pour un domaine connu, sinon les deux derniers labels du domaine. */
    fun name(host: String): String {
        knownName(host)?.let { return it }
        val labels = host.split('.')
        // "a.b.example.com" gives "example.com"; hosts of two labels or fewer are returned as is.
        return if (labels.size > 2) labels.takeLast(2).joinToString(".") else host
    }

    /** Domaine du pixel espion d'une balise image, ou null si ce n'en est pas un. */
    fun trackerHost(tag: String): String? {
        val source = sourceAttribute.first(tag) ?: return null
        val host = host(source) ?: return null
        val width = widthAttribute.first(tag)?.toIntOrNull()
        val height = heightAttribute.first(tag)?.toIntOrNull()
        // Whitespace is dropped so tinyStyle and hiddenStyle can assume compact declarations:
        // "width: 1px" becomes "width:1px".
        val style = styleAttribute.first(tag).orEmpty().lowercase().filterNot { it.isWhitespace() }
        // && binds tighter than ||, so one declared side of 0 or 1 is enough: width="1" with
        // height="300" is still taken as a pixel.
        if (width != null && width <= 1 || height != null && height <= 1) return host
        if (tinyStyle.containsMatchIn(style) || hiddenStyle.containsMatchIn(style)) return host
        if (width == null && height == null && knownName(host) != null &&
            openPath.containsMatchIn("/" + source.substringAfter("//").substringAfter('/', ""))
        ) return host
        return null
    }

    /** Balaye un HTML : retire les pixels espions et nomme leurs émetteurs. */
    fun scan(html: String): TrackerScan {
        val names = mutableListOf<String>()
        var count = 0
        val cleaned = imageTag.replace(html) { match ->
            val domain = trackerHost(match.value)
            if (domain == null) {
                match.value
            } else {
                count++
                val name = name(domain)
                // Deduplicated by sender name in first-seen order, so two Mailchimp hosts give one
                // entry, while count still counts every removed tag.
                if (name !in names) names.add(name)
                ""
            }
        }
        return if (count == 0) TrackerScan(html, emptyList(), 0) else TrackerScan(cleaned, names, count)
    }

    /**
     * Bloque le chargement des images distantes : les src distants sont
     * renommés en data-plium-src, les srcset en data-plium-srcset, et les
     * fonds distants (attribut background, url() en CSS) pointent vers
     * about:blank. Renvoie le HTML réécrit et le nombre d'adresses
     * neutralisées (les srcset ne sont pas comptés).
     */
    fun blockRemoteImages(html: String): Pair<String, Int> {
        var count = 0
        // Only the attribute name changes: the quote, scheme and "//" are put back. The \s before
        // src keeps data-src from matching, and one src is renamed per tag.
        var output = remoteSrc.replace(html) { match ->
            count++
            match.groupValues[1] + "data-plium-src=" + match.groupValues[2] + match.groupValues[3] + "//"
        }
        // Every srcset is renamed, remote or not, and is not counted.
        output = remoteSrcset.replace(output) { match -> " data-plium-srcset=" + match.groupValues[1] }
        output = remoteBackground.replace(output) { match ->
            count++
            match.groupValues[1] + "about:blank#"
        }
        // Same rewrite inside CSS: url(//cdn/x.png) becomes url(about:blank#cdn/x.png).
        output = cssUrl.replace(output) { match ->
            count++
            "url(" + match.groupValues[1] + "about:blank#"
        }
        return output to count
    }

    private fun Boolean.nameIfTrue(name: String): String? = if (this) name else null
}
