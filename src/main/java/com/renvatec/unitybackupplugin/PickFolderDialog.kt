/*
 * A dialog fragment that launches the system folder-tree picker when first created. It keeps a
 * persistable grant on the chosen URI and passes that URI to the registered listener. The caller
 * sets baseContext and the listener before showing it, and the retained instance keeps both across
 * rotation. Every result, whether accepted or not, ends with the fragment dismissing itself.
 */
package com.renvatec.unitybackupplugin

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

class PickFolderDialog : DialogFragment() {

    /**
     * Lets onActivityResult tell this picker's result apart from results of other launches.
     */
    private val REQUEST_FOLDER = 66345

    var baseContext: Context? = null

    private var onResultListener: IOnResultListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // A transparent window, so the dialog itself draws nothing while the picker is open.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Keeps baseContext and the listener across rotation.
        retainInstance = true

        // The picker opens when the fragment is first created. Failures appear as a toast instead
        // of propagating.
        try {

            // A non-null state means the fragment is being restored and the picker was already
            // launched.
            if (savedInstanceState == null) showPicker()

        } catch (e: Exception) {

            // Shows the exception message together with its topmost stack frame.
            Toast.makeText(baseContext, "${e.message} | ${e.stackTrace[0]}", Toast.LENGTH_LONG)
                .show()

        }

    }

    override fun onDestroyView() {

        // Else the dialog's late dismissal on rotation removes the kept fragment.
        dialog?.setDismissMessage(null)

        super.onDestroyView()

    }

    fun showPicker() {

        val intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The persistable flag is what allows the grant in the result to be taken permanently
        // later.
        intent.flags =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION

        startActivityForResult(intent, REQUEST_FOLDER)

    }

    fun setOnResultListener(onResultListener: IOnResultListener?) {

        // A null argument is ignored, and any listener set earlier is kept.
        if (onResultListener != null) {
            this.onResultListener = onResultListener
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results, results from other requests, and results without a URI skip the
        // listener and only dismiss.
        if (requestCode == REQUEST_FOLDER && resultCode == Activity.RESULT_OK && data != null && data.data != null) {

            // baseContext is gone after the process is recreated.
            val contentResolver = (baseContext ?: activity).contentResolver

            // 和持久化有关
            val takeFlags: Int = (data.flags
                    and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))

            val uri = data.data

            if (uri != null) {

                // Only the read and write bits may be passed, and the grant then lasts across
                // device restarts.
                contentResolver.takePersistableUriPermission(uri, takeFlags)

                if (onResultListener != null) {

                    onResultListener!!.result(uri)

                }

            }

            dismiss()

        } else {

            dismiss()

        }

    }

    /**
     * Lets the owner dismiss the picker dialog from outside.
     */
    fun close() {
        dismiss()
    }

    /**
     * Receives the tree URI after its permission has been persisted.
     */
    interface IOnResultListener {

        fun result(pickedFolderUri: Uri)

    }

}
