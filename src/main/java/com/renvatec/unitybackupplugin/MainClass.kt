/*
 * Lets a host pick a folder through the system tree picker, write a text file into it, or read
 * back files listed from it. init must run first, because every other method uses the stored
 * context, and startScopeBackupsFolder also needs that context to be an Activity. Writing follows
 * create, open, write, close. Reading follows createListOfFilesFromPickedDir, then
 * getNamesOfFilesFromList or readFileFromList by index.
 */
package com.renvatec.unitybackupplugin

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.OutputStream

class MainClass {

    @Suppress("LateinitVar")
    private lateinit var context: Context

    private var pickedDir: DocumentFile? = null
    private var file: DocumentFile? = null

    private var listOfFilesFromPickedDir: Array<DocumentFile>? = null

    private var writer: OutputStream? = null

    @Suppress("LateinitVar")
    lateinit var iMainInterface: IMainInterface

    fun init(context: Context, iMainInterface: IMainInterface) {

        this.context = context

        this.iMainInterface = iMainInterface

    }

    fun startScopeBackupsFolder() {

        val pickFolderDialog = PickFolderDialog()

        pickFolderDialog.baseContext = context

        pickFolderDialog.setOnResultListener(object : PickFolderDialog.IOnResultListener {

            override fun result(pickedFolderUri: Uri) {

                // fromTreeUri turns the granted tree URI into a directory handle, and the host is
                // told only when that succeeds.
                pickedDir = DocumentFile.fromTreeUri(context, pickedFolderUri)

                if (pickedDir != null) {

                    iMainInterface.onFolderPicked()

                }

            }

        })

        // A context that is not an Activity throws ClassCastException here.
        val activity = context as Activity

        pickFolderDialog.show(activity.fragmentManager, "PickFolderDialog1")

    }

    fun create(fileName: String) {

        // Stays null when no folder was picked or creation fails, so open, write and close then do
        // nothing.
        file = pickedDir?.createFile("text/plain", fileName)

    }

    fun open() {

        if (file != null) {

            writer = context.contentResolver.openOutputStream(file!!.uri)

        }

    }

    fun write(data: String) {

        // Writes the string as UTF-8 bytes, and only if open produced a stream.
        writer?.write(data.encodeToByteArray())

    }

    fun close() {

        writer?.flush()

        writer?.close()

    }

    fun createListOfFilesFromPickedDir() {
        listOfFilesFromPickedDir = pickedDir?.listFiles()
    }

    fun getNamesOfFilesFromList(): Array<String?> {

        val namesOfFiles: Array<String?>

        if (listOfFilesFromPickedDir != null) {

            namesOfFiles = arrayOfNulls(listOfFilesFromPickedDir!!.size)

            for (i in listOfFilesFromPickedDir!!.indices) {

                namesOfFiles[i] = listOfFilesFromPickedDir!![i].name

            }

        } else {

            // With no list loaded, this returns one null entry instead of an empty array.
            namesOfFiles = arrayOfNulls(1)

        }

        return namesOfFiles

    }

    fun readFileFromList(selectedFile: Int): String? {

        var read: String? = null

        if (listOfFilesFromPickedDir != null) {

            // An index outside the loaded list throws here.
            val stream =
                context.contentResolver.openInputStream(listOfFilesFromPickedDir!![selectedFile].uri)

            // use closes the stream after the whole file is read and decoded as UTF-8.
            if (stream != null) read = stream.use { it.readBytes().decodeToString() }

        }

        return read

    }

    fun free() {
        listOfFilesFromPickedDir = null
        writer = null
        pickedDir = null
        file = null
    }

}
