/*
 * Pure computation of a session's end time from its stop reason, kept free of Room and Android.
 */
package se.seltalin.spar.data

/**
 * Regler för sessionens sluttid som ren logik (prövbar utan Room/Android).
 *
 * USER och AUTO: slutet sätts till nu. Övriga orsaker (oväntade avbrott):
 * slutet sätts till senaste punktens tid. Slutet hamnar aldrig före start.
 */
object SessionRules {
    /**
     * With CRASH, startedAt 1000 and lastPointT null, the result is 1000; USER with now 900 also
     * gives 1000.
     */
    fun endedAt(reason: StopReason, now: Long, startedAt: Long, lastPointT: Long?): Long = when (reason) {
        // Medvetna stopp: slutet = nu, aldrig före sessionens start.
        StopReason.USER, StopReason.AUTO -> maxOf(now, startedAt)
        // Oväntat avbrott: senaste punkt, aldrig före start.
        else -> maxOf(lastPointT ?: startedAt, startedAt)
    }
}
