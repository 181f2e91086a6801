package fr.solrinix.plium.ui

/** Type de contenu par défaut des lignes : aucun. */
val ListeBrouillonsDefaultContentType: (Any?) -> Any? = { null }
