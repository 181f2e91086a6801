/*
 * Serializable set of swipe choices, each with a display title built by L.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L

import kotlinx.serialization.Serializable

@Serializable
enum class SwipeAction {
    none, archive, trash, read, flag;

    /**
     * The when covers every constant, so adding one requires a title here.
     */
    val title: String
        get() = when (this) {
            none -> L("Rien"); archive -> L("Archiver"); trash -> L("Corbeille")
            read -> L("Lu / non lu"); flag -> L("Suivre")
        }
}
