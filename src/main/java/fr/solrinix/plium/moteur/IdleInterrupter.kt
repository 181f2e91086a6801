package fr.solrinix.plium.moteur

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Requests a graceful IMAP IDLE exit. The armed stop action, if any,
 * runs on a daemon thread.
 */
class IdleInterrupter {
    private val lock = ReentrantLock()
    private var requested = false
    private var stop: (() -> Unit)? = null

    fun interrupt() {
        // The action is read under the lock but run outside it, on a separate thread.
        val action = lock.withLock {
            requested = true
            stop
        }
        action?.let {
            Thread { it() }.apply { isDaemon = true; start() }
        }
    }

    /**
     * This clears only the request and keeps any armed action.
     */
    fun reset() = lock.withLock { requested = false }

    internal fun arm(action: () -> Unit) {
        val now = lock.withLock {
            stop = action
            requested
        }
        // An interrupt that arrived before arming runs the action right away, on the caller's
        // thread.
        if (now) action()
    }

    internal fun disarm() = lock.withLock { stop = null }
}
