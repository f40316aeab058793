/*
 * Checks the three pager sections (login, projects, settings) and how the saved app mode gates
 * them. Without a mode, both title taps and a direct switchToSection stay on login and toast that
 * login is required. Choosing standalone saves the mode in shared preferences and unlocks the
 * sections, also after a restart. Sections change only through titles, not swipes, and the
 * settings reset clears the saved mode and locks the sections again.
 */
package ch.brabenex.mome

import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.PreferenceFragmentCompat
import ch.brabenex.mome.ui.MomeViewPager
import ch.brabenex.mome.ui.SettingsSubFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The start, the mode, the sections and the settings. */
@RunWith(RobolectricTestRunner::class)
class SectionsTest {

    @Test
    fun startWithoutModeShowsModeSelectionAndKeepsProjectsAndSettingsClosed() {
        val app = launch().get()
        assertEquals(MyGlobals.SECTION_LOGIN, app.section)
        assertTrue(app.isShown(R.id.buttonStandalone))

        // A tap right of the current title would move to projects; without a mode the pager stays
        // on login.
        app.tapTitle(+1)
        assertEquals(MyGlobals.SECTION_LOGIN, app.section)
        assertEquals(app.getString(R.string.login_required), lastToast())

        // Reset so the next toast check cannot pass on the earlier toast.
        ShadowToast.reset()
        app.findViewById<MomeViewPager>(R.id.sectionsPager).switchToSection(MyGlobals.SECTION_SETTINGS)
        idle()
        assertEquals(MyGlobals.SECTION_LOGIN, app.section)
        assertEquals(app.getString(R.string.login_required), lastToast())
    }

    @Test
    fun standaloneModeIsSavedOpensProjectsAndSurvivesARestart() {
        val controller = launch()
        val app = controller.get()
        app.tap(R.id.buttonStandalone)

        // The mode is stored in shared preferences, which survive the restart below.
        assertEquals(MyGlobals.APP_MODE_STANDALONE, savedMode(app))
        assertEquals(MyGlobals.SECTION_PROJECTS, app.section)
        assertTrue(app.isShown(R.id.list))
        app.tapTitle(-1)
        assertEquals(MyGlobals.SECTION_LOGIN, app.section)
        // Login now shows the standalone status text.
        assertEquals(app.getString(R.string.standalone_status), app.window.decorView.findViewWithText(R.string.standalone_status))

        assertEquals(MyGlobals.SECTION_PROJECTS, restart(controller).get().section)
    }

    @Test
    fun titlesLeadToEachSectionAndSwipesDoNot() {
        val app = launch().get()
        app.tap(R.id.buttonStandalone)
        val pager = app.findViewById<MomeViewPager>(R.id.sectionsPager)
        // Titles come from the adapter, in section order.
        assertEquals(listOf("Login", "Projects", "Settings"), (0..2).map { pager.adapter!!.getPageTitle(it).toString() })

        app.tapTitle(+1)
        assertEquals(MyGlobals.SECTION_SETTINGS, app.section)
        app.tapTitle(-1)
        app.tapTitle(-1)
        assertEquals(MyGlobals.SECTION_LOGIN, app.section)

        // A drag from the right edge to the left edge would page forward on a plain ViewPager, yet
        // MomeViewPager stays on login.
        val time = SystemClock.uptimeMillis()
        val y = pager.height / 2f
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pager.width - 10f, y, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, pager.width / 2f, y, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 10f, y, 0))
        idle()
        assertEquals(MyGlobals.SECTION_LOGIN, app.section)
    }

    @Test
    fun settingsShowPreferencesAndVersionAndResetTheMode() {
        val app = launch().get()
        app.tap(R.id.buttonStandalone)
        app.tapTitle(+1)
        assertEquals(MyGlobals.SECTION_SETTINGS, app.section)

        // The preference screen sits in a child fragment of the settings section, so the search
        // goes through child fragment managers.
        val settings = app.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<SettingsSubFragment>().single()
        assertNotNull((settings as PreferenceFragmentCompat).preferenceScreen)
        assertTrue(app.shown<AppCompatTextView>(R.id.versionText).text.contains("0.3"))

        // Reset stores 0 as the mode, which counts as no mode: login is required again and the
        // standalone button returns.
        app.tap(R.id.buttonReset)
        assertEquals(app.getString(R.string.master_reset_completed), lastToast())
        assertEquals(0, savedMode(app))
        app.tapTitle(-1)
        assertEquals(MyGlobals.SECTION_LOGIN, app.section)
        assertEquals(app.getString(R.string.login_required), lastToast())
        assertTrue(app.isShown(R.id.buttonStandalone))
    }

    /**
     * Returns the first shown TextView whose text contains the resource's string.
     * FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, and hidden copies on other pages
     * are filtered out.
     */
    private fun android.view.View.findViewWithText(id: Int): String? {
        val found = ArrayList<android.view.View>()
        findViewsWithText(found, context.getString(id), android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.filter { it.isShown }.map { (it as android.widget.TextView).text.toString() }.firstOrNull()
    }
}
