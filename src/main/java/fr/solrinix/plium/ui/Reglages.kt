package fr.solrinix.plium.ui

import kotlinx.serialization.Serializable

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

/** Réglages sérialisables de l'application. */
@Serializable
data class Reglages(
    val displayMode: DisplayMode = DisplayMode.clean,
    val apparence: Apparence = Apparence.systeme,
    val fondClair: String = "foret",
    val fondSombre: String = "nuit-calme",
    val fondEpure: Boolean = true,
    val langue: String = "auto",
    val comptes: Map<String, ReglagesCompte> = emptyMap(),
    val notifications: Boolean = true,
    val releveEnFond: Boolean = true,
    val balayageGauche: SwipeAction = SwipeAction.trash,
    val balayageDroite: SwipeAction = SwipeAction.archive,
    val prioritaires: List<String> = emptyList(),
    val ordreComptes: List<String> = emptyList(),
    val tailleTexte: Float = 1.0f,
    val tailleMail: Float = 1.0f,
    val estompageLus: Float = 0.78f,
    val bandeNonLus: Boolean = true,
    val confirmerSuppression: Boolean = false,
    val annulerEnvoi: Int = 5,
    val demonstration: Boolean = false,
    val bienvenueVue: Boolean = false,
    val recordJeu: Int = 0,
    val sonJeu: Boolean = true,
    val animationOuverture: Boolean = true,
    val mailsSombres: Boolean = true,
    val iaFournisseur: String = "included",
    val iaModeles: Map<String, String> = emptyMap(),
    val iaStyle: Boolean = true,
    val bilanDuJour: Boolean = true,
)
