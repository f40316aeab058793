/*
 * Drives the projects list in standalone mode through user steps: seeded XML files, adding,
 * deleting, exporting, opening, renaming and reading back after a restart. Each row's nameText
 * shows the project id and name on two lines, which is what rows() compares. Checks go both to the
 * screen and to standalone/xml/<id>.xml under filesDir, because the list and the file must agree
 * after every step. Files are seeded before launching, since the project list is read at start.
 */
package ch.brabenex.mome

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The projects section in standalone mode. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {

    /**
     * A one-project feed in the XML form the standalone provider reads; last_updated decides the
     * list order.
     */
    private fun project(id: String, name: String, lastUpdated: Long) =
        "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><feed><project><id>$id</id><name>$name</name>" +
            "<last_updated>$lastUpdated</last_updated></project></feed>"

    @Test
    fun projectsAreListedNewestFirstWithTheFirstSelected() {
        val files = org.robolectric.RuntimeEnvironment.getApplication().filesDir.resolve("standalone/xml")
        files.mkdirs()
        files.resolve("Old.xml").writeText(project("Old", "Old house", 100))
        files.resolve("New.xml").writeText(project("New", "New house", 200))

        // Since 200 is newer than 100, New comes first and is selected as the first row, and the
        // delete and export buttons are shown.
        val app = launchStandalone().get()
        assertEquals(listOf("New\nNew house", "Old\nOld house"), app.rows())
        assertTrue(app.row(0).isSelected)
        assertFalse(app.row(1).isSelected)
        assertTrue(app.isShown(R.id.buttonDelete))
        assertTrue(app.isShown(R.id.buttonExport))
    }

    @Test
    fun addingAProjectWritesItsFileAndAnInvalidNameShowsTheMessage() {
        val app = launchStandalone().get()
        app.tap(R.id.buttonAdd)
        assertTrue(app.isShown(R.id.editField))
        // An empty name is refused with the field error, and no file is written, not even .xml for
        // an empty id.
        app.tap(R.id.buttonSave)
        assertEquals(app.getString(R.string.alert_project_name_empty), app.shown<EditText>(R.id.editField).error)
        assertFalse(app.xmlFile("").exists())

        // The id drops the spaces, so Main Street 5 is stored as MainStreet5.xml.
        app.type(R.id.editField, "Main Street 5")
        app.tap(R.id.buttonSave)
        assertTrue(app.xmlFile("MainStreet5").exists())
        assertEquals(listOf("MainStreet5\nMain Street 5"), app.rows())

        app.tap(R.id.buttonAdd)
        app.type(R.id.editField, "Garden")
        // The keyboard Done action saves just like the button; idle runs the posted work because
        // tap is not used here.
        app.shown<EditText>(R.id.editField).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertTrue(app.xmlFile("Garden").exists())
        assertEquals(2, app.rows().size)
    }

    @Test
    fun deletingAProjectAsksFirst() {
        val app = launchStandalone().get()
        app.addNamed("Garden")
        app.tap(R.id.buttonDelete)
        // Answering no keeps both the file and the row; only yes removes them.
        answerDialog(yes = false)
        assertTrue(app.xmlFile("Garden").exists())
        assertEquals(1, app.rows().size)

        app.tap(R.id.buttonDelete)
        answerDialog(yes = true)
        assertFalse(app.xmlFile("Garden").exists())
        assertEquals(emptyList<String>(), app.rows())
    }

    @Test
    fun exportSharesTheProjectFileThroughTheFileProvider() {
        val app = launchStandalone().get()
        app.addNamed("Garden")
        app.tap(R.id.buttonExport)

        // Export starts a chooser around an ACTION_SEND whose stream is a content URI from the
        // app's FileProvider authority, with read permission granted; the bytes read through it
        // must equal the project file.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ch.brabenex.mome.fileprovider", uri.authority)
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertTrue(shared.contentEquals(app.xmlFile("Garden").readBytes()))
    }

    @Test
    fun tappingTheSelectedProjectOpensItsRoomsAndBackReturns() {
        val app = launchStandalone().get()
        app.addNamed("Garden")
        // The added project is the first, selected row, so one tap opens its rooms page.
        app.tapRow(0)
        assertEquals("Garden", app.shown<android.widget.TextView>(R.id.projectName).text.toString())
        app.tap(R.id.buttonBack)
        assertFalse(app.isShown(R.id.projectName))
        assertEquals(listOf("Garden\nGarden"), app.rows())
    }

    @Test
    fun renamingAProjectStoresTheNewName() {
        val app = launchStandalone().get()
        app.addNamed("Garden")
        app.tapRow(0)
        // Both the edit button and a tap on the name open the rename field, prefilled with the
        // current name.
        app.tap(R.id.editFieldButton)
        assertEquals("Garden", app.shown<EditText>(R.id.editNameField).text.toString())
        app.tap(R.id.buttonCancel)
        assertFalse(app.isShown(R.id.editNameField))

        app.tap(R.id.projectName)
        app.type(R.id.editNameField, "")
        app.tap(R.id.buttonSave)
        assertEquals(app.getString(R.string.alert_project_name_empty), app.shown<EditText>(R.id.editNameField).error)

        app.type(R.id.editNameField, "Back Garden")
        app.tap(R.id.buttonSave)
        // Only the name changes; the file and the id stay Garden.
        assertTrue(app.xmlFile("Garden").readText().contains("<name>Back Garden</name>"))
        assertEquals(listOf("Garden\nBack Garden"), app.rows())
    }

    @Test
    fun projectsRoomsAndMeasurementsAreReadBackAfterARestart() {
        // The controller is kept so restart can tear this activity down and launch a new one on
        // the same files.
        val controller = launchStandalone()
        controller.get().run {
            openNewRoom("Garden", "Shed")
            tap(R.id.buttonAdd)
            fillMeasurement("Wall", "2.5", "3", "brick")
        }

        val app = restart(controller).get()
        assertEquals(listOf("Garden\nGarden"), app.rows())
        app.tapRow(0)
        assertEquals(listOf("Shed"), app.rows())
        app.tapRow(0)
        assertEquals(listOf("Wall"), app.rows())
        // The summary shows length and breadth as floats, so 3 appears as 3.0.
        assertEquals("2.5 x 3.0", app.row(0).findViewById<android.widget.TextView>(R.id.summaryText).text.toString())
        app.tapRow(0)
        // Notes are not shown in the row, so the form opened by tapping the measurement is where
        // their storage is checked.
        assertEquals("brick", app.shown<EditText>(R.id.inputNotes).text.toString())
    }
}
