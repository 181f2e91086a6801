package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MessageMeta

/** Comparateur : date décroissante (récent avant ancien). */
internal class FlaggedComparator : Comparator<MessageMeta> {
    /**
     * Arguments swapped against `compareValues(a, b)` to put the newest first.
     */
    override fun compare(a: MessageMeta, b: MessageMeta): Int =
        compareValues(b.date, a.date)
}
