/*
 * Adds a tie-breaker to another comparator: `previous` decides whenever it returns nonzero, and
 * otherwise messages compare by `uid`, descending.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MessageMeta

/** Départage les égalités de `previous` par uid décroissant. */
internal class VisibleMessagesUidComparator(
    private val previous: Comparator<MessageMeta>,
) : Comparator<MessageMeta> {
    override fun compare(a: MessageMeta, b: MessageMeta): Int {
        val previousCompare = previous.compare(a, b)
        // The arguments are swapped, so on a tie uid 9 sorts before uid 4.
        return if (previousCompare != 0) previousCompare else compareValues(b.uid, a.uid)
    }
}
