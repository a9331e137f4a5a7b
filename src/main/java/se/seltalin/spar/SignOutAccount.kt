/*
 * Signs the user out through the auth object held by the activity's container.
 */
package se.seltalin.spar

suspend fun signOutAccount(activity: MainActivity) {
    activity.container.idAuth.signOut()
}
