package fr.solrinix.plium.ui

/** Langues proposées : code et libellé. */
val Langues: List<Pair<String, String>> = listOf(
    "fr" to "Français",
    "en" to "English",
    "de" to "Deutsch",
    "es" to "Español",
    "it" to "Italiano",
    "pt-BR" to "Português (Brasil)",
    "nl" to "Nederlands",
    "pl" to "Polski",
    "da" to "Dansk",
    "sv" to "Svenska",
    "nb" to "Norsk bokmål",
    "tr" to "Türkçe",
    "ru" to "Русский",
    "ja" to "日本語",
    "ko" to "한국어",
    "zh-Hans" to "简体中文",
)
