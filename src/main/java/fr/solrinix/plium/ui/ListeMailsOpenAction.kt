/*
 * Builds a no-argument callback that passes the message's id to onOuvrir.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MessageMeta

fun ListeMailsOpenAction(
    m: MessageMeta,
    onOuvrir: (String) -> Unit
): () -> Unit = {
    onOuvrir(m.id)
}
