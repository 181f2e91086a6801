/*
 * Signs a mail account in through OAuth 2.0 with PKCE and keeps its tokens valid. signIn opens the
 * provider's authorization page in the browser, listens on a loopback socket for the redirect that
 * carries the code, then exchanges that code for tokens. fresh renews tokens through the refresh
 * grant once they have expired. Both flows send their form through post and turn the JSON reply
 * into OAuthTokens with tokens, so they share the same error mapping and expiry arithmetic.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.MailError
import fr.solrinix.plium.moteur.OAuthConfig
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * La connexion OAuth : ouvre Google ou Microsoft dans le navigateur, reçoit la
 * réponse sur une petite adresse locale, et n'échange **que** des jetons
 * contre le compte. Jamais de mot de passe.
 *
 * Authorization Code + PKCE.
 */
object OAuth {

    const val microsoftClientID = "YOUR_MICROSOFT_CLIENT_ID"

    const val googleClientID = "YOUR_GOOGLE_CLIENT_ID"

    const val googleClientSecret = "YOUR_GOOGLE_CLIENT_SECRET"

    private val json = Json { ignoreUnknownKeys = true }

    val microsoft: OAuthConfig
        get() = OAuthConfig.microsoft(microsoftClientID, "common")

    /**
     * Yields null when no Google client ID is set, so callers must handle Google being
     * unavailable.
     */
    val google: OAuthConfig?
        get() = if (googleClientID.isEmpty()) null
                else OAuthConfig.google(googleClientID, googleClientSecret)

