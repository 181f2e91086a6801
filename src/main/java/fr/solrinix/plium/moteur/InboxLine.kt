package fr.solrinix.plium.moteur

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.min

/**
 * La ligne surveillée en permanence d'un compte : une connexion dédiée, qui passe son
 * temps à attendre les changements côté serveur, et accueille les autres tâches qu'on lui
 * confie. Confier une tâche interrompt l'attente en cours, pour qu'elle s'exécute aussitôt.
 */
class InboxLine(
    private val session: AccountSession,
    /** Tout ce que la ligne confie au monde d'affichage passe par cette porte. */
    private val principal: (() -> Unit) -> Unit,
) {
    /**
     * lock guards jobs and the started, stopped, ended and failure flags. pauseLock guards only
     * poked.
     */
    private val lock = ReentrantLock()
    private val interrupter = IdleInterrupter()
    private val pauseLock = ReentrantLock()
    private val pauseCondition = pauseLock.newCondition()
    private var poked = false
    private val jobs = ArrayList<Job>()
    private var started = false
    private var stopped = false
    private var ended = false
    private var failure: Throwable? = null

    private val name = "ligne ${session.account.imap.host}"

    /** La durée au-delà de laquelle l'attente est renouvelée. */
    var renewEvery: Double = 50.0

    /** La durée en deçà de laquelle une coupure n'est pas prise en compte, et le plancher de l'attente raccourcie. */
    var shortestRenew: Double = 15.0

    /** Les délais des tentatives après une panne. */
    var retryDelays: List<Double> = listOf(1.0, 3.0, 8.0, 20.0, 45.0, 90.0)

    /** Tant que la ligne n'a pas renoncé, elle prend du travail. */
    val accepts: Boolean get() = lock.withLock { started && !stopped && !ended }

    /** S'installer, et se mettre à surveiller `folderPath`. `onChange` tourne sur le monde d'affichage. */
    fun start(folderPath: String, onChange: () -> Unit) {
        // Test and set happen under the lock, so only the first call launches the thread. Later
        // folders and callbacks are ignored.
        val already = lock.withLock { val v = started; started = true; v }
        if (already) return
        val thread = Thread({ loop(folderPath, onChange) }, "plium-$name")
        // A daemon thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
    }

    /** Se retirer : la boucle s'arrête, et les travaux en attente échouent. */
    fun stop() {
        lock.withLock { stopped = true }
        // Both the server wait and the local pause are woken, whichever one the loop is in.
        interrupter.interrupt()
        poke()
    }

    /**
     * Confier un travail à la ligne : il s'exécute à la prochaine place laissée entre deux
     * attentes, échoit à `completion` sur le monde d'affichage, et réveille la surveillance.
     * Dès qu'elle n'accueille plus, le travail échoue avec la raison de sa fin.
     */
    fun <T> run(work: (AccountSession) -> T, completion: (Result<T>) -> Unit) {
        val job = Job(
            run = { s ->
                val result = runCatching { work(s) }
                principal { completion(result) }
                result.exceptionOrNull()
            },
            fail = { error ->
                principal { completion(Result.failure(error)) }
            },
        )
        // This is decided under the same lock end() uses to drain the list, so a job is either
        // refused or drained, never lost.
        val refused = lock.withLock {
            if (!started || stopped || ended) {
                // The failure recorded by end() takes precedence over the generic error.
                failure ?: MailError.Connection(L("connexion interrompue"))
            } else {
                jobs += job
                null
            }
        }
        if (refused != null) {
            job.fail(refused)
            return
        }
        interrupter.interrupt()
        poke()
    }

    /** Recommander à l'attente de se terminer aussitôt, sans rien prétendre de plus. */
    fun check() {
        interrupter.interrupt()
        poke()
    }

    // MARK: - La tâche
    private fun isStopped(): Boolean = lock.withLock { stopped }

    /**
     * Jobs queued while these run wait for the next turn.
     */
    private fun takeJobs(): List<Job> = lock.withLock {
        val taken = ArrayList(jobs)
        jobs.clear()
        taken
    }

    /** Réveiller la pause en cours. */
    private fun poke() {
        // The flag outlives the signal, so a poke sent before pause() starts still cuts it short.
        pauseLock.withLock { poked = true; pauseCondition.signalAll() }
    }

    /** Oublier le dernier réveil. */
    private fun clearPoke() {
        pauseLock.withLock { poked = false }
    }

    /** Une attente qui finit plus tôt au moindre réveil. */
    private fun pause(seconds: Double) {
        val deadline = System.nanoTime() + (seconds * 1_000_000_000.0).toLong()
        pauseLock.withLock {
            while (!poked) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) break
                pauseCondition.awaitNanos(remaining)
            }
        }
    }

    private fun loop(folderPath: String, onChange: () -> Unit) {
        var attempt = 0
        var seenConnections = 0
        var canIdle = true
        var waitBegan = System.currentTimeMillis()
        // L'écoute brève est apprise des coupures répétées.
        var shortened: Double? = null
        var listening = false
        var cuts = 0
        var shortestCut = 0.0

        while (!isStopped()) {
            listening = false
            // Resetting happens before taking jobs. A run() arriving after this sets both again,
            // so its wake-up is not lost.
            interrupter.reset()
            clearPoke()
            var lineDown = false

            // 1) Les travaux confiés, à la suite.
            for (job in takeJobs()) {
                val began = System.currentTimeMillis()
                val outcome = job.run(session)
                MailTrace.note {
                    val d = (System.currentTimeMillis() - began) / 1000.0
                    name + " : travail en " + d + " s" + (if (outcome != null) " — " + outcome.message else "")
                }
                if (outcome != null) {
                    // An authentication error ends the line for good, and pending and later jobs
                    // fail with it.
                    if (outcome is MailError.Authentication) {
                        end(outcome)
                        return
                    }
                    if (outcome is MailError.Connection) lineDown = true
                }
            }
            if (isStopped()) break

            try {
                // A job's connection error forces a reconnect only when the session also reports
                // it is down.
                if (lineDown && !session.isConnected) {
                    throw MailError.Connection(L("connexion interrompue"))
                }

                // 2) Assurer la liaison et la boîte.
                waitBegan = System.currentTimeMillis()
                session.prepare()
                // A new connection count means a reconnection, so IDLE support is read again.
                // After any connection but the first, onChange is posted and the loop restarts
                // with the jobs.
                if (session.connectionCount != seenConnections) {
                    val first = seenConnections == 0
                    seenConnections = session.connectionCount
                    canIdle = session.supportsIdle
                    MailTrace.note {
                        name + " : connectée (connexion n° " + seenConnections + ", IDLE " + (if (canIdle) "oui" else "non") + ")"
                    }
                    if (!first) { principal(onChange); continue }
                }

                if (canIdle) {
                    waitBegan = System.currentTimeMillis()
                    listening = true
                    val wait = min(renewEvery, shortened ?: renewEvery)
                    val changed = session.waitForChange(folderPath, wait, interrupter)
                    listening = false
                    // A wait that ran to within 1 s of its length, such as 49 s of 50, clears the
                    // cut count.
                    if (((System.currentTimeMillis() - waitBegan) / 1000.0) >= wait - 1) cuts = 0
                    attempt = 0
                    // Un simple réveil n'a rien à prétendre.
                    if (changed && !isStopped()) principal(onChange)
                } else {
                    attempt = 0
                    // Without IDLE, this sleeps up to 600 s. run, check or stop cut it short.
                    pause(600.0)
                }
            } catch (error: Throwable) {
                if (error is MailError.Authentication) { end(error); return }
                if (!isStopped()) {
                    session.drop()
                    val lasted = (System.currentTimeMillis() - waitBegan) / 1000.0
                    // A cut counts only while listening, after at least shortestRenew and before
                    // the wait's full length.
                    if (listening && lasted >= shortestRenew &&
                        lasted < min(renewEvery, shortened ?: renewEvery)) {
                        cuts++
                        shortestCut = if (cuts == 1) lasted else min(shortestCut, lasted)
                    }
                    // Two cuts shorten the wait to 60 % of the shortest cut, with shortestRenew as
                    // the floor. Cuts at 40 s and 35 s give 21 s, and cuts at 20 s give 15 s. The
                    // result is always below the wait it replaces.
                    if (listening && cuts >= 2) {
                        cuts = 0
                        shortened = max(shortestRenew, shortestCut * 0.6)
                    }
                    // The delay is picked by attempt and holds at the last entry: 1 s, 3 s, and so
                    // on, then 90 s from the sixth failure on. An empty list gives 5 s.
                    val delay = if (retryDelays.isEmpty()) 5.0 else retryDelays[min(attempt, retryDelays.size - 1)]
                    attempt++
                    MailTrace.note { name + " : erreur — " + error.message + " ; nouvel essai dans " + delay + " s" }
                    pause(delay)
                }
            }
        }
        // On a normal stop, pending jobs fail with a generic connection error.
        end(null)
    }

    /** L'épilogue, commun aux deux issues. */
    private fun end(error: Throwable?) {
        val waiting = lock.withLock {
            ended = true
            if (failure == null) failure = error
            val w = ArrayList(jobs)
            jobs.clear()
            w
        }
        val reason = error ?: MailError.Connection(L("connexion interrompue"))
        for (job in waiting) job.fail(reason)
        // Errors from disconnect are dropped because the line has already ended.
        try { session.disconnect() } catch (_: Exception) {}
    }

    /** Le travail confié : son exécution sur la session, et son échec par la porte. */
    private class Job(
        /** Rendre l'erreur rencontrée, null si tout s'est déroulé. */
        val run: (AccountSession) -> Throwable?,
        val fail: (Throwable) -> Unit,
    )
}
