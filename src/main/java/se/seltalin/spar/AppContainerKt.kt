@file:JvmName("AppContainerKt")

package se.seltalin.spar

import android.content.Context

/** Grab the container from anything with a Context. */
val Context.container: AppContainer
    get() = (applicationContext as SparApp).container

/**
 * Waits until the crash-recovery step started by the Application has finished.
 */
suspend fun Context.recovered() {
    (applicationContext as SparApp).recovery.await()
}
