package fr.solrinix.plium.ui

/** Modes de réponse/transfert. */
internal enum class ReplyMode { Reply, ReplyAll, Forward }
