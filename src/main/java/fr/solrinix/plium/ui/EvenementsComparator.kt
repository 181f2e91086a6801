/*
 * Orders TrackedEvent values in ascending order of their at field, using compareValues.
 */
package fr.solrinix.plium.ui

class EvenementsComparator : Comparator<TrackedEvent> {
    override fun compare(a: TrackedEvent, b: TrackedEvent) = compareValues(a.at, b.at)
}
