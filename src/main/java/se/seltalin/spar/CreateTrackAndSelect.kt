/*
 * Creates a named track stamped with the current time, selects the id it returns, and logs it.
 */
package se.seltalin.spar

import android.util.Log

import androidx.compose.runtime.MutableState

import se.seltalin.spar.data.Repository

suspend fun createTrackAndSelect(repo: Repository, name: String, selected: MutableState<Long?>) {
    val id = repo.createTrack(name, System.currentTimeMillis())
    selected.value = id
    Log.i("Spar.Main", "created track ${selected.value} '$name'")
}
