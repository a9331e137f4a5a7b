/*
 * Stand-in for the phone's document provider (the Storage Access Framework host behind the
 * document-tree picker), which Robolectric lacks. It keeps real files in a folder of the run and
 * answers, on the documents contract, what the app asks of a picked folder: the folder's name,
 * its files by name, a new file, and a file opened for writing. A test registers it with one
 * call, `FolderDocumentsProvider.register("GPX")`, and hands the returned tree URI to the app
 * where the picker would; the files land in the returned folder.
 *
 * It is a plain ContentProvider: Robolectric's resolver queries providers in the pre-Android-O
 * form, which the platform's DocumentsProvider refuses.
 */
package se.seltalin.spar.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * A document provider over one folder. Document ids are paths below the folder's parent, so the
 * folder itself is its name and a file in it is "name/file".
 */
class FolderDocumentsProvider : ContentProvider() {
    private lateinit var base: File

    /** A picked folder: the tree URI the picker returns, and where its files are kept. */
    class Folder(val tree: Uri, val dir: File)

    override fun onCreate(): Boolean = true

    private fun file(documentId: String): File {
        val file = File(base, documentId)
        if (!file.exists()) throw FileNotFoundException("no document $documentId")
        return file
    }

    /** One document, or the children of one when the URI ends in "children". */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor {
        val document = file(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") document.listFiles().orEmpty().sortedBy { it.name } else listOf(document)
        val cursor = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME))
        for (file in files) {
            cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, file.relativeTo(base).path)
                .add(Document.COLUMN_DISPLAY_NAME, file.name)
        }
        return cursor
    }

    /** Creates a document; a name already taken is refused, as the app looks for its file first. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != DocumentsContract.METHOD_CREATE_DOCUMENT) return super.call(method, arg, extras)
        val parent = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        val file = File(file(DocumentsContract.getDocumentId(parent)), name)
        if (!file.createNewFile()) throw IllegalStateException("$name exists")
        val created = DocumentsContract.buildDocumentUriUsingTree(parent, file.relativeTo(base).path)
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, created) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "se.seltalin.spar.stubs.documents"

        /** Registers the provider over a fresh folder named [name] and returns that folder. */
        fun register(name: String): Folder {
            val base = RuntimeEnvironment.getTempDirectory().create("documents").toFile()
            val dir = File(base, name).apply { mkdirs() }
            Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, AUTHORITY).base = base
            return Folder(DocumentsContract.buildTreeDocumentUri(AUTHORITY, name), dir)
        }
    }
}
