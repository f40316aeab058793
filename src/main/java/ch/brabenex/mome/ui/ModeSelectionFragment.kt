/*
 * Shows the mode selection layout. While the fragment is started, its standalone button calls the
 * host MainActivity's onStandaloneModeSelected. The click listener is attached in onStart and
 * replaced with an empty one in onStop, so a stopped fragment does not act on clicks.
 */
package ch.brabenex.mome.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import ch.brabenex.mome.R

class ModeSelectionFragment : Fragment() {
    companion object {
        fun newInstance(): ModeSelectionFragment {
            return ModeSelectionFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mode_select_fragment, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The cast assumes the host is MainActivity. Any other host makes the click throw.
        view!!.findViewById<AppCompatButton>(R.id.buttonStandalone).setOnClickListener {
            (activity as MainActivity).onStandaloneModeSelected()
        }
    }

    override fun onStop() {
        super.onStop()
        // An empty listener replaces the one that refers to the activity.
        view!!.findViewById<AppCompatButton>(R.id.buttonStandalone).setOnClickListener { }
    }
}
