/*
 * A timer task that, when it fires, asks its IdleState to send DONE.
 */
package fr.solrinix.plium.moteur

import java.util.TimerTask

internal class IdleRenewalTask(
    private val state: IdleState
) : TimerTask() {
    override fun run() {
        state.requestDone()
    }
}
