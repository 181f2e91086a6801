/*
 * Composable that displays only the fixed text "Plium" in one Material3 label.
 */
package fr.solrinix.plium.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun Essai() {
    Text("Plium")
}
