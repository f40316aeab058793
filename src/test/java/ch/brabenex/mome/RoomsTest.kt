/*
 * Works inside one project's rooms and one room's measurements, again through user steps in
 * standalone mode. Rooms and measurements are stored inside the project's XML file, so each change
 * is checked both in the shown rows and in that file's text. Measurement rows show the name, a
 * length x breadth summary and an icon whose visibility follows whether notes were given.
 */
package ch.brabenex.mome

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import ch.brabenex.mome.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rooms and measurements of a project in standalone mode. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {

    /**
     * The text of the shown view with this id, as a plain string.
     */
    private fun MainActivity.text(id: Int) = shown<TextView>(id).text.toString()

    @Test
    fun addingARoomStoresItAndAnEmptyNameShowsTheMessage() {
        val app = launchStandalone().get()
        app.addNamed("Garden")
        app.tapRow(0)
        // An empty room name keeps the add field open with its error, so the same field can be
        // retyped.
        app.addNamed("")
        assertEquals(app.getString(R.string.alert_room_name_empty), app.shown<EditText>(R.id.editField).error)

        app.type(R.id.editField, "Shed")
        app.tap(R.id.buttonSave)
        // The room's id equals its name here, and both are written into the project file.
        assertTrue(app.xmlFile("Garden").readText().contains("<room><id>Shed</id><name>Shed</name>"))
        assertEquals(listOf("Shed"), app.rows())
    }

    @Test
    fun deletingARoomRemovesItFromFileAndList() {
        val app = launchStandalone().get()
        app.addNamed("Garden")
        app.tapRow(0)
        app.addNamed("Shed")
        app.tap(R.id.buttonDelete)
        answerDialog(yes = true)
        assertFalse(app.xmlFile("Garden").readText().contains("Shed"))
        assertEquals(emptyList<String>(), app.rows())
    }

    @Test
    fun tappingTheSelectedRoomOpensItsMeasurementsAndBackReturns() {
        val app = launchStandalone().get()
        app.openNewRoom("Garden", "Shed")
        // The measurements page names both the project and the room.
        assertEquals("Garden", app.text(R.id.projectName))
        assertEquals("Shed", app.text(R.id.roomName))
        app.tap(R.id.buttonBack)
        assertFalse(app.isShown(R.id.roomName))
        assertEquals(listOf("Shed"), app.rows())
    }

    @Test
    fun renamingARoomStoresTheNewName() {
        val app = launchStandalone().get()
        app.openNewRoom("Garden", "Shed")
        // Tapping the room name opens its rename field, prefilled.
        app.tap(R.id.roomName)
        assertEquals("Shed", app.shown<EditText>(R.id.editNameField).text.toString())
        app.type(R.id.editNameField, "Tool Shed")
        app.tap(R.id.buttonSave)
        assertTrue(app.xmlFile("Garden").readText().contains("<name>Tool Shed</name>"))
        assertEquals(listOf("Tool Shed"), app.rows())
    }

    @Test
    fun addingAMeasurementShowsItsRowAndIncompleteFieldsShowAToast() {
        val app = launchStandalone().get()
        app.openNewRoom("Garden", "Shed")
        app.tap(R.id.buttonAdd)
        // A missing name and then a missing length each give the incomplete-fields toast and leave
        // the form open; cancel then adds nothing.
        app.fillMeasurement("", "2.5", "", "")
        assertEquals(app.getString(R.string.alert_incomplete_fields), lastToast())
        app.fillMeasurement("Door", "", "", "")
        assertEquals(app.getString(R.string.alert_incomplete_fields), lastToast())
        assertTrue(app.isShown(R.id.inputName))
        app.tap(R.id.buttonCancel)
        assertEquals(emptyList<String>(), app.rows())

        app.tap(R.id.buttonAdd)
        app.fillMeasurement("Wall", "2.5", "3", "")
        app.tap(R.id.buttonAdd)
        app.fillMeasurement("Door", "0.9", "2.1", "opens inwards")
        // Door, added last, is listed first. Its notes make icon1 visible, while Wall has no notes
        // and its icon is INVISIBLE, which keeps the space.
        assertEquals(listOf("Door", "Wall"), app.rows())
        assertEquals("0.9 x 2.1", app.row(0).findViewById<TextView>(R.id.summaryText).text.toString())
        assertEquals(View.VISIBLE, app.row(0).findViewById<ImageView>(R.id.icon1).visibility)
        assertEquals("2.5 x 3.0", app.row(1).findViewById<TextView>(R.id.summaryText).text.toString())
        assertEquals(View.INVISIBLE, app.row(1).findViewById<ImageView>(R.id.icon1).visibility)
    }

    @Test
    fun tappingTheSelectedMeasurementEditsIt() {
        val app = launchStandalone().get()
        app.openNewRoom("Garden", "Shed")
        app.tap(R.id.buttonAdd)
        app.fillMeasurement("Wall", "2.5", "3", "brick")
        app.tapRow(0)
        // The form opens filled from the stored values, with breadth shown as 3.0.
        assertEquals(listOf("Wall", "2.5", "3.0", "brick"), listOf(R.id.inputName, R.id.inputLength, R.id.inputBreadth, R.id.inputNotes).map { app.text(it) })

        // Saving the edited form replaces the measurement rather than adding a second row.
        app.fillMeasurement("North Wall", "4", "3", "brick")
        assertEquals(listOf("North Wall"), app.rows())
        assertEquals("4.0 x 3.0", app.row(0).findViewById<TextView>(R.id.summaryText).text.toString())
        assertTrue(app.xmlFile("Garden").readText().contains("<name>North Wall</name><length>4.0</length>"))
    }

    @Test
    fun deletingAMeasurementRemovesIt() {
        val app = launchStandalone().get()
        app.openNewRoom("Garden", "Shed")
        app.tap(R.id.buttonAdd)
        app.fillMeasurement("Wall", "2.5", "3", "")
        // Delete asks first; yes removes the row and every trace of Wall from the file.
        app.tap(R.id.buttonDelete)
        answerDialog(yes = true)
        assertEquals(emptyList<String>(), app.rows())
        assertFalse(app.xmlFile("Garden").readText().contains("Wall"))
    }
}
