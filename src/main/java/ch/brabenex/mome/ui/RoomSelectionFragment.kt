/*
 * Shows the rooms of the currently selected project in a list and lets the user rename that
 * project, add a room or delete the selected room. onAppear subscribes to the view model's
 * projectsList and selectedRoomKey: the first refreshes the project title, the adapter's data and
 * a fallback room selection, and the second highlights the chosen row and toggles the delete
 * button. onVanish removes both observers again. The inherited mode decides what onSavePressed
 * does and which views onModeChanged shows, so every view lookup assumes onCreateView has already
 * produced the view.
 */
package ch.brabenex.mome.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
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
import ch.brabenex.mome.models.objects.BaseObject
import ch.brabenex.mome.models.objects.ProjectList
import ch.brabenex.mome.models.viewmodels.ProjectsViewModel
import ch.brabenex.mome.reObserve

class RoomSelectionFragment : BaseProjectsChildFragment() {

    /**
     * Built on the first projectsList emission and then reused through updateDataset, so
     * selectedItem, which doDelete reads, stays on one adapter instance.
     */
    var listAdapter: MyListAdapter? = null

    private var listLayoutManager: RecyclerView.LayoutManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val root: View = inflater.inflate(R.layout.projects_rooms_child, container, false)

        // A new layout manager is made for each created view.
        listLayoutManager = LinearLayoutManager(activity)

        root.findViewById<RecyclerView?>(R.id.list)?.apply {
            layoutManager = listLayoutManager
        }

