/*
 * Works out IMAP and SMTP settings for an e-mail address from five kinds of input: a fixed table
 * of large providers, MX host names, a Mozilla-style autoconfig XML document, RFC 6186 SRV
 * records, and a last-resort guess built from the domain. Most paths start from the lowercase
 * domain that domain() extracts from the address. Autoconfig XML is read with plain string
 * searches rather than an XML parser: servers() cuts out each server block, value() reads its
 * child elements, and configFor() fills placeholders and maps the socket type to
 * TransportSecurity. Each path returns a Settings tagged with the Source that produced it, and no
 * network request is made here.
 */
package fr.solrinix.plium.moteur

import java.net.URLEncoder

object Discovery {

    /** Domaine d'une adresse e-mail (en minuscules), null si non exploitable. */
    fun domain(address: String): String? {
        val t = address.trim()
        val at = t.lastIndexOf('@')
        if (at <= 0) return null
        val d = t.substring(at + 1).lowercase()
        // Rejects a domain with no dot, a leading or trailing dot, a space or an empty label, e.g.
        // "a@b..fr" gives null.
        if ('.' !in d || d.startsWith('.') || d.endsWith('.') || ' ' in d || ".." in d) return null
        return d
    }

    /**
     * Checks only the shape of the domain; the local part is never inspected.
     */
    fun isPlausible(address: String): Boolean = domain(address) != null

    enum class Route { google, microsoft, icloud, icloudCustom, imap }

    private val microsoftLabels = setOf("hotmail", "outlook", "live", "msn", "windowslive", "passport")

    /**
     * Route connue d'avance pour les grands fournisseurs, d'après le seul nom de domaine.
     */
    fun knownRoute(domain: String): Route? {
        // Lowercased again because the argument need not come from domain().
        val d = domain.lowercase()
        if (d in setOf("gmail.com", "googlemail.com")) return Route.google
        if (d in setOf("icloud.com", "me.com", "mac.com")) return Route.icloud
        val labels = d.split('.')
        // Only the first label is matched, then the label count decides: "live.fr" is accepted,
        // "hotmail.co.uk" passes the co/com check, "live.example.org" does not.
        if (labels.first() in microsoftLabels) {
            val ok = when {
                labels.size == 2 -> true // hotmail.com, live.com, msn.com…
                labels.size == 3 && labels[1] in setOf("co", "com") -> true // hotmail.co.uk…
                else -> false
            }
            if (ok) return Route.microsoft
        }
        return null
    }

    /**
     * Route déduite des enregistrements MX : Google Workspace / Microsoft 365.
     * iCloud+ passe par un MX iCloud, distinct des @icloud.com.
     */
    fun routeForMX(hosts: List<String>): Route? {
        // Removes the trailing root dot DNS answers carry, so "aspmx.l.google.com." still matches.
        val names = hosts.map { it.lowercase().trim('.') }
        // Google is tested before Microsoft and iCloud, so a list mixing providers resolves in
        // that order.
        if (names.any { it.endsWith(".google.com") || it.endsWith(".googlemail.com") || it == "smtp.google.com" }) {
            return Route.google
        }
        if (names.any { it.endsWith(".mail.protection.outlook.com") || it.endsWith(".olc.protection.outlook.com") }) {
            return Route.microsoft
        }
        if (names.any { it.endsWith(".mail.icloud.com") }) return Route.icloudCustom
        return null
    }

    /**
     * Domaine de base d'un hôte
     * (suffixe de public-suffix simplifié : co.uk, com.au, co.jp…).
     */
    fun baseDomain(host: String): String {
        val labels = host.lowercase().trim('.').split('.')
        if (labels.size <= 2) return labels.joinToString(".")
        val second = labels[labels.size - 2]
        // Keeps three labels only for a two-letter TLD with a listed second level:
        // "mail.example.co.uk" gives "example.co.uk", while "a.b.example.fr" gives "example.fr".
        val keep = if (labels.last().length == 2 && second in setOf("co", "com", "net", "org", "gouv", "ac", "or", "ne", "gov", "edu")) 3 else 2
        return labels.takeLast(keep).joinToString(".")
    }

    // ── Autoconfig Mozilla ───────────────────────────────────────────────────────

