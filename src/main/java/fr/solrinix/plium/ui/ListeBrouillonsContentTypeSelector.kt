/*
 * Adapts a per-draft content-type function into an index-based lookup over items.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.Draft

fun ListeBrouillonsContentTypeSelector(
    items: List<Draft>,
    contentType: (Draft) -> Any?
) : (Int) -> Any? = { index ->
    contentType(items[index])
}
