package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MessageMeta

/** Comparateur : date croissante (ancien avant récent). */
internal class AnnoncerComparator : Comparator<MessageMeta> {
    /**
     * Oldest first; equal dates give 0, leaving ties to the sort.
     */
    override fun compare(a: MessageMeta, b: MessageMeta): Int =
        compareValues(a.date, b.date)
}
