/*
 * Drives the CSV provider, the sample-data writer and the export dialog directly, outside the
 * screens that use them. A Recorder receives every provider callback, and fetch asks for all
 * projects and then reads the list the Recorder was just given, so each check sees the files as
 * the preceding call left them. The CSV test checks both the file contents under
 * filesDir/standalone/projects and the objects read back, and ends by requiring that no operation
 * reported failure. The other two tests launch the app in standalone mode first, since the
 * settings fragment and the dialog need a hosting activity.
 */
package ch.brabenex.mome

import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ch.brabenex.mome.models.objects.Measurement
import ch.brabenex.mome.models.objects.Project
import ch.brabenex.mome.models.objects.ProjectList
import ch.brabenex.mome.models.repository.BaseRepoProvider
import ch.brabenex.mome.models.repository.LocalCSVRepoProvider
import ch.brabenex.mome.ui.SettingsFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The parts that the app keeps for callers of its own (CSV provider, sample data, export dialog). */
@RunWith(RobolectricTestRunner::class)
class CallersTest {

    /** Records what the provider reports, as any caller of it would. */
    private class Recorder : BaseRepoProvider.WriteProjects.Callbacks {
        /**
         * Replaced, not merged, on each onAllProjectsFetched, so it holds only the latest fetch.
         */
        var projects = ProjectList()
        /**
         * One entry per completed write, in call order; the CSV test only checks that none of them
         * is false.
         */
        val results = ArrayList<Boolean>()
        override fun onAllProjectsFetched(projects: ProjectList) { this.projects = projects }
        override fun onAddNewProjectComplete(resultInfo: ResultInfo) { results.add(resultInfo.result) }
        override fun onAddNewRoomComplete(resultInfo: ResultInfo) { results.add(resultInfo.result) }
        override fun onAddNewMeasurementComplete(resultInfo: ResultInfo) { results.add(resultInfo.result) }
        override fun onDeleteProjectComplete(resultInfo: ResultInfo) { results.add(resultInfo.result) }
        override fun onDeleteRoomComplete(resultInfo: ResultInfo) { results.add(resultInfo.result) }
        override fun onDeleteMeasurementComplete(resultInfo: ResultInfo) { results.add(resultInfo.result) }
        override fun onEditProjectNameComplete(resultInfo: ResultInfo) { results.add(resultInfo.result) }
        override fun onEditRoomNameComplete(resultInfo: ResultInfo) { results.add(resultInfo.result) }
        override fun onEditMeasurementComplete(resultInfo: ResultInfo) { results.add(resultInfo.result) }
        /**
         * Rethrows so any provider error fails the test at once instead of being recorded.
         */
        override fun onError(e: Exception) { throw e }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val recorder = Recorder()
    /**
     * Built with the Recorder as its callbacks, so every result of this provider lands there.
     */
    private val csv = LocalCSVRepoProvider(app, recorder)
    private val root = File(app.filesDir, "standalone/projects")

    /**
     * Relies on getAllProjects calling onAllProjectsFetched before it returns; if the report came
     * later, this would return the previous list.
     */
    private fun fetch(): ProjectList = csv.getAllProjects().let { recorder.projects }

    /**
     * Length and breadth go in as Int or Double and are read back as floats, so a breadth of 3 is
     * written as 3.0.
     */
    private fun measurement(id: String, name: String, length: Number, breadth: Number, notes: String) =
        Measurement(id).apply { this.name = name; this.length = length; this.breadth = breadth; this.notes = notes }

