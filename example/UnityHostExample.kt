/*
 * Runs the whole backup flow against a real folder: once the stub picker answers with the folder
 * property, the callback writes one file from the name and text properties, lists the folder and
 * prints each name with its text, then frees the plugin.
 */
package example

import android.app.Activity
import com.renvatec.unitybackupplugin.IMainInterface
import com.renvatec.unitybackupplugin.MainClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.FolderPicker
import java.io.File

/**
 * Does Unity's part: mvn -q test -Dtest=UnityHostExample -Dfolder=DIR -Dname=NAME -Dtext=TEXT
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {

    @Test
    fun run() {

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val mainClass = MainClass()

        mainClass.init(activity, object : IMainInterface {

            override fun onFolderPicked() {

                mainClass.create(System.getProperty("name"))

                mainClass.open()

                mainClass.write(System.getProperty("text"))

                mainClass.close()

                mainClass.createListOfFilesFromPickedDir()

                mainClass.getNamesOfFilesFromList().forEachIndexed { i, name -> println("$name: ${mainClass.readFileFromList(i)}") }

                mainClass.free()

            }

        })

        // The callback fires only after FolderPicker.answer returns the picker's result, so the
        // picker must be started first.
        mainClass.startScopeBackupsFolder()

        FolderPicker.answer(activity, File(System.getProperty("folder")))

    }

}
