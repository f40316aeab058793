/*
 * Hosts a pager of section fragments that only code can move, and keeps it in step with the view
 * model's current section. The view model's currentSection drives the pager, and each page change
 * is reported back to it. Opening a projects or settings page while logged out is redirected to
 * the login section. onStart wires up the adapter, listener and observer, and onStop removes all
 * three, so each start begins from a clean pager.
 */
package ch.brabenex.mome.ui

import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import ch.brabenex.mome.MyGlobals
import ch.brabenex.mome.R
import ch.brabenex.mome.reObserve
import ch.brabenex.mome.models.viewmodels.MainViewModel

class MainActivity : BaseActivity() {
    lateinit var mainViewModel: MainViewModel
    private val sectionsPager: MomeViewPager
        get() = findViewById(R.id.sectionsPager)
    /**
     * The order of this list fixes each section's page index: the pager's switchToSection shows
     * section ID n at page n-1.
     */
    private var sectionFragments = arrayListOf<BaseSectionFragment>(
        LoginFragment.newInstance(),
        ProjectsFragment.newInstance(),
        SettingsFragment.newInstance()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    override fun onStart() {
        super.onStart()

        // The app mode is re-read from persistent data on every start, so a change made while
        // stopped is still reported.
        mainViewModel.setReportedMode(persistentData?.getAppMode())

        sectionsPager.adapter = MainFragmentAdapter(supportFragmentManager)

        sectionsPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                onSectionChanged()
            }

        })

        // Starts on the projects section. The observer below then moves the pager whenever
        // currentSection changes.
        sectionsPager.switchToSection(MyGlobals.SECTION_PROJECTS)

        mainViewModel.currentSection.reObserve(this, Observer {
            sectionsPager.switchToSection(it)
        })
    }

    override fun onStop() {
        super.onStop()
        // Detaching the adapter and listeners here keeps the next onStart from stacking a second
        // listener on the same pager.
        sectionsPager?.adapter = null
        sectionsPager?.clearOnPageChangeListeners()
        mainViewModel.currentSection.removeObservers(this)
    }

    override fun onPeristentDataChanged(key: String?) {
        super.onPeristentDataChanged(key)
        if (key == MyGlobals.KEY_APP_MODE)
            mainViewModel.setReportedMode(persistentData?.getAppMode())
    }

    fun onSectionChanged() {
        // The page the user has reached is recorded first, so a redirect below can replace it.
        mainViewModel.setCurrentSection(sectionsPager.getCurrentSection())

        when (sectionsPager.getCurrentSection()) {
            MyGlobals.SECTION_PROJECTS,
            MyGlobals.SECTION_SETTINGS -> {
                if (!mainViewModel.isLoggedIn()) {
                    // Setting the login section goes through the currentSection observer, which
                    // switches the pager.
                    mainViewModel.setCurrentSection(MyGlobals.SECTION_LOGIN)
                    Toast.makeText(this, getString(R.string.login_required), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Called from the standalone button in ModeSelectionFragment.
     */
    fun onStandaloneModeSelected() {
        persistentData?.setAppMode(MyGlobals.APP_MODE_STANDALONE)
        sectionsPager.switchToSection(MyGlobals.SECTION_PROJECTS)
    }

    inner class MainFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Returns the fragment instances held in the activity's list rather than new ones, and
         * only the current page is resumed.
         */
        override fun getItem(position: Int): Fragment {
            return sectionFragments[position]
        }

        override fun getCount(): Int {
            return sectionFragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return getString(sectionFragments[position].getTitleResourceID())
        }
    }
}
