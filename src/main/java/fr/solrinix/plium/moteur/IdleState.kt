/*
 * Coordinates leaving IMAP IDLE. DONE is written only once, and only after both markReady and
 * requestDone have been called and before finish has run. The first requestDone also schedules one
 * abort on a shared daemon timer after grace seconds, skipped if finish has run by then. A failed
 * write aborts the transport at once.
 */
package fr.solrinix.plium.moteur

import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.schedule
import kotlin.concurrent.withLock

internal class IdleState(private val transport: MailTransport, private val grace: Double) {
    private val lock = ReentrantLock()
    private var ready = false
    private var wanted = false
    private var sent = false
    private var finished = false
    private var guardArmed = false

    fun markReady() = lock.withLock { ready = true; sendIfPossible() }

    fun requestDone(): Unit = lock.withLock {
        if (finished) return
        wanted = true
        sendIfPossible()
        // Single grace period: if IDLE has not finished by then, the
        // transport is aborted.
        if (!guardArmed) {
            guardArmed = true
            // grace is in seconds, so 2.5 becomes a 2500 ms delay.
            sharedTimer.schedule((grace * 1000).toLong()) {
                lock.withLock { if (!finished) transport.abort() }
            }
        }
    }

    fun finish() = lock.withLock { finished = true }

    private fun sendIfPossible() {
        if (!wanted || !ready || sent || finished) return
        sent = true
        try {
            transport.write("DONE\r\n")
        } catch (e: Exception) {
            transport.abort()
        }
    }

    companion object {
        val sharedTimer = Timer("plium-idle", true)
    }
}
