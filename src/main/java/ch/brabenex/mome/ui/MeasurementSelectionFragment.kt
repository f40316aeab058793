/*
 * Shows the measurements of the selected room in the selected project as a list, with the room
 * name in a header that the user can rename. When the fragment appears, it observes the view
 * model's project list to fill the labels and the list adapter. If no valid measurement is
 * selected, it falls back to the first one. A second observer on the selected measurement key
 * highlights that item and toggles the delete button. Navigation goes through the parent
 * ProjectsFragment via slideTo, and the inherited mode field links the name click, onSavePressed
 * and onModeChanged.
 */
package ch.brabenex.mome.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ch.brabenex.mome.R
import ch.brabenex.mome.reObserve
import ch.brabenex.mome.models.objects.BaseObject
import ch.brabenex.mome.models.viewmodels.ProjectsViewModel

class MeasurementSelectionFragment : BaseProjectsChildFragment() {

    /**
     * Built on the first project list update with this fragment as owner; later updates hand it
     * the new map through updateDataset instead of replacing it.
     */
    private var listAdapter: MyListAdapter? = null

    private var listLayoutManager: RecyclerView.LayoutManager? = null

    /**
     * Only inflates the layout and attaches the layout manager; the adapter is attached later,
     * once data arrive in the onAppear observer.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val root = inflater.inflate(R.layout.projects_measurements_child, container, false)

        listLayoutManager = LinearLayoutManager(activity)
        root.findViewById<RecyclerView>(R.id.list)?.layoutManager = listLayoutManager

        return root

    }

    override fun onAppear() {
        super.onAppear()

        // The observer runs with the current project list each time one is delivered, rebuilding
        // the header and the list from the selected keys.
        projectsViewModel?.projectsList?.reObserve(viewLifecycleOwner, Observer { projectsList ->

            val selectedProjectId = projectsViewModel?.selectedProjectKey?.value
            // Without a selected project nothing here can be shown, so control slides back to the
            // project list and the rest of the update is skipped.
            if (selectedProjectId == null) {
                (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_PROJECTS)
                return@Observer
            }
            val selectedRoomId = projectsViewModel?.selectedRoomKey?.value

            requireView().findViewById<AppCompatTextView>(R.id.projectName)?.text = projectsList.get(selectedProjectId)?.name


            requireView().findViewById<AppCompatTextView>(R.id.roomName)?.text = projectsList.get(selectedProjectId)?.rooms?.get(selectedRoomId)?.name

            // The room label and the edit button share this listener; both switch the header into
            // inline room-name editing and set mode to MODE_EDIT, which onSavePressed checks.
            val onClickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    mode = MODE_EDIT

                    requireView().findViewById<AppCompatTextView>(R.id.roomName)?.visibility = View.INVISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.editFieldButton)?.visibility = View.INVISIBLE


                    // The field starts with the current room name, so the user edits the existing
                    // text rather than typing it from scratch.
                    requireView().findViewById<AppCompatEditText>(R.id.editNameField)?.setText(requireView().findViewById<AppCompatTextView>(R.id.roomName)?.text)
                    requireView().findViewById<AppCompatEditText>(R.id.editNameField)?.visibility = View.VISIBLE
                    requireView().findViewById<AppCompatEditText>(R.id.editNameField)?.requestFocus()
                    // The soft keyboard is requested only after the field is visible and focused,
                    // so the input goes to the name field.
                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm!!.showSoftInput(requireView().findViewById<AppCompatEditText>(R.id.editNameField), InputMethodManager.SHOW_IMPLICIT)

                    // While editing, only save and cancel are offered; delete, add and back are
                    // hidden until onModeChanged restores the header.
                    requireView().findViewById<AppCompatImageView>(R.id.buttonDelete)?.visibility = View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.buttonAdd)?.visibility = View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.buttonBack)?.visibility = View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.buttonSave)?.visibility = View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.buttonCancel)?.visibility = View.VISIBLE

                }
            }
            requireView().findViewById<AppCompatTextView>(R.id.roomName)?.setOnClickListener(onClickListener)
            requireView().findViewById<AppCompatImageView>(R.id.editFieldButton)?.setOnClickListener(onClickListener)

            // If the selected room is not found, the update stops here, after the labels and click
            // listeners are set but before the adapter or the list changes.
            val room = projectsList.get(selectedProjectId)?.getRoom(selectedRoomId!!) ?: return@Observer

            // The cast requires the room's measurements to be a HashMap; any other map type throws
            // here.
            val measurements = room.measurements as HashMap<String, BaseObject>

            if (listAdapter == null) {
                listAdapter = MyListAdapter(this@MeasurementSelectionFragment, measurements)
            } else {
                try {
                    listAdapter?.updateDataset(projectsList.get(selectedProjectId)?.rooms?.get(selectedRoomId)?.measurements as? HashMap<String, BaseObject>)
                } catch (error: NullPointerException) {
                }
            }

            // Fall back to the first measurement when no valid one is selected
            if (projectsViewModel?.selectedMeasurementKey?.value == null ||
                    projectsViewModel?.selectedMeasurementKey?.value == ProjectsViewModel.DEFAULT_VALUE ||
                    projectsList.get(selectedProjectId)?.rooms?.get(selectedRoomId) == null ||
                    projectsList.get(selectedProjectId)?.rooms?.get(selectedRoomId)?.getMeasurement(projectsViewModel?.selectedMeasurementKey?.value ?:"") == null
                    ) {
                // For example, when the key is DEFAULT_VALUE and the room index has entries, the
                // id of entry 0 becomes the selection. An empty index throws, the exception is
                // caught, and the selection stays unchanged.
                try {
                    onNewItemSelected(projectsList.get(selectedProjectId)?.rooms?.get(selectedRoomId)?.index?.get(0)?.id)
                }
                catch (error: IndexOutOfBoundsException) {}
            }

            // Attaching the adapter on every update and then refreshing it fully keeps the list in
            // step with whichever map the adapter now holds.
            requireView().findViewById<RecyclerView>(R.id.list)?.adapter = listAdapter
            listAdapter?.notifyDataSetChanged()

        })

        // Only a real key (not null, empty or DEFAULT_VALUE) highlights an item and enables
        // delete, because doDelete needs a selected item.
        projectsViewModel?.selectedMeasurementKey?.reObserve(viewLifecycleOwner, Observer { text ->
            if (text != null && text != "" &&  text != ProjectsViewModel.DEFAULT_VALUE) {
                this.listAdapter?.onActiveItemChanged(text)
                requireView().findViewById<AppCompatImageView>(R.id.buttonDelete)?.visibility = View.VISIBLE
            }
            else {
                requireView().findViewById<AppCompatImageView>(R.id.buttonDelete)?.visibility = View.GONE
            }
        })

        // Back returns to the room list of the same project.
        requireView().findViewById<AppCompatImageView>(R.id.buttonBack)?.setOnClickListener {
            (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_ROOMS)
        }

    }

    /**
     * Only the project list observers are removed; the selected-measurement observer stays
     * registered on the view lifecycle.
     */
    override fun onVanish() {
        super.onVanish()

        projectsViewModel?.projectsList?.removeObservers(viewLifecycleOwner)

    }