    /** Adresses candidates de l'autoconfig (sous-domaine autoconfig, puis well-known), dans l'ordre. */
    fun domainAutoconfigURLs(domain: String, address: String): List<String> {
        // Percent-encodes the address so '@' and '+' become %40 and %2B in the query string.
        val mail = URLEncoder.encode(address, "UTF-8")
        return listOf(
            "https://autoconfig.$domain/mail/config-v1.1.xml?emailaddress=$mail",
            "https://$domain/.well-known/autoconfig/mail/config-v1.1.xml",
        )
    }

    /** Base de données des fournisseurs de Thunderbird. */
    fun thunderbirdURL(domain: String): String = "https://autoconfig.thunderbird.net/v1.1/$domain"

    /**
     * Missing elements are held as "" and a missing or non-numeric port as null.
     */
    private class Server(val type: String, val hostname: String, val port: Int?, val socketType: String, val username: String)

    private fun value(element: String, block: String): String {
        val open = "<$element>"
        val close = "</$element>"
        /**
         * Returns "" when either tag is absent; the closing tag is searched only after the opening
         * one.
         */
        val a = block.indexOf(open).takeIf { it >= 0 } ?: return ""
        val b = block.indexOf(close, a).takeIf { it >= 0 } ?: return ""
        return block.substring(a + open.length, b).trim()
    }

    private fun servers(xml: String, tag: String): List<Server> {
        val out = mutableListOf<Server>()
        var start = 0
        while (true) {
            // Each search starts after the previous block, and the loop stops at the first missing
            // opening or closing tag.
            val a = xml.indexOf("<$tag", start).takeIf { it >= 0 } ?: break
            val b = xml.indexOf("</$tag>", a).takeIf { it >= 0 } ?: break
            // The +3 covers "</" and ">", so the block ends just after the closing tag.
            val block = xml.substring(a, b + tag.length + 3)
            // Only the opening tag's text is searched for type, accepting single or double quotes.
            val attrs = block.substringBefore('>')
            val type = Regex("type=[\"']([^\"']*)").find(attrs)?.groupValues?.get(1)?.lowercase() ?: ""
            out.add(
                Server(
                    type = type,
                    hostname = value("hostname", block),
                    port = value("port", block).toIntOrNull(),
                    socketType = value("socketType", block),
                    username = value("username", block),
                ),
            )
            start = b + tag.length + 3
        }
        return out
    }

    /** Lit un `config-v1.1.xml` d'autoconfiguration → IMAP + SMTP + login. */
    fun parseAutoconfig(xml: String, address: String, source: Source): Settings? {
        // A cheap check for the root element name before any parsing.
        if ("clientConfig" !in xml) return null
        // Only the first imap incoming and first smtp outgoing server count; pop3 entries, for
        // instance, are skipped.
        val imap = servers(xml, "incomingServer").firstOrNull { it.type == "imap" } ?: return null
        val smtp = servers(xml, "outgoingServer").firstOrNull { it.type == "smtp" } ?: return null
        val d = domain(address) ?: ""
        val local = address.substringBefore('@')
        // These defaults apply only when the XML has no usable port: 143/587 for STARTTLS,
        // otherwise 993/465.
        val defaultIMAPPort = if (imap.socketType.uppercase() == "STARTTLS") 143 else 993
        val defaultSMTPPort = if (smtp.socketType.uppercase() == "STARTTLS") 587 else 465
        val imapServer = configFor(address, local, d, imap, defaultIMAPPort) ?: return null
        val smtpServer = configFor(address, local, d, smtp, defaultSMTPPort) ?: return null
        // "%EMAILLOCALPART%" becomes the local part; an empty result or a leftover placeholder
        // falls back to the full address.
        val username = fillPlaceholders(address, local, d, imap.username).let {
            if (it.isEmpty() || '%' in it) address else it
        }
        return Settings(imapServer, smtpServer, username, source)
    }

    private fun configFor(address: String, local: String, d: String, s: Server, defaultPort: Int): ServerConfig? {
        val host = fillPlaceholders(address, local, d, s.hostname)
        // A remaining '%' means an unrecognised placeholder; returning null makes parseAutoconfig
        // give up entirely.
        if (host.isEmpty() || '%' in host) return null
        // Any other socket type, such as "plain", rejects the server.
        val security = when (s.socketType.uppercase()) {
            "SSL", "TLS" -> TransportSecurity.tls
            "STARTTLS" -> TransportSecurity.startTLS
            else -> return null
        }
        return ServerConfig(host, s.port ?: defaultPort, security)
    }

