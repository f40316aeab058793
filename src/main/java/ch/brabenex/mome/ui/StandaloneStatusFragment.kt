/*
 * Inflates a fixed layout into the login section once standalone mode is chosen; it keeps no state
 * and takes no arguments, so newInstance only constructs it.
 */
package ch.brabenex.mome.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import ch.brabenex.mome.R

/**
 * Shown by LoginFragment once standalone mode is chosen.
 */
class StandaloneStatusFragment : Fragment() {
    companion object {
        fun newInstance(): StandaloneStatusFragment {
            return StandaloneStatusFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.standalone_status_fragment, container, false)
    }
}
