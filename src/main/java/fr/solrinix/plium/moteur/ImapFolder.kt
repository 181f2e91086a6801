/*
 * A value type for a folder: its path, display name, hierarchy delimiter and attribute flags.
 */
package fr.solrinix.plium.moteur

data class ImapFolder(val path: String, val name: String, val delimiter: String, val attributes: List<String>)