    private fun fillPlaceholders(address: String, local: String, d: String, t: String): String =
        t.replace("%EMAILADDRESS%", address)
            .replace("%EMAILLOCALPART%", local)
            .replace("%EMAILDOMAIN%", d)

    // ── SRV RFC 6186 ─────────────────────────────────────────────────────────────

    data class Service(val host: String, val port: Int)

    /** RFC 6186 : imaps SRV ≻ imap SRV ≻ (submissions SRV ≻ submission SRV). */
    fun fromSRV(imaps: Service?, imap: Service?, submissions: Service?, submission: Service?, address: String): Settings? {
        // Drops records with a non-positive port and strips dots, so the "." target RFC 6186 uses
        // for an absent service yields null.
        fun usable(s: Service?): Service? {
            if (s == null || s.port <= 0) return null
            val h = s.host.trim('.')
            return if (h.isEmpty()) null else Service(h, s.port)
        }
        // Implicit TLS is preferred over STARTTLS, and both an IMAP and a submission record are
        // required or the result is null.
        val i = usable(imaps)?.let { ServerConfig(it.host, it.port, TransportSecurity.tls) }
            ?: usable(imap)?.let { ServerConfig(it.host, it.port, TransportSecurity.startTLS) }
            ?: return null
        val s = usable(submissions)?.let { ServerConfig(it.host, it.port, TransportSecurity.tls) }
            ?: usable(submission)?.let { ServerConfig(it.host, it.port, TransportSecurity.startTLS) }
            ?: return null
        // SRV records carry no login, so the full address is used as the username.
        return Settings(i, s, address, Source.srv)
    }

    // ── Heuristique (dernier recours) ────────────────────────────────────────────

    /** imap.<domaine> / smtp.<domaine>. */
    fun guess(address: String, imapHost: String? = null, smtpHost: String? = null): Settings {
        val d = domain(address) ?: ""
        // Ports are fixed at 993/TLS and 587/STARTTLS; an unusable address leaves the host empty
        // unless one is passed in.
        val imap = ServerConfig(imapHost ?: if (d.isEmpty()) "" else "imap.$d", 993, TransportSecurity.tls)
        val smtp = ServerConfig(smtpHost ?: if (d.isEmpty()) "" else "smtp.$d", 587, TransportSecurity.startTLS)
        return Settings(imap, smtp, address.trim(), Source.guess)
    }

    /** Libellé suggéré pour la route donnée. */
    fun suggestedLabel(route: Route, address: String): String {
        val d = domain(address) ?: ""
        return when {
            // "Gmail" needs both the route and the domain to be Google, so a custom domain routed
            // to Google gets the else branch: "example.com" gives "Example", an empty domain
            // "Mail".
            route == Route.google && knownRoute(d) == Route.google -> "Gmail"
            route == Route.microsoft && knownRoute(d) == Route.microsoft -> "Outlook"
            route == Route.icloud -> "iCloud"
            else -> d.substringBefore('.').replaceFirstChar { it.uppercase() }.ifEmpty { "Mail" }
        }
    }

    /**
     * Hôtes imap./smtp. candidats : les noms classiques, puis le premier MX.
     */
    fun guessCandidates(domain: String, mx: List<String>): Pair<List<String>, List<String>> {
        // Only the first MX entry is used, lowercased and without dots at either end.
        val mxHost = mx.firstOrNull()?.lowercase()?.trim('.')
        val imap = mutableListOf("imap.$domain", "mail.$domain")
        val smtp = mutableListOf("smtp.$domain", "mail.$domain")
        // The MX host is appended last, after the conventional names; duplicates are not removed,
        // so an MX equal to "imap.<domain>" appears twice.
        if (!mxHost.isNullOrEmpty()) {
            imap.add(mxHost)
            smtp.add(mxHost)
        }
        return imap to smtp
    }

    enum class Source { domain, thunderbird, srv, probe, guess }

    data class Settings(val imap: ServerConfig, val smtp: ServerConfig, val username: String, val source: Source)
}
