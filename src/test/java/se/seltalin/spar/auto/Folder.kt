/*
 * A folder the user could choose for GPX files, for the auto-save test: a minimal documents
 * provider over a directory of the app's files, registered with one call to Folder.tree(). It
 * answers what GpxSaver asks of a chosen tree through the ContentResolver: the children of its root
 * with their names, creating a document in the root (DocumentsContract's create call), and writing
 * a created document. A plain ContentProvider, because Robolectric's resolver queries in the form
 * DocumentsProvider refuses, and a created document is written through an output stream handed to
 * Robolectric's resolver, because a ParcelFileDescriptor there needs java.io opened to reflection.
 * While the directory does not exist the folder is gone.
 */
package se.seltalin.spar.auto

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.seltalin.spar.TestSetup

class Folder : ContentProvider() {
    /** The file of a document: the directory for the root, else a file in it by name. */
    private fun file(uri: Uri): File {
        val id = DocumentsContract.getDocumentId(uri)
        if (!dir.isDirectory) throw FileNotFoundException("no folder for $uri")
        return if (id == ROOT) dir else File(dir, id)
    }

    override fun onCreate() = true

    /** The children of the root; a document's id and its display name are both its file name. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        return MatrixCursor(columns).apply { for (name in file(uri).list().orEmpty()) addRow(columns.map { name }) }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != DocumentsContract.METHOD_CREATE_DOCUMENT) return null
        @Suppress("DEPRECATION")
        val parent = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        val created = File(file(parent), name).apply { createNewFile() }
        val uri = DocumentsContract.buildDocumentUriUsingTree(parent, name)
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(created) }
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uri) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        private const val AUTHORITY = "se.seltalin.spar.test.folder"
        private const val ROOT = "root"
        val dir: File get() = File(TestSetup.app.filesDir, "Folder")

        /** Registers the provider and returns the tree URI of the folder [dir], made or not. */
        fun tree(): String {
            Robolectric.buildContentProvider(Folder::class.java).create(ProviderInfo().apply { authority = AUTHORITY })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT).toString()
        }
    }
}
