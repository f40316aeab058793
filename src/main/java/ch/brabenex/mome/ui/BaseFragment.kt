/*
 * Declares an empty abstract Fragment base with no members of its own.
 */
package ch.brabenex.mome.ui

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment()
