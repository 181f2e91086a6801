/*
 * One background option, with its identifier, display label and whether it is dark.
 */
package fr.solrinix.plium.ui

data class ChoixFond(val id: String, val label: String, val dark: Boolean)
