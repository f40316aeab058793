/*
 * Wraps the app's private shared preferences to read and write the app mode, and forwards every
 * preference change to the owning activity. The listener is registered at construction and stays
 * until tearDown is called.
 */
package ch.brabenex.mome

import android.content.Context
import android.content.SharedPreferences
import ch.brabenex.mome.ui.BaseActivity
import java.lang.ref.WeakReference

class PersistentDataManager(private val weakContext: WeakReference<Context>) : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The context must still be alive here, or the !! throws.
     */
    private val prefs: SharedPreferences = weakContext.get()!!.getSharedPreferences(MyGlobals.SHARED_PREFS_ID, Context.MODE_PRIVATE)

    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    fun getAppMode(): Int {
        // Returns 0 when nothing is stored, which matches neither APP_MODE_STANDALONE nor
        // APP_MODE_SERVER.
        return prefs.getInt(MyGlobals.KEY_APP_MODE, 0)
    }

    fun setAppMode(mode: Int) {
        prefs.edit().putInt(MyGlobals.KEY_APP_MODE, mode).apply()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        (weakContext.get() as BaseActivity).onPeristentDataChanged(key)
    }

    fun tearDown() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }
}
