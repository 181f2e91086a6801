package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

/** Apparence d'un dossier. Les deux champs sont indépendants et tous deux optionnels :
 *  un dossier peut n'avoir que l'un des deux (ou aucun). */
@Serializable
data class FolderLook(val icon: String? = null, val color: Long? = null)
