/*
 * Sets or clears a track's archived flag without scheduling any upload.
 */
package se.seltalin.spar

import se.seltalin.spar.data.Repository

suspend fun setTrackArchived(repository: Repository, trackId: Long, archived: Boolean) {
    repository.setArchived(trackId, archived)
}
