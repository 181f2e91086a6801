package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L

/** Les fournisseurs d'IA proposés. */
enum class AIProvider(val id: String) {
    included("included"), claude("claude"), openai("openai"), mistral("mistral");

    val label: String get() = when (this) {
        included -> L("Inclus dans Plium Pro")
        claude   -> L("Ma clé Claude")
        openai   -> L("Ma clé OpenAI")
        mistral  -> L("Ma clé Mistral")
    }
    /**
     * Only `included` works without a user key; it is also the only one with no default model.
     */
    val needsKey: Boolean get() = this != included
    /** Modèle par défaut ; vide pour « Inclus dans Plium Pro ». */
    val defaultModel: String get() = when (this) {
        included -> ""
        claude   -> "claude-sonnet-5-5"
        openai   -> "gpt-6.1-sol"
        mistral  -> "mistral-large-latest"
    }
    val company: String get() = when (this) {
        // `included` and `claude` deliberately report the same company string.
        included, claude -> "Anthropic (Claude)"
        openai           -> "OpenAI"
        mistral          -> "Mistral AI"
    }
    /** Clé sous laquelle est rangée la clé de l'utilisateur pour ce fournisseur. */
    val secretKey: String get() = "ia.cle.$id"
    /** L'indicateur d'accord déjà obtenu pour ce fournisseur. */
    val consentKey: String get() = "ia.accord.$id"

    companion object {
        /**
         * Unknown or stale ids fall back to `included`, so a stored setting always maps to some
         * provider.
         */
        fun of(id: String) = entries.firstOrNull { it.id == id } ?: included
    }
}