        return root
    }

    override fun onAppear() {
        super.onAppear()

        // If the view model or its list is missing, no list observer is registered, but the
        // room-key observer and the back button below are still set up.
        var projectsList = projectsViewModel?.projectsList
        if (projectsList != null) {
            projectsList.reObserve(viewLifecycleOwner, Observer<ProjectList> { projectsList ->
                val selectedProjectId = projectsViewModel?.selectedProjectKey?.value
                // Without a selected project there is nothing to show, so the user is sent back to
                // the project list and the rest of the refresh is skipped.
                if (selectedProjectId === null) {
                    (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_PROJECTS)
                } else {

                    requireView().findViewById<AppCompatTextView?>(R.id.projectName)?.apply {
                        text = projectsList.get(selectedProjectId)?.name
                    }

                    // editName
                    var onClickListener = object: View.OnClickListener {
                        // Turns the title into an editor: sets MODE_EDIT, hides the label and
                        // pencil, copies the current label text into editNameField, shows it, and
                        // swaps delete/add/back for save/cancel.
                        override fun onClick(view: View?) {
                            mode = MODE_EDIT

                            // switch to editText
                            requireView().findViewById<AppCompatTextView?>(R.id.projectName)?.visibility =
                                View.INVISIBLE
                            requireView().findViewById<AppCompatImageView?>(R.id.editFieldButton)?.visibility =
                                View.INVISIBLE

                            // The text is copied before the field is made visible, so it never
                            // shows up empty.
                            requireView().findViewById<AppCompatEditText?>(R.id.editNameField)?.apply {
                                setText(requireView().findViewById<AppCompatTextView?>(R.id.projectName)?.text)
                            }

                            requireView().findViewById<AppCompatEditText?>(R.id.editNameField)?.apply {
                                visibility = View.VISIBLE
                            }

                            // put focus and open keyboard
                            requireView().findViewById<AppCompatEditText?>(R.id.editNameField)?.requestFocus()
                            // showSoftInput acts on the focused view, so requestFocus has to run
                            // before it.
                            val imm =
                                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.showSoftInput(requireView().findViewById<AppCompatEditText?>(R.id.editNameField), InputMethodManager.SHOW_IMPLICIT)


                            requireView().findViewById<AppCompatImageView?>(R.id.buttonDelete)?.visibility =
                                View.GONE
                            requireView().findViewById<AppCompatImageView?>(R.id.buttonAdd)?.visibility =
                                View.GONE
                            requireView().findViewById<AppCompatImageView?>(R.id.buttonBack)?.visibility =
                                View.GONE

                            requireView().findViewById<AppCompatImageView?>(R.id.buttonSave)?.visibility =
                                View.VISIBLE
                            requireView().findViewById<AppCompatImageView?>(R.id.buttonCancel)?.visibility =
                                View.VISIBLE

                        }

                    }
                    // The label and the pencil icon share one listener, so tapping either starts
                    // the same rename.
                    requireView().findViewById<AppCompatTextView?>(R.id.projectName)?.apply {
                        setOnClickListener(
                            onClickListener
                        )
                    }
                    requireView().findViewById<AppCompatImageView?>(R.id.editFieldButton)?.apply {
                        setOnClickListener(
                            onClickListener
                        )
                    }

                    val project =
                        projectsList?.get(selectedProjectId)

                    val roomList =
                        projectsList?.get(selectedProjectId)?.rooms

                    if (listAdapter == null) {
                        // The first emission creates the adapter and passes it this fragment;
                        // later emissions only swap its dataset.
                        listAdapter = MyListAdapter(this, roomList as HashMap<String, BaseObject>?)
                    } else {
                        listAdapter?.updateDataset(roomList as HashMap<String, BaseObject>?)
                    }

                    // Falls back to the first room when no room key is set, when the key equals
                    // DEFAULT_VALUE, or when the key is not a room of this project. For example,
                    // if the stored key "x" is not in a project whose index holds rooms a and b,
                    // then "a" is selected.
                    if ((projectsViewModel?.selectedRoomKey?.value == null) || (projectsViewModel?.selectedRoomKey?.value == ProjectsViewModel.DEFAULT_VALUE) || (project?.getRoom(
                            projectsViewModel?.selectedRoomKey?.value ?: ""
                        ) == null)
                    ) {
                        try {
                            Log.d("defaultselection:", "onNewSelected...")
                            // With an empty index, get(0) throws IndexOutOfBoundsException, which
                            // is caught and logged, and the selection is left as it was. A null
                            // project passes null here.
                            this.onNewItemSelected(project?.index?.get(0)?.id)
                        } catch (e: IndexOutOfBoundsException) {
                            Log.d("defaultselection:", "out of bounds")
                        }

                    }

                    // The adapter is set again on each emission, and notifyDataSetChanged forces a
                    // full rebind after updateDataset.
                    requireView().findViewById<RecyclerView?>(R.id.list)?.adapter =
                        listAdapter
                    listAdapter?.notifyDataSetChanged()



                }

            })
        }

        // A real key (non-null, non-empty and not DEFAULT_VALUE) highlights its row and shows
        // delete. Any other value hides delete, so nothing can be deleted without a selection.
        projectsViewModel?.selectedRoomKey?.let {
            it.reObserve(viewLifecycleOwner, Observer<String?>{ value ->
                if(value != null && value != "" && value != ProjectsViewModel.DEFAULT_VALUE) {
                    listAdapter?.onActiveItemChanged(value)
                    requireView().findViewById<AppCompatImageView?>(R.id.buttonDelete)?.visibility = View.VISIBLE
                }else{
                    requireView().findViewById<AppCompatImageView?>(R.id.buttonDelete)?.visibility = View.GONE
                }
            })
        }

        requireView().findViewById<AppCompatImageView?>(R.id.buttonBack)?.apply {
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_PROJECTS)
                }
            })
        }
    }

    /**
     * Counterpart of onAppear: removes both observers so a hidden fragment stops refreshing views
     * it is not showing.
     */
    override fun onVanish() {
        super.onVanish()

        projectsViewModel?.projectsList?.removeObservers(viewLifecycleOwner)
        projectsViewModel?.selectedRoomKey?.removeObservers(viewLifecycleOwner)
    }

    /**
     * The selection goes to the view model. Row highlighting then comes from the selectedRoomKey
     * observer, not from this method.
     */
    override fun onNewItemSelected(id: String?) {
        super.onNewItemSelected(id)

        projectsViewModel?.updateSelectedRoom(id)

    }

    /**
     * Opening a selected room moves the parent pager on to the measurements page.
     */
    override fun onUserDisclosureRequestForSelectedItem() {
        super.onUserDisclosureRequestForSelectedItem()

        (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_MEASUREMENTS)
    }

    override fun onSavePressed() {
        super.onSavePressed()

        // Add modes read the room name from editField. On success the field loses focus and the
        // mode becomes MODE_ITEM_SELECTED; on failure the view model's message is shown as the
        // field error. A null resultInfo, meaning no view model, does nothing.
        if(mode == MODE_ADD || mode == MODE_ADD_FIRST) {
            val resultInfo = projectsViewModel?.addNewRoom(requireView().findViewById<AppCompatEditText?>(R.id.editField)?.text?.toString())
            if (resultInfo != null) {
                if (resultInfo.result == true) {
                    requireView().findViewById<AppCompatEditText?>(R.id.editField)?.clearFocus()
                    mode = MODE_ITEM_SELECTED
                } else {
                    requireView().findViewById<AppCompatEditText?>(R.id.editField)?.error = resultInfo.msg
                }
            }
        } else if(mode == MODE_EDIT) {
            // Rename path: the selected project key and its project must both exist, because of
            // the !! operators. A successful rename returns to the project list.
            val resultInfo = projectsViewModel?.editProjectName(projectsViewModel?.projectsList?.value?.get(projectsViewModel?.selectedProjectKey?.value!!)!!, requireView().findViewById<AppCompatEditText?>(
                R.id.editNameField)?.text?.toString())
            if (resultInfo != null) {
                if (resultInfo.result == true) {
                    requireView().findViewById<AppCompatEditText?>(R.id.editNameField)?.clearFocus()
                    (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_PROJECTS)
                } else {
                    requireView().findViewById<AppCompatEditText?>(R.id.editNameField)?.error = resultInfo.msg
                }
            }
        }
    }

    /**
     * MODE_ITEM_SELECTED and the add modes both restore the plain title display. The add modes
     * also set the room hint on editField. MODE_EDIT's layout is set by the title click listener
     * instead.
     */
    override fun onModeChanged() {
        super.onModeChanged()

        if(mode == MODE_ITEM_SELECTED) {
            requireView().findViewById<AppCompatEditText?>(R.id.editNameField)?.visibility = View.GONE
            requireView().findViewById<AppCompatTextView?>(R.id.projectName)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView?>(R.id.editFieldButton)?.visibility = View.VISIBLE
        } else if(mode == MODE_ADD || mode == MODE_ADD_FIRST) {
            requireView().findViewById<AppCompatEditText?>(R.id.editField)?.hint = getString(R.string.add_room_name_hint)

            requireView().findViewById<AppCompatEditText?>(R.id.editNameField)?.visibility = View.GONE
            requireView().findViewById<AppCompatTextView?>(R.id.projectName)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView?>(R.id.editFieldButton)?.visibility = View.VISIBLE
        }
    }

    override fun doDelete() {
        super.doDelete()

        val selectedProjectId = projectsViewModel?.selectedProjectKey?.value
        val selectedRoomId = listAdapter?.selectedItem
        // Deletes the adapter's selected room from the selected project. The !! operators require
        // a selected project, a loaded list and a selected room.
        projectsViewModel?.deleteRoom(projectsViewModel?.projectsList?.value?.get(selectedProjectId!!)!!, selectedRoomId!!)
    }

    companion object {
        /**
         * Takes no arguments; the fragment reads all its state from the shared view model.
         */
        fun newInstance(): RoomSelectionFragment {
            return RoomSelectionFragment()
        }
    }
}
