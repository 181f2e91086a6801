package fr.solrinix.plium.moteur

/** Trace de diagnostic. Sans écouteur, note n'évalue pas son texte. */
object MailTrace {
    /**
     * Volatile so listen() from any thread reaches note().
     */
    @Volatile private var sink: ((String) -> Unit)? = null
    fun listen(handler: ((String) -> Unit)?) { sink = handler }
    /**
     * text() runs only when a listener is set.
     */
    fun note(text: () -> String) { sink?.invoke(text()) }
}
