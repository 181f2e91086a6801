/*
 * Orders TrackedMessage values in ascending order of sentAt, using compareValues.
 */
package fr.solrinix.plium.ui

class FusionnerSuivisComparator : Comparator<TrackedMessage> {
    override fun compare(a: TrackedMessage, b: TrackedMessage) = compareValues(a.sentAt, b.sentAt)
}
