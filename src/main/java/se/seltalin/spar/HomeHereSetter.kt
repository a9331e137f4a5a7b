/*
 * Suspending wrapper that forwards straight to the activity's setHomeHere call.
 */
package se.seltalin.spar

internal suspend fun MainActivity.applySetHomeHere() {
    setHomeHere()
}
