package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.ParsedMessage

// Message ouvert : son contenu parsé ou l'erreur rencontrée.
class Ouvert(val id: String, val parsed: ParsedMessage?, val error: String?)
