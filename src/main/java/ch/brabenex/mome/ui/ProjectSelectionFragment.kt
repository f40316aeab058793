/*
 * Lists the projects held by the shared projects view model and lets the user select, add, delete
 * or export one. onCreateView only gives the list a linear layout manager. onAppear wires the
 * export button and registers two observers: one rebuilds the list and picks a default selection,
 * the other reacts to the selected key. onVanish removes both observers, so each onAppear is
 * balanced by an onVanish. Selection changes go through onNewItemSelected into selectedProjectKey,
 * and its observer updates the UI.
 */
package ch.brabenex.mome.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.brabenex.mome.App
import ch.brabenex.mome.R
import ch.brabenex.mome.models.objects.BaseObject
import ch.brabenex.mome.models.viewmodels.ProjectsViewModel
import ch.brabenex.mome.reObserve
import java.io.File

class ProjectSelectionFragment : BaseProjectsChildFragment() {
    /**
     * Created on the first list emission, then reused; later emissions hand it new data through
     * updateDataset.
     */
    private var listAdapter: MyListAdapter? = null
    private var listLayoutManager: RecyclerView.LayoutManager? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.projects_projects_child, container, false)

        listLayoutManager = LinearLayoutManager(activity)
        // use a linear layout manager
        val list = view.findViewById<RecyclerView>(R.id.list)
        list?.layoutManager = listLayoutManager

        return view
    }

    companion object {
        fun newInstance() = ProjectSelectionFragment()
    }

    override fun onAppear() {
        super.onAppear()
        hideBackButton()
        // Export needs a real selection and a project for it in the list. It also needs an XML
        // file at filesDir/standalone/xml/<id>.xml, so id "p1" gives standalone/xml/p1.xml. Each
        // failed check logs and returns without sharing.
        requireView().findViewById<AppCompatButton>(R.id.buttonExport).setOnClickListener {
            val selectionId: String? = projectsViewModel?.selectedProjectKey?.value
            if (selectionId == null || selectionId == ProjectsViewModel.DEFAULT_VALUE) {
                Log.d("exportproject", "selection id is null or default!")
                return@setOnClickListener
            }
            val model = projectsViewModel?.projectsList?.value?.get(selectionId)
            if (model == null) {
                Log.d("exportproject", "project was null!")
                return@setOnClickListener
            }
            val file = File(context?.filesDir, "standalone/xml/" + model.id + ".xml")
            if (file.exists()) {
                var contentUri: Uri? = null;
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths. The catch leaves contentUri null, and the null check below
                // then stops the export.
                try {
                    contentUri = FileProvider.getUriForFile(
                        App.getContext()!!, "ch.brabenex.mome.fileprovider", file
                    )
                }catch (iaex: IllegalArgumentException) {
                    Log.d("exportproject", "file cannot be shared");
                }
                if (contentUri == null) {
                    Log.d("exportproject", "file uri was null!")
                    return@setOnClickListener
                }
                Log.d("exportproject", "All ok, not yet implemented")
                val intent = Intent(Intent.ACTION_SEND)
                // Lets the app the user picks read the content URI without having its own file
                // access.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val mime = context?.contentResolver?.getType(contentUri)

                // Share file with user selected app
                intent.setDataAndType(contentUri, mime)
                intent.putExtra(Intent.EXTRA_STREAM, contentUri)
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_title, model.name))
                // The chooser title and the mail subject use the same formatted string with the
                // project name.
                startActivity(Intent.createChooser(intent, getString(R.string.export_title, model.name)))
            } else {
                Log.d("exportproject", "file not found!")
            }
        }
        // Runs on each projects list emission: it feeds the adapter, fills in a default selection
        // if needed, and attaches and refreshes the RecyclerView.
        projectsViewModel?.projectsList?.reObserve(viewLifecycleOwner) { projectList ->
            val data = projectList.projects
            if (listAdapter == null) {
                listAdapter = MyListAdapter(this, data as HashMap<String, BaseObject>)
            } else {
                listAdapter?.updateDataset(data as HashMap<String, BaseObject>)
            }
            // With no real selection, the first entry of the index is selected. An empty index
            // throws IndexOutOfBoundsException, which is swallowed, so the selection stays unset.
            if (projectsViewModel?.selectedProjectKey?.value == null ||
                projectsViewModel?.selectedProjectKey?.value == ProjectsViewModel.DEFAULT_VALUE) {
                try {
                    onNewItemSelected(projectList?.index?.get(0)?.id)
                } catch (e: IndexOutOfBoundsException) {
                }
            }

            // The adapter is assigned again on every emission, which also covers the first one,
            // where it was just created.
            requireView().findViewById<RecyclerView>(R.id.list)?.adapter = listAdapter
            listAdapter?.notifyDataSetChanged()
        }
        // A non-empty key other than DEFAULT_VALUE marks that row active and shows the delete and
        // export buttons. Null, empty or default hides both buttons.
        projectsViewModel?.selectedProjectKey?.reObserve(viewLifecycleOwner) { data ->
            if (data != null && data != "" && data != ProjectsViewModel.DEFAULT_VALUE) {
                listAdapter?.onActiveItemChanged(data)
                requireView().findViewById<AppCompatImageView>(R.id.buttonDelete)?.visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.buttonExport)?.visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.buttonDelete)?.visibility =
                    View.GONE
                requireView().findViewById<AppCompatButton>(R.id.buttonExport)?.visibility =
                    View.GONE
            }
        }
    }

    override fun onVanish() {
        super.onVanish()
        // Both observers are bound to viewLifecycleOwner and are dropped here. Without this, a
        // later onAppear would add a second set of observers.
        projectsViewModel?.projectsList?.removeObservers(viewLifecycleOwner)
        projectsViewModel?.selectedProjectKey?.removeObservers(viewLifecycleOwner)
    }

    override fun onNewItemSelected(id: String?) {
        super.onNewItemSelected(id)
        // Setting the key triggers the selectedProjectKey observer, which updates the active row
        // and the button visibility.
        projectsViewModel?.selectedProjectKey?.value = id
    }

    override fun onUserDisclosureRequestForSelectedItem() {
        // Moves the parent ProjectsFragment to its rooms page when the parent is of that type.
        super.onUserDisclosureRequestForSelectedItem()
        (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_ROOMS)
    }

    override fun onSavePressed() {
        super.onSavePressed()
        // Adds a project named by the edit field's text. A failed result shows its message as the
        // field error. Success clears focus and switches to MODE_ITEM_SELECTED. A null result
        // changes nothing.
        projectsViewModel?.let { viewModel ->
            val resultInfo =
                viewModel.addNewProject(requireView().findViewById<AppCompatEditText>(R.id.editField)?.text?.toString())
            resultInfo?.let {
                if (!it.result) {
                    requireView().findViewById<AppCompatEditText>(R.id.editField)?.error = it.msg
                } else {
                    requireView().findViewById<AppCompatEditText>(R.id.editField)?.clearFocus()
                    mode = MODE_ITEM_SELECTED
                }
            }
        }
    }

    override fun onModeChanged() {
        super.onModeChanged()
        // Only the two add modes set the edit field hint; every other mode leaves the field as it
        // is.
        when (mode) {
            MODE_ADD_FIRST,
            MODE_ADD -> {
                requireView().findViewById<AppCompatEditText>(R.id.editField)?.hint =
                    getString(R.string.add_project_name_hint)
            }
            else -> {
            }
        }
    }

    override fun doDelete() {
        super.doDelete()
        // Looks up the currently selected project in the list and passes it to the view model's
        // deleteProject.
        val selectionId = projectsViewModel?.selectedProjectKey?.value
        projectsViewModel?.let {
            val model = projectsViewModel?.projectsList?.value?.get(selectionId!!)!!
            it.deleteProject(model)
        }
    }

}
