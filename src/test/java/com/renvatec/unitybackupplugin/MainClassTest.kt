/*
 * Checks MainClass under Robolectric, with a temporary folder that the stub picker serves as a
 * tree URI. Each test first calls pick, which sets up the plugin with a callback that only counts
 * picks, then starts the picker and answers it. The backup helper runs create, open, write and
 * close in that order. Tests then read the disk directly to confirm what was written or listed,
 * and that nothing lands there after a cancelled pick or after free.
 */
package com.renvatec.unitybackupplugin

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.FolderPicker
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainClassTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val mainClass = MainClass()

    private var picked = 0

    /**
     * With recreate set, the activity is rebuilt between starting the picker and answering it, so
     * the answer goes to the new activity from controller.get().
     */
    private fun pick(folder: File?, recreate: Boolean = false): Activity {

        val controller = Robolectric.buildActivity(Activity::class.java).setup()

        val activity = controller.get()

        mainClass.init(activity, object : IMainInterface {

            override fun onFolderPicked() {

                picked++

            }

        })

        mainClass.startScopeBackupsFolder()

        if (recreate) controller.recreate()

        FolderPicker.answer(controller.get(), folder)

        return controller.get()

    }

    private fun backup(name: String, text: String) {

        mainClass.create(name)

        mainClass.open()

        mainClass.write(text)

        mainClass.close()

    }

    private fun assertNoListing() {

        // With no listing built, the plugin gives an array holding one null, and reading index 0
        // gives null.
        assertArrayEquals(arrayOfNulls<String>(1), mainClass.getNamesOfFilesFromList())

        assertNull(mainClass.readFileFromList(0))

    }

    @Test
    fun pickedFolderIsKeptWithReadAndWritePermission() {

        val permissions = pick(tmp.root).contentResolver.persistedUriPermissions

        assertEquals(1, picked)

        assertTrue(permissions.single().run { isReadPermission && isWritePermission })

        pick(tmp.root, recreate = true)

        assertEquals(2, picked)

    }

    @Test
    fun cancelledOrUnanswerablePickCallsNothing() {

        val activity = pick(null)

        assertTrue(activity.contentResolver.persistedUriPermissions.isEmpty())

        // With this setting, starting an activity that nothing resolves throws, so the second
        // picker start fails; the test expects a toast and no callback.
        shadowOf(activity.application).checkActivities(true)

        mainClass.startScopeBackupsFolder()

        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())

        assertEquals(0, picked)

        backup("none.txt", "x")

        assertTrue(tmp.root.list()!!.isEmpty())

    }

    @Test
    fun backupsAreWrittenAsUtf8() {

        pick(tmp.root)

        backup("a.txt", "é1")

        backup("b.txt", "2")

        assertArrayEquals("é1".toByteArray(), File(tmp.root, "a.txt").readBytes())

        assertEquals("2", File(tmp.root, "b.txt").readText())

    }

    @Test
    fun listGivesNamesAndReadGivesTheirText() {

        File(tmp.root, "placed.txt").writeText("p")

        pick(tmp.root)

        backup("own.txt", "o")

        // Two files exist, but the listing stays empty until createListOfFilesFromPickedDir is
        // called.
        assertNoListing()

        mainClass.createListOfFilesFromPickedDir()

        val names = mainClass.getNamesOfFilesFromList()

        assertEquals(setOf("own.txt", "placed.txt"), names.toSet())

        assertEquals(names.map { File(tmp.root, it!!).readText() }, names.indices.map { mainClass.readFileFromList(it) })

    }

    @Test
    fun freeForgetsFolderAndListing() {

        pick(tmp.root)

        mainClass.createListOfFilesFromPickedDir()

        mainClass.free()

        assertNoListing()

        // free has dropped the folder, so this write must leave it empty, as checked below.
        backup("late.txt", "x")

        mainClass.createListOfFilesFromPickedDir()

        assertNoListing()

        assertTrue(tmp.root.list()!!.isEmpty())

    }

}
