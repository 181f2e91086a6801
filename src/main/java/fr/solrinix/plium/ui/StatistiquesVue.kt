/*
 * Shows mailbox statistics for a period the user picks among week, month and year. The chosen
 * period sits in a remembered state. Each recomposition builds a fresh Chiffres from the model and
 * that period, and every section reads from that single object. Counters, daily bars, per-account
 * lines, families, top senders and arrival hours follow in one scrolling column capped at 760 dp.
 * The send-tracking block shows figures only when the services report a Pro account; otherwise it
 * shows a pill that opens the offer.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L

/** Statistiques de la boîte : reçus, envoyés, réponses, délai, comptes, familles, expéditeurs, heures. */
@Composable
fun StatistiquesVue(model: AppModel, fermer: () -> Unit) {
    val p = LocalPalette.current
    val periode = remember { mutableStateOf(Periode.semaine) }
    // This is not wrapped in remember, so it is rebuilt on every recomposition, including the one
    // caused by a period change.
    val c = Chiffres(model, periode.value)
    Box(Modifier.fillMaxSize().background(p.flat), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 760.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("Statistiques"), style = Typo.serif(30f, FontWeight.SemiBold), color = p.text)
                Spacer(Modifier.weight(1f))
                BoutonIcone(Icons.Outlined.Close, L("Fermer"), onClick = fermer)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The accent marks the pill whose period equals the current state, so exactly one
                // of the three is highlighted.
                for ((per, nom) in listOf(Periode.semaine to L("Semaine"), Periode.mois to L("Mois"), Periode.annee to L("Année"))) {
                    Pastille(nom, accent = periode.value == per) { periode.value = per }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CaseChiffre(L("Reçus"), c.recus.toString(), Modifier.weight(1f))
                CaseChiffre(L("Envoyés"), c.envoyes.toString(), Modifier.weight(1f))
                CaseChiffre(L("Réponses"), c.reponses.toString(), Modifier.weight(1f))
                // The delay goes through duree, so a missing value shows a dash instead of a
                // number.
                CaseChiffre(L("Délai de réponse"), duree(c.delai), Modifier.weight(1f))
            }
            // Une barre par jour (ou par mois sur l'année) : tous les comptes réunis.
            TitreRubrique(L("Courrier reçu"))
            // Each case pairs a key with a list of numbers. All values except the last are summed
            // into one bar. For example, [3, 2, 5] gives a bar of 5.
            BarresStat(c.cases.map { it.second.dropLast(1).sum() })

            TitreRubrique(L("Par compte"))
            for (a in model.accounts) {
                // An account with no entry gets three zeros. It is still listed, and the indexes
                // 0, 1 and 2 feed received, sent and unread in that order.
                val n = c.parCompte[a.id] ?: IntArray(3)
                // An empty label falls back to the address. The " · delay" suffix is added only
                // when delaiParCompte has a value for that account.
                LigneStat(a.label.ifEmpty { a.address },
                    resumeCompte(n[0], n[1], n[2]) + (c.delaiParCompte[a.id]?.let { " · " + duree(it) } ?: ""))
            }

            TitreRubrique(L("Familles"))
            // Families are listed from the highest count down. For equal counts, the order comes
            // from the map's entry order.
            for ((f, n) in c.familles.entries.sortedByDescending { it.value }) LigneStat(f.title, n.toString())

            TitreRubrique(L("Expéditeurs les plus fréquents"))
            // Each sender triple is destructured as name, address and count. A blank name is
            // replaced by the address.
            for ((nom, email, n) in c.expediteurs) LigneStat(nom.ifEmpty { email }, n.toString())

            TitreRubrique(L("Heures d'arrivée"))
            BarresStat(c.heures.toList())

            // Suivi des envois (ouvertures, clics) : réservé à Plium Pro.
            TitreRubrique(L("Suivi des envois"))
            val s = model.services
            if (s.isPro) {
                // The first key of the first case is the starting point passed to the services, so
                // this relies on cases not being empty.
                val (suivis, ouverts, clics) = s.chiffres(c.cases.first().first)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CaseChiffre(L("Suivis"), suivis.toString(), Modifier.weight(1f))
                    CaseChiffre(L("Ouverts"), ouverts.toString(), Modifier.weight(1f))
                    CaseChiffre(L("Clics"), clics.toString(), Modifier.weight(1f))
                }
            } else {
                // Only sets offreVisible. Showing the offer depends on whoever observes that flag.
                Pastille(L("Plium Pro"), accent = true) { s.offreVisible = true }
            }
        }
    }
}

/**
 * Produces, for example, "4 reçus · 1 envoyés · 2 non lus", with each label passed through L.
 */
private fun resumeCompte(recus: Int, envoyes: Int, nonLus: Int) =
    "$recus ${L("reçus")} · $envoyes ${L("envoyés")} · $nonLus ${L("non lus")}"

/** Délai en minutes, heures ou jours ; un tiret s'il n'y en a pas. */
private fun duree(ms: Long?): String {
    // Truncating integer division picks the unit. For example, 90 000 ms is 1 min, 7 140 000 ms
    // (119 min) is "1 h", and 172 800 000 ms (2 880 min) is "2 j". Hours stay in use up to 47 h.
    if (ms == null) return "–"
    val min = ms / 60_000
    return when {
        min < 60 -> "$min min"
        min < 48 * 60 -> "${min / 60} h"
        else -> "${min / (24 * 60)} j"
    }
}

@Composable
private fun CaseChiffre(titre: String, valeur: String, modifier: Modifier) {
    val p = LocalPalette.current
    // Clipping comes before background, so the card colour follows the rounded corners. Padding
    // comes last, so it sits inside the card.
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(p.card).padding(12.dp)) {
        Text(valeur, style = Typo.serif(26f), color = p.text)
        Text(titre, style = Typo.sans(12f), color = p.secondary)
    }
}

@Composable
private fun TitreRubrique(titre: String) {
    // Uppercases after translation, so the label shows in capitals whatever L returns.
    Text(titre.uppercase(), style = Typo.label(), color = LocalPalette.current.faint, modifier = Modifier.padding(top = 6.dp))
}

@Composable
private fun LigneStat(gauche: String, droite: String) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth()) {
        // The left text takes all remaining width and is kept to one line. The right value keeps
        // its natural width at the far edge.
        Text(gauche, style = Typo.sans(14f), color = p.text, modifier = Modifier.weight(1f), maxLines = 1)
        Text(droite, style = Typo.sans(14f), color = p.secondary)
    }
}

/** Histogramme simple : une barre par valeur, à l'échelle de la plus grande. */
@Composable
private fun BarresStat(valeurs: List<Int>) {
    val p = LocalPalette.current
    // The floor of 1 avoids dividing by zero on an empty or all-zero list. For example, [0, 5, 10]
    // gives heights 0.02, 0.51 and 1.0 of the 80 dp row, so a zero still shows a sliver.
    val max = maxOf(1, valeurs.maxOrNull() ?: 0)
    Row(Modifier.fillMaxWidth().height(80.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        for (v in valeurs) {
            Box(Modifier.weight(1f).fillMaxHeight(0.02f + 0.98f * v / max).clip(RoundedCornerShape(2.dp)).background(p.navy))
        }
    }
}
