package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MessageMeta

/** Date décroissante ; dans la boîte de réception, la date de retour compte si elle est plus récente. */
internal class VisibleMessagesComparator(
    private val inbox: Boolean,
    private val model: AppModel,
) : Comparator<MessageMeta> {
    override fun compare(a: MessageMeta, b: MessageMeta): Int {
        // A message dated 100 and returned at 500 sorts as 500; with no return time, 0 leaves the
        // date.
        val keyB = if (inbox) maxOf(b.date, model.organisation.returnedAt(b) ?: 0L) else b.date
        val keyA = if (inbox) maxOf(a.date, model.organisation.returnedAt(a) ?: 0L) else a.date
        return compareValues(keyB, keyA)
    }
}
