package fr.solrinix.plium.moteur

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// File d'execution reseau dediee a un compte : un thread unique par session.
// Les resultats sont ramenes par `principal`.

class AccountWorker(
    private val session: AccountSession,
    private val principal: (() -> Unit) -> Unit
) {
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "plium-compte-${session.account.label}").apply { isDaemon = true }
    }

    // Execute `work` sur ce compte puis restitue le resultat via `principal`.
    fun <T> run(work: (AccountSession) -> T, completion: (Result<T>) -> Unit) {
        executor.execute {
            // runCatching keeps a failing task from killing the thread, so completion always runs.
            val result = runCatching { work(session) }
            principal { completion(result) }
        }
    }

    // Deconnecte sur le thread du compte puis arrete la file, en attendant au plus deux secondes.
    fun stop() {
        // Queued behind pending work, disconnect runs on the account thread after it.
        executor.execute { try { session.disconnect() } catch (_: Exception) {} }
        executor.shutdown()
        // Returns after two seconds even if disconnect is still running.
        try { executor.awaitTermination(2, TimeUnit.SECONDS) } catch (_: Exception) {}
    }
}
