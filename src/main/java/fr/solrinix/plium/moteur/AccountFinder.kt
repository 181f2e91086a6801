/*
 * Finds mail server settings for an address by starting an MX lookup and two autoconfig downloads
 * together on a four-thread pool, then reading the answers in a fixed order, each with its own
 * timeout. A known route from the MX hosts wins first. Next come the domain's own autoconfig, the
 * Thunderbird database, the Thunderbird file for the MX host's base domain, and then SRV records.
 * If none of these gives an answer, guessed hosts are probed by TCP on ports 993, 465 and 587 on
 * the same pool. The pool is shut down on every exit once it has been created.
 */
package fr.solrinix.plium.moteur

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// Trouve ou sont les serveurs d'une adresse : les pistes reseau partent en meme
// temps, puis les reponses sont consultees par ordre de fiabilite.
class AccountFinder(
    // Resolveur DNS injecte : (nom, type d'enregistrement) -> lignes de reponse.
    private val dns: (String, String) -> List<String>
) {

    class Found(val route: Discovery.Route, val settings: Discovery.Settings?)

    /**
     * A thrown exception or a non-200 status gives null, so an unreachable server and a missing
     * file look the same; delai is in milliseconds and used for both connect and read.
     */
    private fun get(url: String, delai: Int = 5000): String? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = delai; c.readTimeout = delai
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", "Plium")
        if (c.responseCode == 200) c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } else null
    } catch (e: Exception) { null }

    /**
     * Each line is read as "priority host", so "10 mx.example.org." gives (10, "mx.example.org");
     * lines with under two fields are dropped, an unreadable priority counts as 0, and hosts come
     * back lowest priority first.
     */
    private fun mx(domain: String): List<String> = try {
        dns(domain, "MX")
            .mapNotNull { row -> row.trim().split(Regex("\\s+")).takeIf { it.size >= 2 }?.let { Pair(it[0].toIntOrNull() ?: 0, it[1].trim('.')) } }
            .sortedBy { it.first }.map { it.second }.filter { it.isNotEmpty() }
    } catch (e: Exception) { emptyList() }

    private fun srv(name: String): Discovery.Service? = try {
        dns(name, "SRV")
            .mapNotNull { row ->
                val p = row.trim().split(Regex("\\s+"))
                // Fields are priority, weight, port, target; weight is ignored and only the
                // lowest-priority entry is kept, so "0 5 993 imap.example.org." yields
                // Service("imap.example.org", 993).
                if (p.size >= 4) Triple(p[0].toIntOrNull() ?: 0, p[2].toIntOrNull() ?: 0, p[3].trim('.')) else null
            }
            .filter { it.third.isNotEmpty() }
            .minByOrNull { it.first }
            ?.let { Discovery.Service(it.third, it.second) }
    } catch (e: Exception) { null }

    // Connexion TCP qui aboutit = le port est joignable.
    private fun reach(host: String, port: Int): Boolean = try {
        // Uses a 2500 ms connect timeout, and the socket is closed straight away.
        Socket().use { it.connect(InetSocketAddress(host, port), 2500) }; true
    } catch (e: Exception) { false }

    fun find(address: String): Found {
        val domain = Discovery.domain(address) ?: return Found(Discovery.Route.imap, null)
        Discovery.knownRoute(domain)?.let { return Found(it, null) }

        // Three lookups start at once, and later probe tasks queue behind any lookup still
        // running.
        val pool = Executors.newFixedThreadPool(4)
        try {
            // Toutes les pistes partent ensemble.
            val fMx = pool.submit(Callable { mx(domain) })
            val fDomain = pool.submit(Callable {
                // The URLs are tried in order, and the first that downloads and parses wins.
                Discovery.domainAutoconfigURLs(domain, address).firstNotNullOfOrNull {
                    get(it)?.let { xml -> Discovery.parseAutoconfig(xml, address, Discovery.Source.domain) }
                }
            })
            val fThunder = pool.submit(Callable {
                get(Discovery.thunderbirdURL(domain))?.let { Discovery.parseAutoconfig(it, address, Discovery.Source.thunderbird) }
            })

            // Les reponses sures d'abord, chacune avec son delai.
            val hosts = try { fMx.get(8, TimeUnit.SECONDS) } catch (e: Exception) { emptyList() }
            // A timeout after 8 seconds leaves hosts empty, so the later steps that read it simply
            // find nothing.
            Discovery.routeForMX(hosts)?.let { return Found(it, null) }
            (try { fDomain.get(10, TimeUnit.SECONDS) } catch (e: Exception) { null })?.let { return Found(Discovery.Route.imap, it) }
            (try { fThunder.get(10, TimeUnit.SECONDS) } catch (e: Exception) { null })?.let { return Found(Discovery.Route.imap, it) }

            // MX brut : confier les recherches au domaine de base.
            hosts.firstOrNull()?.let { Discovery.baseDomain(it) }
                ?.takeIf { it != domain }?.let { base ->
                    get(Discovery.thunderbirdURL(base))
                        ?.let { Discovery.parseAutoconfig(it, address, Discovery.Source.thunderbird) }
                        ?.let { return Found(Discovery.Route.imap, it) }
                }

            // The four SRV lookups run one after another on the calling thread, not on the pool.
            Discovery.fromSRV(
                srv("_imaps._tcp.$domain"), srv("_imap._tcp.$domain"),
                srv("_submissions._tcp.$domain"), srv("_submission._tcp.$domain"),
                address
            )?.let { return Found(Discovery.Route.imap, it) }

            // Sondage des serveurs supposes, en parallele.
            val (imapC, smtpC) = Discovery.guessCandidates(domain, hosts)
            // Futures are awaited in candidate order for up to 4 s each, so an earlier reachable
            // host wins even if a later one answered sooner.
            val imapHost = imapC.map { h -> pool.submit(Callable { if (reach(h, 993)) h else null }) }
                .firstNotNullOfOrNull { try { it.get(4, TimeUnit.SECONDS) } catch (e: Exception) { null } }
            // Each SMTP host is tried on 465 before 587.
            val smtpHost = smtpC.flatMap { h -> listOf(Pair(h, 465), Pair(h, 587)) }
                .map { (h, p) -> pool.submit(Callable { if (reach(h, p)) Pair(h, p) else null }) }
                .firstNotNullOfOrNull { try { it.get(4, TimeUnit.SECONDS) } catch (e: Exception) { null } }

            if (imapHost != null && smtpHost != null) {
                // Port 465 means implicit TLS, and the other port, 587, means STARTTLS.
                val smtp = ServerConfig(smtpHost.first, smtpHost.second,
                    if (smtpHost.second == 465) TransportSecurity.tls else TransportSecurity.startTLS)
                return Found(Discovery.Route.imap, Discovery.Settings(
                    ServerConfig(imapHost, 993, TransportSecurity.tls), smtp, address.trim(), Discovery.Source.probe))
            }
            // When only one side was reached, or neither, the partial results are passed to
            // Discovery.guess.
            return Found(Discovery.Route.imap, Discovery.guess(address, imapHost, smtpHost?.first))
        } finally {
            // Interrupts lookups still running, such as the Thunderbird download when an MX route
            // already won.
            pool.shutdownNow()
        }
    }
}
