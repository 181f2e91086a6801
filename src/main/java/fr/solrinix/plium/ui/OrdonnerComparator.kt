package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MailAccount

/** Trie les comptes selon `ordre` ; ceux qui n'y figurent pas vont à la fin. */
internal class OrdonnerComparator(
    private val ordre: List<String>,
) : Comparator<MailAccount> {
    override fun compare(a: MailAccount, b: MailAccount): Int {
        val rangA = ordre.indexOf(a.id)
        val rangB = ordre.indexOf(b.id)
        // With ordre = [x, y], accounts sort x, y, then unlisted ones, which tie among themselves.
        return compareValues(
            if (rangA < 0) Int.MAX_VALUE else rangA,
            if (rangB < 0) Int.MAX_VALUE else rangB,
        )
    }
}
