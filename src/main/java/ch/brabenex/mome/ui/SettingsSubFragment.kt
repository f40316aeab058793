/*
 * Supplies the preference list that SettingsFragment puts in its container, built from the
 * preferences XML resource starting at the given root key.
 */
package ch.brabenex.mome.ui

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import ch.brabenex.mome.R

class SettingsSubFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    companion object {
        fun newInstance(): SettingsSubFragment {
            return SettingsSubFragment()
        }
    }
}
