/*
 * Turns a per-draft key function into an index-based key lookup.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.Draft

fun ListeBrouillonsKeySelector(
    items: List<Draft>,
    key: (Draft) -> Any,
): (Int) -> Any = { index ->
    key(items[index])
}
