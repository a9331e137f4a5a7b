/*
 * Deletes a track, records it as a pending delete, schedules an upload, confirms with haptics and
 * navigates back; a refused delete gives reject haptics and a message instead.
 */
package se.seltalin.spar

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import se.seltalin.spar.data.RefusedException
import se.seltalin.spar.data.Repository
import se.seltalin.spar.sync.UploadJob

suspend fun MainActivity.deleteTrackAndGoBack(repository: Repository, trackId: Long, haptic: HapticFeedback, onBack: () -> Unit) {
    try {
        repository.deleteTrack(trackId)
        // Reached only after the repository delete succeeds, since a RefusedException skips every
        // later step.
        container.idAuth.addPendingDelete(trackId)
        UploadJob.schedule(this)
        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
        onBack()
    } catch (_: RefusedException) {
        // The repository refuses to delete a track that is still being recorded
        haptic.performHapticFeedback(HapticFeedbackType.Reject)
        say("Stop the recording first", true)
    }
}