    /**
     * The editor mode is set before sliding, so the measurement editor opens on the selected
     * measurement instead of a new one.
     */
    override fun onUserDisclosureRequestForSelectedItem() {
        super.onUserDisclosureRequestForSelectedItem()

        (parentFragment as? ProjectsFragment)?.setEditMeasurementMode(EditMeasurementFragment.MODE_EDIT_EXISTING)
        (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_EDIT_MEASUREMENT)

    }

    /**
     * Acts only in MODE_EDIT and requires project and room keys to be set. A null result leaves
     * the screen as it is. A failed result shows its message on the field, and success clears
     * focus and returns to the rooms.
     */
    override fun onSavePressed() {
        super.onSavePressed()

        if (mode == MODE_EDIT) {

            val selectedProjectId = projectsViewModel?.selectedProjectKey?.value!!
            val selectedRoomId = projectsViewModel?.selectedRoomKey?.value!!


            projectsViewModel?.let{ projectsViewModel ->
                val project = projectsViewModel.projectsList?.value?.get(selectedProjectId)!!
                val resultInfo = projectsViewModel.editRoomName(project, selectedRoomId, requireView().findViewById<AppCompatEditText>(R.id.editNameField)?.text?.toString()) ?: return

                if(!resultInfo.result) {
                    requireView().findViewById<AppCompatEditText>(R.id.editNameField)?.error = resultInfo.msg
                }
                else {
                    requireView().findViewById<AppCompatEditText>(R.id.editNameField)?.clearFocus()
                    (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_ROOMS)
                }

            }

        }
    }

    /**
     * Both branches put the header back into display mode. MODE_ADD also sets the add-room hint on
     * the separate editField view.
     */
    override fun onModeChanged() {
        super.onModeChanged()

        when (mode) {
            MODE_ITEM_SELECTED -> {
                requireView().findViewById<AppCompatEditText>(R.id.editNameField)?.visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.roomName)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.editFieldButton)?.visibility = View.VISIBLE
            }

            MODE_ADD -> {
                requireView().findViewById<AppCompatEditText>(R.id.editField)?.hint = getString(R.string.add_room_name_hint)
                requireView().findViewById<AppCompatEditText>(R.id.editNameField)?.visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.roomName)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.editFieldButton)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Runs the base selection handling, then passes the id (possibly null) to the view model as
     * the selected measurement.
     */
    override fun onNewItemSelected(id: String?) {
        super.onNewItemSelected(id)
        projectsViewModel?.updateSelectedMeasurement(id)
    }

    /**
     * Opens the measurement editor in MODE_ADD_NEW for a new measurement in the current room.
     */
    override fun onAddPressed() {
        super.onAddPressed()

        (parentFragment as? ProjectsFragment)?.setEditMeasurementMode(EditMeasurementFragment.MODE_ADD_NEW)
        (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_EDIT_MEASUREMENT)

    }

    /**
     * Deletes the adapter's currently selected measurement from the selected room. The project
     * key, room key, selected item and project entry must all be non-null, or the `!!` operators
     * throw.
     */
    override fun doDelete() {
        super.doDelete()

        val selectedProjectId = projectsViewModel?.selectedProjectKey?.value
        val selectedRoomId = projectsViewModel?.selectedRoomKey?.value
        val selectedMeasId = listAdapter?.selectedItem

        projectsViewModel?.let{ projectsViewModel ->
            val project = projectsViewModel.projectsList?.value?.get(selectedProjectId!!)!!
            projectsViewModel.deleteMeasurement(project, selectedRoomId!!, selectedMeasId!!)
        }

    }

    companion object {

        /**
         * Takes no arguments; all state comes from the shared projects view model once the
         * fragment appears.
         */
        fun newInstance(): MeasurementSelectionFragment {
            return MeasurementSelectionFragment()
        }
    }

}
