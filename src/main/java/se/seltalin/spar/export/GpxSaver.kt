/*
 * Writes one track's GPX into a folder tree chosen through the Storage Access Framework. save
 * holds an app-wide mutex and runs on the IO dispatcher. It looks up the track among all tracks
 * and derives its file name with fileName. It reuses a same-named document found by existingFile
 * or creates a new one, then writes through the repository and records the save time and returned
 * count.
 */
package se.seltalin.spar.export

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import se.seltalin.spar.data.Track
import se.seltalin.spar.container

private const val TAG = "Spar.Save"

/**
 * Saves a track's GPX into a SAF folder tree as a visible file.
 *
 * One file per track name (see [fileName]): re-saving overwrites the same file in place via "wt".
 */
object GpxSaver {
    /** Only one save at a time, app-wide. */
    private val lock = Mutex()

    /**
     * Overwrite this track's file in the folder described by [tree], creating it when missing.
     * Returns the file's document URI.
     */
    suspend fun save(context: Context, tree: Uri, trackId: Long): Uri = lock.withLock {
        withContext(Dispatchers.IO) {
            val repo = context.container.repository
            val tracks = repo.allTracks()
            // An unknown id throws IllegalStateException before any document is looked up or
            // created.
            val track = tracks.firstOrNull { it.id == trackId } ?: error("no track $trackId")
            val name = fileName(track, tracks)
            val resolver = context.contentResolver
            // Reusing a document whose display name matches keeps one file per name; only when
            // none matches is a new one created under the tree's root document.
            val file = existingFile(context, tree, name) ?: run {
                val parent = DocumentsContract.buildDocumentUriUsingTree(
                    tree, DocumentsContract.getTreeDocumentId(tree))
                checkNotNull(DocumentsContract.createDocument(resolver, parent, "application/gpx+xml", name)) {
                    "the folder refused a new file"
                }
            }
            // "wt" truncates: a shorter GPX would otherwise leave the stale tail of the longer one in the file.
            val written = resolver.openOutputStream(file, "wt")!!.bufferedWriter().use { repo.writeGpx(trackId, it) }
            // The count returned by writeGpx is stored with the save time and logged as points.
            repo.setGpxSaved(trackId, System.currentTimeMillis(), written)
            Log.i(TAG, "saved track $trackId ($written points) to $file")
            file
        }
    }

    private fun existingFile(context: Context, tree: Uri, name: String): Uri? {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree))
        return context.contentResolver.query(
            children,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Index 1 is the display name and 0 the document id, following the projection
                // order; the comparison is case-sensitive, unlike the duplicate check in fileName.
                if (cursor.getString(1) == name) {
                    return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0))
                }
            }
            // Reached when no child matches; a null cursor also yields null through the safe call.
            null
        }
    }

    /**
     * The track's file name. Appends the track id only when a track with a lower id already
     * has the same plain name (case-insensitive). First track: plain. Later duplicates:
     * "Intresseled (17).gpx".
     */
    fun fileName(track: Track, all: List<Track>): String {
        val plain = GpxWriter.shareFileName(track.name)
        // Example: if tracks 5 and 17 both map to "Intresseled.gpx", track 5 finds no lower id and
        // stays plain, while track 17 finds 5 and gets "Intresseled (17).gpx".
        return if (all.any { it.id < track.id && plain.equals(GpxWriter.shareFileName(it.name), ignoreCase = true) })
            plain.removeSuffix(".gpx") + " (${track.id}).gpx"
        else plain
    }
}
