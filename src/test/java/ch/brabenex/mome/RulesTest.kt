/*
 * Calls the validation functions, the projects view model, the XML repository manager and the list
 * ordering directly, without screens. Each check result carries a result flag and a message built
 * from a string resource, compared here with the same resource and arguments. The view-model test
 * builds a project and room through the model, then feeds submitMeasurement inputs that fail one
 * check after another. The repository test writes with one manager and reads with a fresh one, so
 * the values it sees come from the files.
 */
package ch.brabenex.mome

import android.app.Application
import ch.brabenex.mome.models.objects.Measurement
import ch.brabenex.mome.models.objects.Project
import ch.brabenex.mome.models.objects.ProjectList
import ch.brabenex.mome.models.objects.Room
import ch.brabenex.mome.models.repository.ProjectsRepoManager
import ch.brabenex.mome.models.viewmodels.ProjectsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the projects, rooms and measurements rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Formats a string resource with its arguments, for example the too-short message with 3.
     */
    private fun message(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun nameChecksRejectEmptyShortAndLongNames() {
        // 41 characters, one past the 40 allowed; drop(1) below gives the longest accepted name.
        val long = "x".repeat(41)
        assertEquals(message(R.string.alert_project_name_empty), isValidProjectName("").msg)
        assertEquals(message(R.string.alert_name_too_short, 3), isValidProjectName("ab").msg)
        assertEquals(message(R.string.alert_name_too_long, 40), isValidProjectName(long).msg)
        // Both bounds are inclusive, so names of 3 and of 40 characters pass.
        assertTrue(isValidProjectName("abc").result && isValidProjectName(long.drop(1)).result)

        // A null room name counts as empty.
        assertEquals(message(R.string.alert_room_name_empty), isValidRoomName(null).msg)
        assertEquals(message(R.string.alert_name_too_short, 3), isValidRoomName("ab").msg)
        assertEquals(message(R.string.alert_name_too_long, 40), isValidRoomName(long).msg)
        assertTrue(isValidRoomName("Hall").result)

        // An empty measurement name gives the incomplete-fields message, not a name-empty one.
        assertEquals(message(R.string.alert_incomplete_fields), isValidMeasurementName("").msg)
        assertEquals(message(R.string.alert_name_too_short, 3), isValidMeasurementName("ab").msg)
        assertEquals(message(R.string.alert_name_too_long, 40), isValidMeasurementName(long).msg)
        assertTrue(isValidMeasurementName("Wall").result)
    }

    @Test
    fun measurementChecksBoundLengthWidthAndNotes() {
        assertEquals(message(R.string.alert_incomplete_fields), isValidMeasurementLength(null).msg)
        // The bound reported is 8: 123456.5, eight characters, passes while 1234567.5, nine
        // characters, fails.
        assertEquals(message(R.string.alert_measurement_too_long, 8), isValidMeasurementLength(1234567.5).msg)
        assertTrue(isValidMeasurementLength(123456.5).result)

        // Width may be left out; length may not.
        assertTrue(isValidMeasurementWidth(null).result)
        assertEquals(message(R.string.alert_measurement_too_long, 8), isValidMeasurementWidth(1234567.5).msg)

        // Notes are optional and may hold up to 40 characters.
        assertTrue(isValidMeasurementNote(null).result && isValidMeasurementNote("x".repeat(40)).result)
        assertEquals(message(R.string.alert_measurement_notes_too_long, 40), isValidMeasurementNote("x".repeat(41)).msg)
    }

    @Test
    fun submitMeasurementReportsTheFirstFailedCheckAndSubmitsNothing() {
        val model = ProjectsViewModel(app)
        model.init(MyGlobals.APP_MODE_STANDALONE)
        // An observer keeps projectsList active, as a shown list would, while the test reads its
        // value.
        model.projectsList!!.observeForever { }
        model.addNewProject("Villa")
        // addNewRoom takes only a name, so the project has to be selected first.
        model.selectedProjectKey.value = "Villa"
        model.addNewRoom("Hall")
        val project = model.projectsList!!.value!!["Villa"]!!
        // Reads through the current list value each time it is called.
        val measurements = { model.projectsList!!.value!!["Villa"]!!.getRoom("Hall")!!.measurements }

        val long = "x".repeat(41)
        // Checks run in the order name, length, width, notes; each line fixes one more field, so
        // the message moves on from empty name to too-long length, then too-long width, then
        // too-long notes.
        assertEquals(message(R.string.alert_incomplete_fields), model.submitMeasurement(project, "Hall", Measurement.newInstance("", 1234567.5, 1234567.5, long), null).msg)
        assertEquals(message(R.string.alert_measurement_too_long, 8), model.submitMeasurement(project, "Hall", Measurement.newInstance("Wall", 1234567.5, 1234567.5, long), null).msg)
        assertEquals(message(R.string.alert_measurement_too_long, 8), model.submitMeasurement(project, "Hall", Measurement.newInstance("Wall", 2.5, 1234567.5, long), null).msg)
        assertEquals(message(R.string.alert_measurement_notes_too_long, 40), model.submitMeasurement(project, "Hall", Measurement.newInstance("Wall", 2.5, 3, long), null).msg)
        // None of the failed submits stored anything.
        assertTrue(measurements().isEmpty())

        // A null breadth is accepted. The stored name and notes lose their # and !, so Wall #1
        // becomes Wall 1 and to the garden! becomes to the garden.
        assertTrue(model.submitMeasurement(model.projectsList!!.value!!["Villa"]!!, "Hall", Measurement.newInstance("Wall #1", 2.5, null, "to the garden!"), null).result)
        val stored = measurements().values.single()
        assertEquals("Wall 1", stored.name)
        assertEquals("to the garden", stored.notes)
    }

    @Test
    fun xmlProviderWritesAProjectAndReadsItBack() {
        val writer = ProjectsRepoManager(app, MyGlobals.APP_MODE_STANDALONE)
        writer.init()
        writer.addNewProject("Villa")
        writer.addNewProject("Villa")
        // A duplicate name gets the suffix 2 here (Villa2), unlike the 1 the CSV provider uses.
        assertEquals(setOf("Villa", "Villa2"), writer.projectsList.value!!.projects.keys)
        writer.addNewRoom(writer.projectsList.value!!["Villa"]!!, "Hall")
        val wall = Measurement.newInstance("Wall", 2.5f, null, "brick")
        writer.addNewMeasurement(writer.projectsList.value!!["Villa"]!!, "Hall", wall)

        // A second manager starts from the files alone, so whatever it finds was written to disk.
        val reader = ProjectsRepoManager(app, MyGlobals.APP_MODE_STANDALONE)
        reader.init()
        val project = reader.projectsList.value!!["Villa"]!!
        assertEquals("Villa", project.name)
        val room = project.getRoom("Hall")!!
        assertEquals("Hall", room.name)
        val read = room.getMeasurement(wall.id)!!
        // The null breadth reads back as 0, and the measurement keeps its own lastUpdated; the
        // project and room get positive stamps from the writes.
        assertEquals(listOf<Any?>("Wall", 2.5f, 0, "brick", wall.lastUpdated), listOf(read.name, read.length, read.breadth, read.notes, read.lastUpdated))
        assertTrue(project.lastUpdated!! > 0 && room.lastUpdated!! > 0)

        // A project that fails to serialize (here: one without a name) leaves its saved file as it was.
        val file = java.io.File(app.filesDir, "standalone/xml/Villa.xml")
        val saved = file.readText()
        writer.addNewRoom(Project("Villa"), "Porch")
        assertEquals(saved, file.readText())
    }

    @Test
    fun listsAreOrderedNewestFirstWithUndatedLast() {
        // Sets lastUpdated and returns the same object, so each item is built in one expression.
        fun <T : ch.brabenex.mome.models.objects.BaseObject> T.at(time: Long?) = apply { lastUpdated = time }
        val list = ProjectList()
        val project = Project("b").at(300)
        listOf(Room("r1").at(null), Room("r2").at(50), Room("r3").at(70)).forEach { project.addRoom(it) }
        val room = project.getRoom("r2")!!
        listOf(Measurement("m1").at(1), Measurement("m2").at(null), Measurement("m3").at(9)).forEach { room.addMeasurement(it) }
        listOf(Project("a").at(100), Project("n").at(null), project).forEach { list.add(it) }

        // One call orders every level, newest first with null last: projects b 300, a 100, n null;
        // rooms r3 70, r2 50, r1 null; measurements m3 9, m1 1, m2 null.
        list.orderByLastUpdated()
        assertEquals(listOf("b", "a", "n"), list.index.map { it.id })
        assertEquals(listOf("r3", "r2", "r1"), project.index.map { it.id })
        assertEquals(listOf("m3", "m1", "m2"), room.index.map { it.id })
        // An unknown id yields null rather than an exception.
        assertNull(list["missing"])
    }
}
