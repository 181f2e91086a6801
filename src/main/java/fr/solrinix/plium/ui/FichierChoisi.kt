package fr.solrinix.plium.ui

/** Un fichier choisi par l'utilisateur, prêt à être joint au message composé. */
class FichierChoisi(val nom: String, val type: String, val octets: ByteArray)
