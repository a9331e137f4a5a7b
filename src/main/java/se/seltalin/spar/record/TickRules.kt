/*
 * Maps three observed facts to one Action, with first-match precedence: no open session overrides
 * everything, and a running service overrides any missed count. Only after both does the count
 * choose between a second look and an alert.
 */
package se.seltalin.spar.record

/**
 * The tick's decision, isolated from its side effects.
 *
 * It reconciles "is there an open session" against "is the recording service running" and picks
 * what the tick should do about it.
 */
object TickRules {

    sealed interface Action {
        /** No open session; nothing to do. */
        data object Idle : Action

        /** The service is up. Refresh it, run the auto-stop and forgotten-stop checks, and keep
         *  ticking. */
        data object Refresh : Action

        /** The session is open but the service did not answer. Look again; [missed] counts the
         *  looks so far. */
        data class LookAgain(val missed: Int) : Action

        /** The session is open and the service still did not answer after a second look. Tell the
         *  user the recording was lost. */
        data object Alert : Action
    }

    /**
     * @param sessionOpen whether the repository found an open session.
     * @param serviceRunning whether [se.seltalin.spar.record.RecordingService.current] is non-null.
     * @param missed consecutive ticks the session has been open without the service answering.
     */
    fun decide(sessionOpen: Boolean, serviceRunning: Boolean, missed: Int): Action = when {
        !sessionOpen -> Action.Idle
        // A running service wins even when missed is high, because the receiver resets the count
        // to 0 after Refresh.
        serviceRunning -> Action.Refresh
        // missed 0 gives LookAgain(1), while missed 1 or more gives Alert, so the alert comes on
        // the second consecutive tick without a service.
        missed >= 1 -> Action.Alert
        else -> Action.LookAgain(missed + 1)
    }
}
