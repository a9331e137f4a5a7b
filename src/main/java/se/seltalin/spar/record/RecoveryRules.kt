/*
 * Decides from plain values what process start does about a session left open: nothing when
 * none is open or it is from this boot, and ending it when it is from an earlier boot. Only a
 * boot count known on both sides and different counts as a reboot.
 */
package se.seltalin.spar.record

/**
 * The recovery decision, isolated from its side effects.
 */
object RecoveryRules {

    enum class Action {
        /**
         * Nothing to do: no session is open, or it is open on this boot. Then START_STICKY brings
         * the service back to it, and when it does not, the tick alarm alerts and the app offers
         * resume or end.
         */
        NONE,

        /** The session was open when the phone restarted. End it as a reboot and tell the user. */
        END_REBOOTED,
    }

    /**
     * @param sessionOpen whether the repository found an open session.
     * @param sessionBootCount the boot count stored with that session.
     * @param bootCount the boot count now, from RecordingService.bootCount.
     */
    fun decide(sessionOpen: Boolean, sessionBootCount: Int?, bootCount: Int?): Action = when {
        !sessionOpen -> Action.NONE
        // An unreadable count on either side proves no reboot, and ending a recording that the
        // service is about to reattach would lose it, so the session is left open.
        sessionBootCount == null || bootCount == null -> Action.NONE
        sessionBootCount != bootCount -> Action.END_REBOOTED
        else -> Action.NONE
    }
}
