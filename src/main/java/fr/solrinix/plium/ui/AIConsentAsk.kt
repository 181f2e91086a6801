package fr.solrinix.plium.ui

/** Un consentement IA en attente : `go` pour accepter, `cancel` pour refuser. */
class AIConsentAsk(val provider: AIProvider, val summary: Boolean, val go: () -> Unit, val cancel: () -> Unit)
