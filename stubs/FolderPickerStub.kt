// Stand-in for the system folder picker and the storage provider behind its tree URIs, which
// Android supplies and Robolectric lacks. The provider serves real folders on disk: a document id
// is the file's path.
package stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class FolderProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): MatrixCursor {

        val columns = projection!!

        val file = File(DocumentsContract.getDocumentId(uri))

        val files = if (uri.lastPathSegment == "children") file.listFiles()!!.sorted() else listOf(file)

        val cursor = MatrixCursor(columns)

        for (f in files) {

            // Every column other than display name and document id, the MIME type included, is
            // null here; a real documents provider fills in the MIME type.
            cursor.addRow(columns.map { if (it == Document.COLUMN_DISPLAY_NAME) f.name else if (it == Document.COLUMN_DOCUMENT_ID) f.path else null })

        }

        return cursor

    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {

        if (method != DocumentsContract.METHOD_CREATE_DOCUMENT) return null

        val parent = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!

        val file = File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)

        // An existing file of that name is reused here, where Android's storage provider would
        // give the new document a unique name.
        file.createNewFile()

        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, file.path)) }

    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

}

object FolderPicker {

    const val AUTHORITY = "stubs.folders"

    /**
     * Answers the picker intent that PickFolderDialog started, with folder's tree URI, or cancels
     * when folder is null.
     */
    fun answer(activity: Activity, folder: File?) {

        Robolectric.setupContentProvider(FolderProvider::class.java, AUTHORITY)

        val looper = shadowOf(Looper.getMainLooper())

        looper.idle()

        val asked = shadowOf(activity).nextStartedActivityForResult.intent

        val grant = asked.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        val result = folder?.let { Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, it.absolutePath)).addFlags(grant) }

        shadowOf(activity).receiveResult(asked, if (folder != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)

        looper.idle()

    }

}
