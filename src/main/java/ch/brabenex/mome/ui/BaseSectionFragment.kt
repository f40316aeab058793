package ch.brabenex.mome.ui

import androidx.fragment.app.Fragment

import ch.brabenex.mome.models.viewmodels.MainViewModel

/**
 * Base of the sections that MainActivity's pager shows (login, projects, settings).
 */
abstract class BaseSectionFragment : Fragment() {

    /**
     * The string resource of the section's title, shown by MainFragmentAdapter.getPageTitle.
     */
    abstract fun getTitleResourceID(): Int

    /**
     * The view model of the hosting MainActivity, shared by all sections.
     */
    val mainViewModel: MainViewModel
        get() = (requireActivity() as MainActivity).mainViewModel
}
