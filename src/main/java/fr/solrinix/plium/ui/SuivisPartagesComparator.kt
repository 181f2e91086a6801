/*
 * Orders TrackedMessage values in ascending order of sentAt, using compareValues.
 */
package fr.solrinix.plium.ui

class SuivisPartagesComparator : Comparator<TrackedMessage> {
    override fun compare(a: TrackedMessage, b: TrackedMessage) = compareValues(a.sentAt, b.sentAt)
}
