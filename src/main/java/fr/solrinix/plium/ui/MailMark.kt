/*
 * Three serializable mail marks, each giving a title built through L and its same-named SmartView.
 */
package fr.solrinix.plium.ui

import fr.solrinix.plium.moteur.L
import kotlinx.serialization.Serializable

@Serializable
enum class MailMark {
    /**
     * Serialization uses these constant names, so renaming one changes stored or sent values.
     */
    todo, memo, done;

    val title: String
        get() = when (this) {
            todo -> L("À faire")
            memo -> L("Mémo")
            done -> L("Fait")
        }

    val view: SmartView
        get() = when (this) {
            todo -> SmartView.todo
            memo -> SmartView.memo
            done -> SmartView.done
        }
}
