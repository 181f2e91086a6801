package fr.solrinix.plium.ui

/** Ordre des sections : jour décroissant (le plus récent en tête). */
internal class SectionsComparator : Comparator<Section> {
    /**
     * Reversed arguments put the newest day first; equal days give 0.
     */
    override fun compare(a: Section, b: Section): Int =
        compareValues(b.jour, a.jour)
}
