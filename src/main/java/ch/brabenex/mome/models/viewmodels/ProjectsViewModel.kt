package ch.brabenex.mome.models.viewmodels

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import ch.brabenex.mome.ResultInfo
import ch.brabenex.mome.isValidMeasurementLength
import ch.brabenex.mome.isValidMeasurementNote
import ch.brabenex.mome.isValidMeasurementName
import ch.brabenex.mome.isValidMeasurementWidth
import ch.brabenex.mome.isValidProjectName
import ch.brabenex.mome.isValidRoomName
import ch.brabenex.mome.stripNonAlphaNumeric
import ch.brabenex.mome.models.objects.Measurement
import ch.brabenex.mome.models.objects.Project
import ch.brabenex.mome.models.objects.ProjectList
import ch.brabenex.mome.models.repository.ProjectsRepoManager

/**
 * The view model for the projects section
 */
class ProjectsViewModel(incomingApplicationContext: Application): AndroidViewModel(incomingApplicationContext) {
    companion object {
        /**
         * Used as reference for the selected subfolder within a project for the function which updates the selected subfolder.
         */
        val KEY_ROOM: Int = 0
        val KEY_MEASUREMENT: Int = 1

        val DEFAULT_VALUE: String = "default"
    }

    private lateinit var repoManager: ProjectsRepoManager
    private val applicationContext: Application = incomingApplicationContext

    private var repoState: LiveData<Int>? = null
    var projectsList: LiveData<ProjectList>? = null
        private set

    /**
     * The indexed list which has the same data as the full list but can be indexed by the position in the recyclerview.
     */
    var indexedProjectsList: LiveData<ArrayList<Project>>? = null

    /**
     * Contains the project whose content the user sees in the detail view.
     */
    var selectedProjectKey: MutableLiveData<String> = MutableLiveData()

    /**
     * Contains the room the user sees the measurements for in the detail view
     */
    var selectedRoomKey: MutableLiveData<String> = MutableLiveData()

    /**
     * Contains the measurement the user sees the detail data for the detail view
     */
    var selectedMeasurementKey: MutableLiveData<String> = MutableLiveData()

    var tmpStorage: Bundle = Bundle()

    /**
     * Initializes the selected project, room and measurement keys to the default value
     */
    init {
        // DEFAULT_VALUE, not null, marks "nothing selected". Lookups by these keys must expect it.
        selectedProjectKey.value = DEFAULT_VALUE
        selectedRoomKey.value = DEFAULT_VALUE
        selectedMeasurementKey.value = DEFAULT_VALUE
    }

    /**
     * Returns the repo state
     */
    public fun getRepoState(): LiveData<Int>? {
        return repoState
    }

    /**
     * Initializes the repository manager and gets references to the repository's live data
     */
    public fun init(mode: Int) {
        // Must be called before any method that uses repoManager, or the lateinit access throws.
        // Until then, getRepoState, projectsList and indexedProjectsList return null.
        repoManager = ProjectsRepoManager(applicationContext, mode)
        repoManager.init()
        // These mapped LiveData only update while observed. Calling init again replaces them, so
        // observers of the old instances stop receiving updates.
        repoState = Transformations.map(repoManager.state) { repoManager.state.value }

        projectsList = Transformations.map(repoManager.projectsList) { repoManager.projectsList.value }
        indexedProjectsList = Transformations.map(repoManager.indexedProjectList) { repoManager.indexedProjectList.value }
    }

    /**
     * Updates the current selected subfolder
     * Important: This function only updates the VALUE of the respective object.
     * @param type The type of subfolder to update
     * @param value The new value
     */
    private fun updateSelectedSubSection(type: Int, value: String?) {
        // Any type other than KEY_ROOM or KEY_MEASUREMENT is ignored.
        if (type == KEY_ROOM) {
            selectedRoomKey.value = value
        } else if (type == KEY_MEASUREMENT) {
            selectedMeasurementKey.value = value
        }
    }

    fun updateSelectedRoom(id: String?) {
        // A null id leaves the current selection unchanged instead of clearing it.
        if (id == null)
            return

        updateSelectedSubSection(KEY_ROOM, id)
    }

