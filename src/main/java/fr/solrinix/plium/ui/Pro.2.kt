package fr.solrinix.plium.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.L
import fr.solrinix.plium.moteur.LS

// Sign-in with a one-time code sent to the entered address.
@Composable
internal fun ConnexionCompte(model: AppModel) {
    val p = LocalPalette.current
    val s = model.services
    // Prefilled from the first account, empty when there is none.
    val email = remember { mutableStateOf(model.accounts.firstOrNull()?.address ?: "") }
    val code = remember { mutableStateOf("") }
    val envoye = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    if (!envoye.value) {
        OutlinedTextField(value = email.value, onValueChange = { email.value = it },
            label = { Text("E-mail") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
        Bouton(if (busy.value) L("Envoi du code…") else L("Recevoir un code"), busy.value,
            onClick = { busy.value = true; erreur.value = null
                s.sendCode(email.value.trim()) { r ->
                    busy.value = false
                    // A failure whose exception has no message leaves erreur null, so no error
                    // text is shown.
                    if (r.isSuccess) envoye.value = true else erreur.value = r.exceptionOrNull()?.message
                } })
    } else {
        Text(LS("Un code à six chiffres a été envoyé à %@ (valable 15 minutes).", email.value),
            color = p.secondary, style = Typo.sans(13f))
        // Drops every non-digit and keeps at most six, so a pasted "12 34-56" becomes "123456".
        OutlinedTextField(value = code.value, onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
            label = { Text("Code à 6 chiffres") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), modifier = Modifier.fillMaxWidth())
        Bouton(if (busy.value) L("Connexion…") else L("Se connecter"), busy.value,
            onClick = { busy.value = true; erreur.value = null
                s.loginWithCode(email.value.trim(), code.value.trim()) { r ->
                    busy.value = false
                    // Success only clears the code; this screen stays on the code step.
                    if (r.isSuccess) { code.value = "" } else erreur.value = r.exceptionOrNull()?.message
                } })
        // Clears the typed code so it is not sent again with a different address.
        Text(L("Changer d'adresse"), modifier = Modifier.clickable { envoye.value = false; code.value = "" }.padding(4.dp),
            color = p.blue, style = Typo.sans(12.5f, FontWeight.Medium))
    }
    erreur.value?.let { Text(it, color = p.danger, style = Typo.sans(12.5f)) }
}
