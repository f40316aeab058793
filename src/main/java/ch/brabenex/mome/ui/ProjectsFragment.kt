/*
 * Hosts a section that shows one of four child fragments at a time in a container, with a progress
 * bar that can take the container's place. On start it listens to the main view model's mode. Each
 * nonzero mode initialises projectsViewModel, jumps back to the project list, and listens to the
 * repository state so the progress bar is shown while fetching. The view model must exist before
 * onStart runs. Both observers are dropped again in onStop.
 */
package ch.brabenex.mome.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ch.brabenex.mome.R
import ch.brabenex.mome.models.repository.BaseRepoManager
import ch.brabenex.mome.models.viewmodels.ProjectsViewModel
import ch.brabenex.mome.reObserve
import ch.brabenex.mome.swapViewVisibility

class ProjectsFragment : BaseSectionFragment() {
    lateinit var projectsViewModel : ProjectsViewModel
    /**
     * Each child is created once per ProjectsFragment and reused by slideTo, so a child keeps its
     * fields between slides. List positions match the FRAGMENT_* indexes.
     */
    private var childFragments : ArrayList<BaseProjectsChildFragment> = arrayListOf(
            ProjectSelectionFragment.newInstance(),
            RoomSelectionFragment.newInstance(),
            MeasurementSelectionFragment.newInstance(),
            EditMeasurementFragment.newInstance()
    )

    companion object {
        // These are indexes into childFragments; slideTo(FRAGMENT_ROOMS) shows the entry at index
        // 1, RoomSelectionFragment.
        val FRAGMENT_PROJECTS = 0
        val FRAGMENT_ROOMS = 1
        val FRAGMENT_MEASUREMENTS = 2
        val FRAGMENT_EDIT_MEASUREMENT = 3

        fun newInstance() = ProjectsFragment()
    }

    override fun getTitleResourceID(): Int {
        return R.string.section_projects
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.projects_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This must happen before onStart, which reads the lateinit projectsViewModel.
        projectsViewModel = ViewModelProviders.of(this).get(ProjectsViewModel::class.java)
    }

    override fun onStart() {
        super.onStart()

        mainViewModel.reportedMode.reObserve(viewLifecycleOwner, Observer<Int> { mode ->
            Log.d("projectstab", "Current mode is: " + mode)
            // A mode of 0 does nothing: no init, no slide and no repository observer.
            if(mode!=0) {
                projectsViewModel.init(mode)
                slideTo(FRAGMENT_PROJECTS)

                // If getRepoState returns null, nothing is observed and the progress bar is never
                // toggled.
                projectsViewModel.getRepoState()?.reObserve(this.viewLifecycleOwner, Observer<Int> { state ->
                    Log.d("projectstab", "New repoManager state funneled down: " + state)
                    // While fetching, show the progress bar instead of the child fragments
                    if (state == BaseRepoManager.STATUS_FETCH_PROGRESS) {
                        swapViewVisibility(view!!.findViewById<ProgressBar>(R.id.progressBar), view!!.findViewById<FrameLayout>(R.id.fragment_container))
                    } else {
                        // Any other state brings the child fragments back.
                        swapViewVisibility(view!!.findViewById<FrameLayout>(R.id.fragment_container), view!!.findViewById<ProgressBar>(R.id.progressBar))
                        Log.d("projectstab","Show state activated")
                    }
                })
            }
        })
    }

    fun slideTo(childFragment:Int) {
        childFragmentManager.beginTransaction().
                replace(R.id.fragment_container,
                        childFragments[childFragment],
                        "ACTIVE_CHILD").commit()
        // Running the transaction now puts the new child in place before the lookup below, so
        // onAppear reaches that child and not the one it replaced.
        childFragmentManager.executePendingTransactions()
        (childFragmentManager.findFragmentByTag("ACTIVE_CHILD")as? BaseProjectsChildFragment)?.onAppear()
    }

    /**
     * This only sets a field on the stored instance. The cast holds because index 3 of
     * childFragments is the EditMeasurementFragment.
     */
    fun setEditMeasurementMode(mode:Int) {
        (childFragments.get(FRAGMENT_EDIT_MEASUREMENT) as EditMeasurementFragment).editingMode = mode
    }
    override fun onStop() {
        super.onStop()

        //Remove the Observers tied to the view lifecycle
        this.mainViewModel.reportedMode.removeObservers(viewLifecycleOwner)
        // This mirrors the observers added in onStart; with a null repository state, nothing is
        // removed here.
        projectsViewModel.getRepoState()?.removeObservers(viewLifecycleOwner)
    }
}
