package fr.solrinix.plium.ui

/** Comparateur : fréquence décroissante (le plus souvent en premier). */
internal class SuggestionsComparator : Comparator<Pair<*, Int>> {
    /**
     * Only the count is compared; the first element never affects order.
     */
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int =
        compareValues(b.second, a.second)
}