    fun updateSelectedMeasurement(id: String?) {
        if (id == null)
            return

        updateSelectedSubSection(KEY_MEASUREMENT, id)
    }

    fun addNewProject(name: String?): ResultInfo {
        var result = isValidProjectName(name)

        // If invalid, return the ResultInfo
        if (!result.result)
            return result

        // The non-null assertion relies on isValidProjectName having rejected a null name. The
        // stored name is the stripped form, so it can differ from what was validated.
        val cleanName = stripNonAlphaNumeric(name!!)

        repoManager.addNewProject(cleanName)

        return ResultInfo(true, null)
    }

    fun addNewRoom(name: String?): ResultInfo {
        var result = isValidRoomName(name)

        // If invalid, return the ResultInfo
        if (!result.result)
            return result

        // If no project is selected, this function should not continue.
        if (selectedProjectKey.value == null)
            return ResultInfo(false, null)

        // Now get the selected project.
        var selectedProject = projectsList?.getValue()?.projects?.get(selectedProjectKey.value!!)

        // Double check whether there's a project selected.
        if (selectedProject == null)
            return ResultInfo(false, null)

        var cleanName = stripNonAlphaNumeric(name!!)

        repoManager.addNewRoom(selectedProject, cleanName)

        return ResultInfo(true, null)
    }

    /**
     * Checks the measurement and submits it to the repository manager. If editing, the
     * editMeasId parameter holds the selected measurement's ID.
     * @param project The measurement's parent project
     * @param roomId The measurement's parent room
     * @param meas The measurement data
     * @param editMeasId The ID of the measurement being edited, or null for a new one
     * @return The failed check's ResultInfo, otherwise a successful ResultInfo
     */
    public fun submitMeasurement(project: Project, roomId: String, meas: Measurement, editMeasId: String?): ResultInfo {
        // The checks run in a fixed order, and the first failure is returned. Later fields are not
        // checked once one fails.
        var result = isValidMeasurementName(meas.name)
        if (!result.result)
            return result
        result = isValidMeasurementLength(meas.length)
        if (!result.result)
            return result
        result = isValidMeasurementWidth(meas.breadth)
        if (!result.result)
            return result
        result = isValidMeasurementNote(meas.notes)
        if (!result.result)
            return result

        // Stripping happens only after every check has passed, so a rejected measurement is never
        // modified.
        meas.name = stripNonAlphaNumeric(meas.name!!)
        meas.notes = stripNonAlphaNumeric(meas.notes!!)

        // A null editMeasId means a new measurement. Otherwise the measurement with that ID is
        // replaced.
        if (editMeasId == null) {
            repoManager.addNewMeasurement(project, roomId, meas)
        } else {
            repoManager.editMeasurement(project, roomId, editMeasId, meas)
        }

        return ResultInfo(true, null)
    }

    fun deleteProject(project: Project) {
        // The selection is reset before the repository call, so the selection never keeps the key
        // of the removed project.
        selectedProjectKey.value = DEFAULT_VALUE
        repoManager.deleteProject(project)
    }

    fun deleteRoom(project: Project, roomId: String) {
        selectedRoomKey.value = DEFAULT_VALUE
        repoManager.deleteRoom(project, roomId)
    }

    fun deleteMeasurement(project: Project, roomId: String, measId: String) {
        selectedMeasurementKey.value = DEFAULT_VALUE
        repoManager.deleteMeasurement(project, roomId, measId)
    }

    fun editProjectName(project: Project, newName: String?): ResultInfo {
        var result = isValidProjectName(newName)
        if (!result.result)
            return result

        // A rename also resets the project selection to DEFAULT_VALUE.
        selectedProjectKey.value = DEFAULT_VALUE
        repoManager.editProjectName(project, stripNonAlphaNumeric(newName!!))

        return ResultInfo(true, null)
    }

    fun editRoomName(project: Project, roomId: String, newName: String?): ResultInfo {
        var result = isValidRoomName(newName)
        if (!result.result)
            return result

        // A rename also resets the room selection to DEFAULT_VALUE.
        selectedRoomKey.value = DEFAULT_VALUE
        repoManager.editRoomName(project, roomId, stripNonAlphaNumeric(newName!!))

        return ResultInfo(true, null)
    }

}
