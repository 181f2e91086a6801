/*
 * Exercises the OAuth flow against the ConnexionOAuth server that remplacantOAuth starts and
 * points the Microsoft endpoints at. NavigateurEssai plays the browser: it records the
 * authorization URL, then follows its redirect to the local return address so that OAuth.signIn
 * can finish. The first test then drives OAuth.fresh through three cases: a valid token, an
 * expired token, and an unknown refresh token. The second test checks that an idle extra
 * connection to the return port does not stall sign-in.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MailError
import fr.solrinix.plium.moteur.OAuthConfig
import java.net.Socket
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.function.ThrowingSupplier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.test.fail

class OAuthTest {
    /**
     * Used by the first test; the second test builds its own subclass, which also opens an idle
     * socket.
     */
    private val navigateur = NavigateurEssai()

    private fun config(): OAuthConfig {
        // The server is started first so that the Microsoft endpoint system properties already
        // point at it when the config is built and used.
        remplacantOAuth()
        return OAuthConfig.microsoft("client-essai")
    }

    @Test
    fun `connexion par code PKCE puis renouvellement du jeton`() {
        val config = config()
        val (jetons, adresse) = OAuth.signIn(config, "lea@exemple.fr", navigateur)
        assertEquals("lea@exemple.fr", adresse)
        // Exactly one link was opened, and it asks for S256 as the PKCE challenge method.
        assertTrue(navigateur.liens.single().contains("code_challenge_method=S256"))
        assertTrue(jetons.accessToken.isNotEmpty() && jetons.refreshToken.isNotEmpty())
        assertTrue(jetons.expiresAt > System.currentTimeMillis())

        // Encore valable : rien ne part sur le réseau.
        assertSame(jetons, OAuth.fresh(config, jetons) { fail("rien à renouveler") })

        // Échu : un nouveau jeton d'accès, le jeton de renouvellement gardé, et sauvé.
        var sauves: OAuthTokens? = null
        // An expiresAt of 0 lies long in the past, so fresh must renew; the lambda receives the
        // new tokens to persist.
        val neufs = OAuth.fresh(config, jetons.copy(expiresAt = 0)) { sauves = it }
        assertNotEquals(jetons.accessToken, neufs.accessToken)
        assertEquals(jetons.refreshToken, neufs.refreshToken)
        assertEquals(neufs, sauves)

        // Un jeton de renouvellement inconnu est un refus d'identification.
        assertFailsWith<MailError.Authentication> {
            OAuth.fresh(config, neufs.copy(refreshToken = "inconnu", expiresAt = 0)) {}
        }
    }

    @Test
    fun `une connexion du navigateur restee muette n'arrete pas l'attente du retour`() {
        val config = config()
        var muette: Socket? = null
        // Le navigateur ouvre d'avance une connexion vers le retour local, sans rien y envoyer.
        val navigateur = object : NavigateurEssai() {
            override fun ouvrirLien(url: String) {
                // Takes the port from the URL-encoded localhost:port inside the authorization URL
                // and connects without sending anything, before the normal redirect is followed.
                muette = Socket("127.0.0.1", Regex("localhost%3A(\\d+)").find(url)!!.groupValues[1].toInt())
                super.ouvrirLien(url)
            }
        }
        try {
            // The 30-second preemptive timeout fails the test if waiting for the return request
            // hangs on the silent socket instead of serving the browser's real request.
            val (_, adresse) = assertTimeoutPreemptively(Duration.ofSeconds(30), ThrowingSupplier { OAuth.signIn(config, "lea@exemple.fr", navigateur) })
            assertEquals("lea@exemple.fr", adresse)
        } finally { muette?.close() }
    }
}
