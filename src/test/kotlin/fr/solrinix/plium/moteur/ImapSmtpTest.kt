/*
 * Drives AccountSession against an in-process GreenMail server with plain IMAP and SMTP on dynamic
 * loopback ports. Each test starts a fresh server with two users and builds sessions through a
 * factory that records them. teardown can then disconnect every session before stopping the
 * server. Messages are injected over SMTP, then read back through folder listing, sync, survey,
 * flags, moves, append, delete and search. A relay that hides MOVE and UIDPLUS forces the fallback
 * path. InboxLine tests check that IDLE wakes on new mail, renews its wait, and runs jobs on the
 * same single connection.
 */
package fr.solrinix.plium.moteur

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.concurrent.thread

/** AccountSession (and InboxLine) against GreenMail, plain IMAP and SMTP on the loopback. */
class ImapSmtpTest {
    /**
     * Dynamic ports let the server start without clashing with fixed ports already in use.
     */
    private val mail = GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP))
    private val sessions = mutableListOf<AccountSession>()

    @BeforeTest
    fun start() {
        mail.start()
        // The arguments are address, login and password. The session logs in with the short login,
        // not the address.
        mail.setUser("alice@plium.test", "alice", "secret")
        mail.setUser("bob@plium.test", "bob", "secret2")
    }

    @AfterTest
    fun stop() {
        // Each disconnect is wrapped on its own, so one failure cannot skip the others or stop the
        // server from shutting down.
        sessions.forEach { runCatching { it.disconnect() } }
        mail.stop()
    }

    /**
     * Every account uses plain transport to 127.0.0.1. The default credential is built from the
     * password parameter, so passing a wrong password also gives a wrong credential.
     */
    private fun session(
        user: String = "alice",
        password: String = "secret",
        imapPort: Int = mail.imap.port,
        credential: Credential = Credential.Password(password),
    ) = AccountSession(
        MailAccount(
            label = user, kind = ProviderKind.imap, displayName = user, address = "$user@plium.test",
            username = user, imap = ServerConfig("127.0.0.1", imapPort, TransportSecurity.none),
            smtp = ServerConfig("127.0.0.1", mail.smtp.port, TransportSecurity.none),
            auth = AuthMethod.password, colorHex = 0, serverSavesSent = false,
        ),
    ) { credential }.also { sessions += it }

    /**
     * Always delivers to alice over GreenMail's SMTP port, from a third address.
     */
    private fun deliver(subject: String, body: String = "Bonjour") = GreenMailUtil.sendTextEmail(
        "alice@plium.test", "carol@plium.test", subject, body, ServerSetup(mail.smtp.port, "127.0.0.1", "smtp"),
    )

    private fun inbox(s: AccountSession) = s.listFolders().first { it.role == FolderRole.inbox }

    @Test
    fun listsFoldersWithTheirUnicodeNames() {
        val s = session()
        // The returned server path is used for the lookup, but the displayed name must come back
        // exactly as typed, including the accent and the ampersand.
        val path = s.createFolder("Été & co")
        val folders = s.listFolders()
        assertEquals("INBOX", inbox(s).path)
        assertEquals("Été & co", folders.first { it.path == path }.name)
    }

    @Test
    fun syncsAFolderAndFetchesARawMessage() {
        deliver("Réunion", "Ordre du jour")
        val s = session()
        // The empty list and null mean nothing is known yet, so the whole folder is synced. The
        // result pairs the message metas with the folder's UIDVALIDITY.
        val (metas, validity) = s.syncFolder(inbox(s), emptyList(), null)
        assertEquals("Réunion", metas.single().subject)
        assertTrue(validity > 0)
        assertTrue(String(s.fetchRaw("INBOX", metas.single().uid)).contains("Ordre du jour"))
    }

    @Test
    fun setsAndClearsFlags() {
        deliver("Drapeaux")
        val s = session()
        val uid = s.survey(inbox(s)).uids.single()
        // The final boolean chooses between adding and removing the listed flags. The survey after
        // each call checks both flags at once.
        s.setFlags("INBOX", listOf(uid), listOf("\\Seen", "\\Flagged"), true)
        s.survey(inbox(s)).let { assertTrue(uid !in it.unseen && uid in it.flagged) }
        s.setFlags("INBOX", listOf(uid), listOf("\\Seen", "\\Flagged"), false)
        s.survey(inbox(s)).let { assertTrue(uid in it.unseen && uid !in it.flagged) }
    }

    @Test
    fun movesAndUndoesTheMove() {
        deliver("À ranger")
        val s = session()
        s.createFolder("Archives")
        val meta = s.syncFolder(inbox(s), emptyList(), null).first.single()
        s.move("INBOX", listOf(meta.uid), "Archives")
        assertTrue(s.survey(inbox(s)).uids.isEmpty())
        // The moved message's UID in Archives is unknown, so moveBack locates it by Message-ID.
        assertTrue(s.moveBack(meta.messageID, "Archives", "INBOX"))
        assertEquals(1, s.survey(inbox(s)).uids.size)
    }

    @Test
    fun appendsAndDeletes() {
        val s = session()
        s.append("INBOX", "From: a@plium.test\r\nSubject: Note\r\n\r\nTexte\r\n".toByteArray(), listOf("\\Seen"))
        val survey = s.survey(inbox(s))
        assertEquals(1, survey.uids.size)
        // The \Seen flag given at append time must already apply, so the new message is not
        // unseen.
        assertTrue(survey.unseen.isEmpty())
        s.deletePermanently("INBOX", survey.uids)
        assertTrue(s.survey(inbox(s)).uids.isEmpty())
    }

    @Test
    fun searchesTheText() {
        deliver("Pommes", "une tarte aux pommes")
        deliver("Poires", "un sorbet")
        val s = session()
        // Only the message whose body contains the word matches. The subject alone would not find
        // it.
        assertEquals(listOf("Pommes"), s.search(inbox(s), "tarte").map { it.subject })
    }

    @Test
    fun refusesAWrongPassword() {
        val s = session(password = "faux")
        // A rejected login must leave the session disconnected. The same credential must also fail
        // the SMTP check.
        assertFailsWith<MailError.Authentication> { s.prepare() }
        assertFalse(s.isConnected)
        assertFailsWith<MailError.Authentication> { s.verifySending() }
    }

    @Test
    fun signsInWithAnOAuthToken() {
        // The token equals alice's password. Both IMAP and SMTP sign-in must succeed with it.
        val s = session(credential = Credential.OAuthToken("secret"))
        s.prepare()
        s.verifySending()
        assertTrue(s.isConnected)
    }

    /** A relay to GreenMail that hides MOVE and UIDPLUS from CAPABILITY, as an older server. */
    private fun serverWithoutMove(): Int {
        // Port 0 takes a free ephemeral port on the loopback only, with a backlog of 5.
        val listener = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                val client = listener.accept()
                val server = Socket("127.0.0.1", mail.imap.port)
                // Client-to-server bytes are copied raw with a 1-byte buffer, so nothing waits for
                // a buffer to fill before reaching GreenMail.
                thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(server.getOutputStream(), 1) } }
                thread(isDaemon = true) {
                    runCatching {
                        // ISO-8859-1 maps every byte to one character, so lines pass through
                        // unchanged apart from the CRLF added again when writing. Only CAPABILITY
                        // lines lose the two capabilities.
                        server.getInputStream().bufferedReader(Charsets.ISO_8859_1).forEachLine { line ->
                            val shown = if ("CAPABILITY" in line) line.replace(" MOVE", "").replace(" UIDPLUS", "") else line
                            client.getOutputStream().write("$shown\r\n".toByteArray(Charsets.ISO_8859_1))
                        }
                    }
                }
            }
        }
        return listener.localPort
    }

    @Test
    fun movesWithCopyAndExpungeWhenTheServerLacksMove() {
        deliver("Reste")
        deliver("Part")
        val s = session(imapPort = serverWithoutMove())
        s.createFolder("Archives")
        val leaving = s.syncFolder(inbox(s), emptyList(), null).first.first { it.subject == "Part" }
        s.move("INBOX", listOf(leaving.uid), "Archives")
        // The copy-and-expunge fallback must remove only the moved message and leave the other in
        // place.
        assertEquals(listOf("Reste"), s.syncFolder(inbox(s), emptyList(), null).first.map { it.subject })
        assertTrue(s.moveBack(leaving.messageID, "Archives", "INBOX"))
        assertEquals(2, s.survey(inbox(s)).uids.size)
    }

    @Test
    fun idleIsWokenByANewMessage() {
        val s = session()
        val woken = CountDownLatch(1)
        // The second argument simply invokes each block it receives.
        val line = InboxLine(s) { it() }
        line.start("INBOX") { woken.countDown() }
        try {
            // Repeated deliveries: the first may come before the line enters IDLE.
            var tries = 0
            // Each wait lasts up to 2 s and each timeout triggers another delivery. The loop
            // allows at most 10 deliveries and 11 waits.
            while (!woken.await(2, TimeUnit.SECONDS) && tries++ < 10) deliver("Nouveau")
            assertEquals(0, woken.count)
            // A reconnection also calls onChange: the wake-up must come from the first connection.
            assertEquals(1, s.connectionCount)
        } finally {
            line.stop()
        }
    }

    @Test
    fun idleLineRenewsItsWaitAndTakesAJobOnTheSameConnection() {
        val s = session()
        val line = InboxLine(s) { it() }
        // At 1 s, the 3.5 s sleep spans several renewals of the wait before it is raised to 60 s.
        line.renewEvery = 1.0
        line.start("INBOX") {}
        try {
            Thread.sleep(3500)
            line.renewEvery = 60.0
            Thread.sleep(2000)
            val done = CountDownLatch(1)
            var folders = 0
            line.run({ it.listFolders().size }) { folders = it.getOrThrow(); done.countDown() }
            // The job cuts the 60 s wait short (DONE) instead of waiting for its end.
            assertTrue(done.await(5, TimeUnit.SECONDS))
            // A fresh user has only INBOX, so the job must report exactly one folder.
            assertEquals(1, folders)
            // The renewals and the job must all have used the single original connection.
            assertEquals(1, s.connectionCount)
        } finally {
            line.stop()
        }
    }

    @Test
    fun sendsAMessageToTheRecipientsInbox() {
        session().send(
            OutgoingMessage(
                from = MailAddress("Alice", "alice@plium.test"), to = listOf(MailAddress("", "bob@plium.test")),
                subject = "Envoi", textBody = "Salut Bob",
            ),
        )
        // Waits up to 5 s for GreenMail to receive one message before reading bob's inbox through
        // his own session.
        assertTrue(mail.waitForIncomingEmail(5000, 1))
        val bob = session("bob", "secret2")
        val meta = bob.syncFolder(inbox(bob), emptyList(), null).first.single()
        assertEquals("Envoi", meta.subject)
    }
}
