package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MessageMeta

/** Ordre principal : date décroissante (récent en tête). */
internal class VisibleMessagesDateComparator : Comparator<MessageMeta> {
    /**
     * Equal dates give 0; `VisibleMessagesUidComparator` can break such ties.
     */
    override fun compare(a: MessageMeta, b: MessageMeta): Int =
        compareValues(b.date, a.date)
}
