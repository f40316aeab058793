/*
 * Shows the login section and swaps a status child fragment into loginStatusContainer according to
 * the app mode reported by mainViewModel. The fragment gets a LoginViewModel once the activity
 * exists, and it observes the reported mode only between onStart and onStop. Standalone mode shows
 * the standalone status page. Server mode leaves the container unchanged, and any other mode shows
 * mode selection.
 */
package ch.brabenex.mome.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import ch.brabenex.mome.MyGlobals
import ch.brabenex.mome.R
import ch.brabenex.mome.reObserve
import ch.brabenex.mome.models.viewmodels.LoginViewModel

class LoginFragment : BaseSectionFragment() {


    companion object {

        /**
         * These indices must match the order of childFragments.
         */
        val FRAGMENT_MODE_SELECTION     = 0
        val FRAGMENT_STANDALONE_STATUS  = 1

        fun newInstance() = LoginFragment()
    }


    private var loginViewModel : LoginViewModel? = null
    /**
     * Each child is created once per LoginFragment and reused on every replace.
     */
    private var childFragments = arrayListOf<Fragment>(
        ModeSelectionFragment.newInstance(),
        StandaloneStatusFragment.newInstance()
    )


    // Section overrides

    override fun getTitleResourceID(): Int { return R.string.section_login }


    // Fragment overrides

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment rather than the
        // activity.
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onStart() {
        super.onStart()

        // viewLifecycleOwner is available here because onStart follows onCreateView.
        mainViewModel.reportedMode.reObserve(viewLifecycleOwner, Observer<Int> {
            Log.d("login", "Current mode is: $it")
            when (it) {
                MyGlobals.APP_MODE_STANDALONE   -> childFragmentManager.beginTransaction().replace(
                    R.id.loginStatusContainer,
                    childFragments[FRAGMENT_STANDALONE_STATUS]
                ).commit()
                // Whatever child fragment is already in the container stays in place.
                MyGlobals.APP_MODE_SERVER       -> { /* server mode shows no status fragment */ }
                else                            -> childFragmentManager.beginTransaction().replace(
                    R.id.loginStatusContainer,
                    childFragments[FRAGMENT_MODE_SELECTION]
                ).commit()
            }
        })
    }

    /**
     * Removes every observer owned by the view lifecycle on reportedMode, matching the
     * registration made in onStart.
     */
    override fun onStop() {
        super.onStop()

        // stop observing current mode
        mainViewModel.reportedMode.removeObservers(viewLifecycleOwner)
    }

}
