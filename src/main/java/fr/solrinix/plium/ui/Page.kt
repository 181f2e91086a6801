/*
 * Four fixed page values, each carrying no data of its own.
 */
package fr.solrinix.plium.ui

enum class Page { Mail, Reglages, AjoutCompte, Jeu }