    @Test
    fun csvProviderKeepsProjectsRoomsAndMeasurementsInItsFiles() {
        // The same name twice: the first project gets id VillaRosa, with the spaces dropped, and
        // the second gets VillaRosa1; projectdetails holds the name as typed.
        csv.addNewProject("Villa Rosa")
        csv.addNewProject("Villa Rosa")
        assertEquals("Villa Rosa", File(root, "VillaRosa/projectdetails").readText())
        var project: Project = fetch()["VillaRosa"]!!
        assertEquals(setOf("VillaRosa", "VillaRosa1"), fetch().projects.keys)

        // A room file holds the room name first, then one id,name,length,breadth,notes line per
        // measurement in add order, and an empty note leaves a trailing comma. The second Dining
        // Room goes to DiningRoom1, so this file is untouched by it.
        csv.addNewRoom(project, "Dining Room")
        csv.addNewMeasurement(project, "DiningRoom", measurement("m1", "Wall", 2.5, 3, "brick"))
        csv.addNewMeasurement(project, "DiningRoom", measurement("m2", "Door", 0.9, 2.1, ""))
        csv.addNewRoom(project, "Dining Room")
        assertEquals(listOf("Dining Room", "m1,Wall,2.5,3.0,brick", "m2,Door,0.9,2.1,"), File(root, "VillaRosa/rooms/DiningRoom").readLines())

        // The edit keeps the stored id m1 even though the new Measurement carries id new. After
        // editRoomName the room answers to Salon, the key deleteRoom uses below.
        csv.editMeasurement(project, "DiningRoom", "m1", measurement("new", "East Wall", 4, 3, "brick"))
        csv.deleteMeasurement(project, "DiningRoom", "m2")
        csv.editRoomName(project, "DiningRoom", "Salon")
        val room = fetch()["VillaRosa"]!!.getRoom("Salon")!!
        assertEquals("Salon", room.name)
        val wall = room.getMeasurement("m1")!!
        // Length 4 comes back as 4f, since values are read back as floats.
        assertEquals(listOf<Any?>("East Wall", 4f, 3f, "brick"), listOf(wall.name, wall.length, wall.breadth, wall.notes))
        assertEquals(1, room.measurements.size)

        // Renaming moves the project to id CasaRosa, so it is fetched afresh before the room
        // delete.
        csv.editProjectName(project, "Casa Rosa")
        project = fetch()["CasaRosa"]!!
        assertEquals("Casa Rosa", project.name)
        csv.deleteRoom(project, "Salon")
        // Only the second dining room, DiningRoom1, is left once Salon is gone.
        assertEquals(setOf("DiningRoom1"), fetch()["CasaRosa"]!!.rooms.keys)
        csv.deleteProject(project)
        // Deleting CasaRosa leaves only the duplicate project created at the start.
        assertEquals(setOf("VillaRosa1"), fetch().projects.keys)
        assertFalse(recorder.results.contains(false))
    }

    @Test
    fun sampleDataIsReadBackByTheCsvProvider() {
        // The settings fragment needs a hosting activity; single() fails if the activity holds
        // none or more than one.
        val activity = launchStandalone().get()
        val settings = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        settings.writeSampleData()

        // The sample writer's ids are lowercase with the spaces removed (1234samplestreet,
        // kitchen), so lookups use those ids rather than the names.
        val project = fetch()["1234samplestreet"]!!
        assertEquals("1234 Sample Street", project.name)
        assertEquals(setOf("Kitchen", "Dining Room", "Bedroom 1"), project.rooms.values.map { it.name }.toSet())
        val walls = project.getRoom("kitchen")!!.index
        // index gives the room's measurements in stored order, here East Wall before West Wall.
        assertEquals(listOf("East Wall" to 232.5f, "West Wall" to 122.5f), walls.map { it.name to it.length })
        assertEquals(listOf(342.9f, 876.9f), walls.map { it.breadth })
    }

    @Test
    fun exportDialogShowsItsLayoutAndStaysOnBackAndOutsideTaps() {
        val activity = launchStandalone().get()
        // idle lets the fragment manager commit the show, so the dialog is up before it is looked
        // up.
        ExportDialog.newInstance(Project("Villa")).show(activity.supportFragmentManager, "export")
        idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val texts = ArrayList<android.view.View>()
        dialog.window!!.decorView.findViewsWithText(texts, activity.getString(R.string.export_in_progress), android.view.View.FIND_VIEWS_WITH_TEXT)
        assertTrue(texts.single() is TextView)

        // Back is tried twice, once through the dialog call and once as a key event, and then a
        // tap lands at -50,-50, outside the window; the dialog must stay showing through all of
        // them.
        dialog.onBackPressed()
        dialog.window!!.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        dialog.window!!.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, -50f, -50f, 0))
        dialog.window!!.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, -50f, -50f, 0))
        idle()
        assertTrue(dialog.isShowing)
    }
}
