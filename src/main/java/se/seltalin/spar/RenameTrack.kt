/*
 * Renames a track in the repository and then queues an upload.
 */
package se.seltalin.spar

import se.seltalin.spar.data.Repository
import se.seltalin.spar.sync.UploadJob

suspend fun MainActivity.renameTrack(repository: Repository, trackId: Long, name: String) {
    repository.renameTrack(trackId, name)
    // Runs only after the rename returns, so a failing rename throws before any upload is queued.
    UploadJob.schedule(this)
}
