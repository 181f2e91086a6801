/*
 * Pairs a jour value with the message metadata grouped under it.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.MessageMeta

class Section(val jour: Long, val messages: List<MessageMeta>)
