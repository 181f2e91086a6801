package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MailAccount

/** Trie les comptes selon `ordre` ; ceux qui n'y figurent pas vont à la fin. */
internal class OrdonnerComparator(
    private val ordre: List<String>,
) : Comparator<MailAccount> {
    override fun compare(a: MailAccount, b: MailAccount): Int {
        val itA = ordre.indexOf(a.id)
        val itB = ordre.indexOf(b.id)
        // With ordre = [x, y], accounts sort x, y, then unlisted ones, which tie among themselves.
        return compareValues(
            if (itA < 0) Int.MAX_VALUE else itA,
            if (itB < 0) Int.MAX_VALUE else itB,
        )
    }
}
