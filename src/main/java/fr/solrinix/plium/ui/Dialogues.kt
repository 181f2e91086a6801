/*
 * Compose dialogs for text entry, a two-step date-then-time choice, a confirmation and a menu of
 * choices, plus a modifier that gives a button both a short-press and a long-press action. Each
 * dialog takes its colours from LocalPalette, shows its title in the serif style and has an
 * "Annuler" button that only calls fermer. Confirm actions call the caller's callback first and
 * then fermer, so the caller keeps control of whether the dialog stays shown.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import java.util.Calendar
import java.util.TimeZone

/** Appui court + appui long. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.appuiLong(onClick: () -> Unit, onLongClick: (() -> Unit)?): Modifier =
    this.combinedClickable(onClick = onClick, onLongClick = onLongClick, role = Role.Button)

// ---- Dialogue de saisie de texte ----
@Composable
fun DialogueTexte(
    titre: String, initial: String, action: String, fermer: () -> Unit,
    indication: String? = null, vide: Boolean = false, lignes: Int = 1,
    valider: (String) -> Unit
) {
    // Seeded from initial only on first composition; a later change to initial is ignored while
    // the dialog stays composed.
    var texte by remember { mutableStateOf(initial) }
    val p = LocalPalette.current
    // Valide le texte saisi (vide accepté seulement si autorisé), puis ferme
    val envoyer = { if (vide || texte.isNotBlank()) { valider(texte.trim()); fermer() } }
    // Confirm does nothing on blank text unless vide is set; otherwise the text is trimmed before
    // valider, so "  note " becomes "note". The field is single-line only when lignes is 1.
    AlertDialog(
        onDismissRequest = fermer,
        containerColor = p.sheet,
        title = { Text(titre, style = Typo.serif(22f), color = p.text) },
        text = {
            OutlinedTextField(
                value = texte, onValueChange = { texte = it }, singleLine = lignes == 1,
                minLines = lignes, modifier = Modifier.fillMaxWidth(),
                placeholder = indication?.let { { Text(it, color = p.faint) } },
                keyboardOptions = KeyboardOptions(
                    imeAction = if (lignes == 1) ImeAction.Done else ImeAction.Default
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = { envoyer() }) { Text(action) }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } }
    )
}

// ---- Dialogue date + heure, imposant le futur ----
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialogueDateHeure(titre: String, action: String, fermer: () -> Unit, valider: (Long) -> Unit) {
    val p = LocalPalette.current
    // Now plus 24 hours in milliseconds (24 × 3,600,000). It is the initial selection and the
    // fallback when no date is picked. It is recomputed on each recomposition.
    val demain = System.currentTimeMillis() + 86_400_000L
    // The confirm button moves from the date step to the time step; the dialog never goes back to
    // step 0.
    var etape by remember { mutableStateOf(0) } // 0 = date, 1 = heure
    val etatDate = rememberDatePickerState(
        initialSelectedDateMillis = demain,
        selectableDates = object : SelectableDates {
            // The picker passes each day as its UTC midnight. Today's UTC midnight is always less
            // than 24 hours in the past, while yesterday's is more, so only today (UTC) and later
            // days can be picked.
            override fun isSelectableDate(utcTimeMillis: Long) =
                utcTimeMillis >= System.currentTimeMillis() - 86_400_000L
        }
    )
    // The time step starts at 08:00 on a 24-hour clock.
    val etatHeure = rememberTimePickerState(initialHour = 8, initialMinute = 0, is24Hour = true)

    AlertDialog(
        onDismissRequest = fermer,
        containerColor = p.sheet,
        title = { Text(titre, style = Typo.serif(22f), color = p.text) },
        text = {
            if (etape == 0) DatePicker(state = etatDate, title = null, headline = null, showModeToggle = false)
            else TimeInput(state = etatHeure)
        },
        confirmButton = {
            TextButton(onClick = {
                if (etape == 0) etape = 1 else {
                    // jourMs is a UTC midnight, so the year, month and day are read in UTC.
                    // Reading them in local time at UTC−5 would turn 5 March into 4 March. They
                    // are then rebuilt in the default time zone with the chosen hour and minute,
                    // and seconds and milliseconds set to zero.
                    val jourMs = etatDate.selectedDateMillis ?: demain
                    // Combine le jour choisi et l'heure
                    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = jourMs }
                    val cal = Calendar.getInstance().apply {
                        set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
                            etatHeure.hour, etatHeure.minute, 0); set(Calendar.MILLISECOND, 0)
                    }
                    // Only a strictly future instant is accepted. Picking today at 08:00 when it
                    // is already 10:00 leaves the dialog open on the time step with no effect.
                    if (cal.timeInMillis > System.currentTimeMillis()) { valider(cal.timeInMillis); fermer() }
                }
            }) { Text(if (etape == 0) L("Suivant") else action) }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } }
    )
}

// ---- Confirmation simple ----
@Composable
fun DialogueConfirmation(titre: String, message: String, action: String, fermer: () -> Unit, valider: () -> Unit) {
    val p = LocalPalette.current
    // valider runs before fermer. The confirm label uses the danger colour.
    AlertDialog(
        onDismissRequest = fermer, containerColor = p.sheet,
        title = { Text(titre, style = Typo.serif(22f), color = p.text) },
        text = { Text(message, color = p.secondary) },
        confirmButton = { TextButton(onClick = { valider(); fermer() }) { Text(action, color = p.danger) } },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } }
    )
}

// ---- Liste de choix (menu) ----
@Composable
fun DialogueChoix(titre: String, choix: List<Pair<String, () -> Unit>>, fermer: () -> Unit) {
    val p = LocalPalette.current
    AlertDialog(
        onDismissRequest = fermer, containerColor = p.sheet,
        title = { Text(titre, style = Typo.serif(22f), color = p.text) },
        text = {
            Column {
                // Entries appear in list order. Each one runs its action and then closes.
                // confirmButton is empty, so "Annuler" is the only bottom button.
                choix.forEach { (libellé, action) ->
                    TextButton(onClick = { action(); fermer() }, modifier = Modifier.fillMaxWidth()) {
                        Text(libellé, color = p.text, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } }
    )
}