    /* Encodage des paramètres, en query comme en corps de formulaire. */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Une requête au point de jeton et son erreur pensée pour l'humain. */
    private fun post(url: String, fields: Map<String, String>): JsonObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }

        // The fields go in the body, form-urlencoded, with each key and value escaped by enc and
        // pairs joined by "&".
        connection.outputStream.use { it.write(fields.entries.joinToString("&") {
            enc(it.key) + "=" + enc(it.value)
        }.toByteArray(Charsets.UTF_8)) }

        val status = connection.responseCode
        // An absent stream reads as an empty string, which then fails to parse.
        val data = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
        // Invalid JSON, or JSON that is not an object, becomes an empty object, so the error
        // branch falls back to "HTTP <status>".
        val body = try { json.parseToJsonElement(data) as JsonObject }
            catch (e: Exception) { JsonObject(emptyMap()) }

        if (status !in 200..299) {
            val message = body["error_description"]?.jsonPrimitive?.content
                ?: body["error"]?.jsonPrimitive?.content ?: "HTTP $status"
            val code = body["error"]?.jsonPrimitive?.content
            // Only "invalid_grant" is reported as an authentication failure; every other error
            // response is a connection failure.
            throw if (code == "invalid_grant") MailError.Authentication(message)
                  else MailError.Connection(message)
        }
        return body
    }

    /**
     * With expires_in 3600, expiresAt is now plus (3600 − 120) × 1000 = 3,480,000 ms. A missing or
     * non-numeric expires_in counts as 3600.
     */
    private fun tokens(body: JsonObject, previousRefresh: String = ""): OAuthTokens {
        val access = body["access_token"]?.jsonPrimitive?.content
            ?: throw MailError.Authentication(L("jeton absent"))
        // A reply without refresh_token keeps the one passed in, so a renewal never loses it.
        val refresh = body["refresh_token"]?.jsonPrimitive?.content ?: previousRefresh
        val expires = body["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L

        // 2 minutes de marge avant l'échéance.
        return OAuthTokens(access, refresh, System.currentTimeMillis() + (expires - 120) * 1000)
    }

    /**
     * Jetons valables. Ne touche au réseau que passé l'échéance, et `save`
     * est appelé pour que l'appelant persiste les nouveaux.
     */
    fun fresh(config: OAuthConfig, current: OAuthTokens, save: (OAuthTokens) -> Unit): OAuthTokens {
        // While still within the margin, the current tokens are returned as they are and save is
        // not called.
        if (current.expiresAt > System.currentTimeMillis()) return current
        val fields = mutableMapOf(
            "client_id" to config.clientID,
            "grant_type" to "refresh_token",
            "refresh_token" to current.refreshToken,
            "scope" to config.scopes,
        )
        // client_secret is added only when the configuration holds one.
        if (config.clientSecret.isNotEmpty()) fields["client_secret"] = config.clientSecret
        // The old refresh token is passed so it survives a reply that omits it; save runs before
        // the new tokens are returned.
        val renewed = tokens(post(config.tokenURL, fields), current.refreshToken)
        save(renewed)
        return renewed
    }

    /**
     * Tout le dialogue : page de connexion, retour local, échange des jetons.
     * Renvoie les jetons et l'adresse identifiée par le fournisseur, si elle
     * a pu être lue.
     */
    fun signIn(
        config: OAuthConfig,
        loginHint: String,
        plateforme: Plateforme,
    ): Pair<OAuthTokens, String?> {
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // Each accept waits up to five minutes for the browser to come back.
        server.soTimeout = 300_000
        val redirect = "http://localhost:${server.localPort}"

        // 48 random bytes give a 64-character base64url verifier, inside the 43–128 range that
        // PKCE allows.
        val verifier = ByteArray(48).also { SecureRandom().nextBytes(it) }
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        // The S256 challenge is base64url, without padding, of the SHA-256 of the verifier's
        // bytes: 32 bytes give 43 characters.
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.UTF_8)))
        // The redirect is accepted only if it returns this exact state.
        val state = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })

        // "openid email profile" is added so that the reply can carry an id_token with the
        // address. login_hint is sent only when not blank.
        val authorize = config.authorizeURL + "?" + listOf(
            "client_id" to config.clientID,
            "response_type" to "code",
            "redirect_uri" to redirect,
            "scope" to config.scopes + " openid email profile",
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
            "state" to state,
            "prompt" to "select_account",
        ).plus(if (loginHint.isBlank()) emptyList() else listOf("login_hint" to loginHint))
            .joinToString("&") { enc(it.first) + "=" + enc(it.second) }

        // The link is opened through plateforme.principal, and this method then blocks on the
        // local socket.
        plateforme.principal { plateforme.ouvrirLien(authorize) }

        /* On lit chaque requête reçue : tant que ce n'est pas le retour avec
           notre `state` ou une erreur, on attend la suivante. */
        var code: String? = null
        var erreur: String? = null
        // use closes the listener whether the loop ends normally or throws.
        server.use { srv ->
            while (code == null && erreur == null) {
                // A timed-out or failed accept ends the whole sign-in with a connection error.
                val socket = try { srv.accept() }
                catch (e: Exception) {
                    throw MailError.Connection(L("la connexion n'a pas abouti à temps"))
                }
                socket.use { s ->
                    // A connection that sends no request line (a browser's preconnect) is dropped
                    // after five seconds, and waiting goes on with the next one.
                    s.soTimeout = 5_000
                    // The request line looks like "GET /?code=…&state=… HTTP/1.1", and its second
                    // token is the target. A missing line, a timeout or a missing target returns
                    // from use, which closes the socket and goes on waiting.
                    val cible = try { s.getInputStream().bufferedReader(Charsets.UTF_8).readLine() }
                        catch (e: java.net.SocketTimeoutException) { null }
                        ?.split(" ")?.getOrNull(1) ?: return@use
                    // Pieces without "=" are dropped; for a repeated key, associate keeps the last
                    // value.
                    val params = cible.substringAfter('?', "")
                        .split("&").filter { '=' in it }
                        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                            URLDecoder.decode(it.substringAfter('='), "UTF-8") }

                    val merci: String
                    // A code counts only alongside the matching state.
                    if (params["state"] == state && params["code"] != null) {
                        code = params["code"]
                        merci = L("C'est fait : vous pouvez revenir dans Plium.")
                    } else if (params["error"] != null) {
                        // Un refus arrête l'attente et son message remonte.
                        erreur = params["error_description"] ?: params["error"]
                        merci = L("La connexion a été refusée. Vous pouvez revenir dans Plium.")
                    } else {
                        merci = "Plium"  // autre requête ou mauvais state : on n'arrête pas
                    }

                    val page = "<!doctype html><meta charset=utf-8>" +
                        "<meta name=viewport content='width=device-width'>" +
                        "<body style='font-family:system-ui,sans-serif;background:#0b121c;color:#eef2f8;" +
                        "display:flex;align-items:center;justify-content:center;height:90vh'>" +
                        "<div style='text-align:center'><div style='font-size:42px;" +
                        "font-family:Georgia,serif;font-style:italic;color:#e0ae2b'>Plium</div>" +
                        "<p>$merci</p></div>"
                    val body = page.toByteArray(Charsets.UTF_8)
                    // Content-Length and "Connection: close" let the browser finish the page and
                    // drop the connection.
                    s.getOutputStream().write((
                        "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                        "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                    ).toByteArray(Charsets.UTF_8) + body)
                    s.getOutputStream().flush()
                }
            }
        }
        // A refusal is thrown only after the listener has been closed.
        erreur?.let { throw MailError.Authentication(it) }

        // code cannot be null here: the loop exits only once code or erreur is set, and erreur has
        // just thrown. redirect_uri repeats the value sent to the authorization page.
        val fields = mutableMapOf(
            "client_id" to config.clientID,
            "grant_type" to "authorization_code",
            "code" to code!!,
            "redirect_uri" to redirect,
            "code_verifier" to verifier,
            "scope" to config.scopes + " openid email profile",
        )
        if (config.clientSecret.isNotEmpty()) fields["client_secret"] = config.clientSecret
        val body = post(config.tokenURL, fields)

        val tokens = tokens(body)
        // The claims come from the middle, dot-separated segment of the id_token; email is
        // preferred over preferred_username. Any decoding or parsing failure leaves the address
        // null without failing the sign-in.
        val address = body["id_token"]?.jsonPrimitive?.content?.let {
            try {
                val claims = json.parseToJsonElement(String(
                    Base64.getUrlDecoder().decode(it.split(".")[1]),
                    Charsets.UTF_8)) as JsonObject
                (claims["email"] ?: claims["preferred_username"])?.jsonPrimitive?.content
            } catch (e: Exception) {
                null
            }
        }
        return tokens to address
    }
}
