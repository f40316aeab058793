/*
 * Shows a form that adds a measurement to the selected room, or edits the selected measurement, as
 * a page inside a ProjectsFragment parent. When the page appears it shows only the save and cancel
 * header buttons. It then observes the projects list and, on each emission, either clears the form
 * or fills it from the selected measurement. Save builds a Measurement from the four inputs and
 * submits it through projectsViewModel; failure shows a toast, and success clears the form and
 * slides back to the measurements page. editingMode must hold one of the two mode constants before
 * save is pressed, and onVanish stops the observation that onAppear began.
 */
package ch.brabenex.mome.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer

import ch.brabenex.mome.R
import ch.brabenex.mome.models.objects.Measurement
import ch.brabenex.mome.models.objects.ProjectList
import ch.brabenex.mome.reObserve

/**
 * Constants read from outside are fixed at 1 and 2.
 */
@Suppress("UNUSED_PARAMETER")
class EditMeasurementFragment : BaseProjectsChildFragment() {


    /**
     * Values meant for editingMode; the parent or caller sets them from outside.
     */
    companion object {
        val MODE_ADD_NEW            = 1
        val MODE_EDIT_EXISTING      = 2

        fun newInstance() = EditMeasurementFragment()
    }


    /**
     * A null value, or any value other than MODE_EDIT_EXISTING, makes the form clear on appear,
     * but onSavePressed throws IllegalStateException unless the value is exactly one of the two
     * constants.
     */
    var editingMode             : Int? = null



    // Fragment overrides

    override fun onCreateView(
        inflater    : LayoutInflater,
        container   : ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.projects_add_measurement, container, false)
    }

    override fun onAppear() {
        super.onAppear()

        // Nullable lookups skip any header button that this layout lacks instead of crashing.
        requireView().findViewById<AppCompatImageView?>(R.id.buttonDelete)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView?>(R.id.buttonAdd)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView?>(R.id.buttonBack)?.visibility = View.GONE

        requireView().findViewById<AppCompatImageView?>(R.id.buttonSave)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView?>(R.id.buttonCancel)?.visibility = View.VISIBLE

        // The callback receives the latest ProjectList as it and reads the selected keys fresh
        // each time, so a key change between emissions is picked up.
        projectsViewModel?.projectsList?.reObserve(viewLifecycleOwner, Observer<ProjectList> {

            // check if a project is selected
            val selectedProjectId = projectsViewModel?.selectedProjectKey?.value

            // go back to project list if no project is selected
            if (null == selectedProjectId) {
                (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_PROJECTS)
                // Leaves the callback right after navigating away, so no field is bound against a
                // missing project.
                return@Observer
            }

            // get selected room
            val selectedRoomId = projectsViewModel?.selectedRoomKey?.value

            // bind UI to selected project
            requireView().findViewById<AppCompatTextView?>(R.id.projectName)?.apply {
                // An unknown project key yields null here, which shows an empty label.
                this.text = it[selectedProjectId]?.name
            }

            // bind UI to selected room
            requireView().findViewById<AppCompatTextView?>(R.id.roomName)?.apply {
                this.text = it[selectedProjectId]?.rooms?.get(selectedRoomId)?.name
            }

            // either prepare form for new input or load existing line
            if (null == editingMode || MODE_EDIT_EXISTING != editingMode) {

                // prepare form
                requireView().findViewById<AppCompatEditText>(R.id.inputName).text?.clear()
                // This runs on every emission in add mode, not only on first appearance.
                requireView().findViewById<AppCompatEditText>(R.id.inputLength).text?.clear()
                requireView().findViewById<AppCompatEditText>(R.id.inputBreadth).text?.clear()
                requireView().findViewById<AppCompatEditText>(R.id.inputNotes).text?.clear()

            } else {

                // load selected measurement
                val selectedMeasurement = it[selectedProjectId]?.rooms?.get(selectedRoomId)?.measurements?.get(
                    projectsViewModel?.selectedMeasurementKey?.value)

                // display form
                requireView().findViewById<AppCompatEditText>(R.id.inputName).setText(selectedMeasurement?.name ?: "")
                // A missing measurement or a null length falls back to an empty field rather than
                // the text "null".
                requireView().findViewById<AppCompatEditText>(R.id.inputLength)
                    .setText(selectedMeasurement?.length?.toString() ?: "")
                requireView().findViewById<AppCompatEditText>(R.id.inputBreadth)
                    .setText(selectedMeasurement?.breadth?.toString() ?: "")
                requireView().findViewById<AppCompatEditText>(R.id.inputNotes).setText(selectedMeasurement?.notes ?: "")

            }
        })
    }

    /**
     * Pairs with the observer set in onAppear, so a hidden page stops rebinding its form.
     */
    override fun onVanish() {
        super.onVanish()

        // stop listening to the projects list
        projectsViewModel?.projectsList?.removeObservers(viewLifecycleOwner)
    }

    /**
     * Both selected keys are asserted with !!, so save assumes a project and a room are selected
     * and throws otherwise.
     */
    override fun onSavePressed() {
        super.onSavePressed()

        // get selected keys
        val selectedProjectId   = projectsViewModel?.selectedProjectKey?.value!!
        val selectedRoomId      = projectsViewModel?.selectedRoomKey?.value

        // verify mode
        val resultInfo  = when (editingMode) {
            // Lengths go through toFloatOrNull: "2.5" becomes 2.5, while "" or "abc" become null.
            // The final null marks a new entry, and a null view model makes save return silently.
            MODE_ADD_NEW      -> projectsViewModel?.submitMeasurement(
                projectsViewModel?.projectsList?.value!![selectedProjectId]!!,
                selectedRoomId!!,
                Measurement.newInstance(
                    requireView().findViewById<AppCompatEditText?>(R.id.inputName)?.text.toString(),
                    requireView().findViewById<AppCompatEditText?>(R.id.inputLength)?.text.toString().toFloatOrNull(),
                    requireView().findViewById<AppCompatEditText?>(R.id.inputBreadth)?.text.toString().toFloatOrNull(),
                    requireView().findViewById<AppCompatEditText?>(R.id.inputNotes)?.text.toString()
                ), null
            ) ?: return
            // Same submission as add mode, except that it passes the selected measurement key,
            // which must be non-null, to target the existing entry.
            MODE_EDIT_EXISTING  -> projectsViewModel?.submitMeasurement(
                projectsViewModel?.projectsList?.value!![selectedProjectId]!!,
                selectedRoomId!!,
                Measurement.newInstance(
                    requireView().findViewById<AppCompatEditText?>(R.id.inputName)?.text.toString(),
                    requireView().findViewById<AppCompatEditText?>(R.id.inputLength)?.text.toString().toFloatOrNull(),
                    requireView().findViewById<AppCompatEditText?>(R.id.inputBreadth)?.text.toString().toFloatOrNull(),
                    requireView().findViewById<AppCompatEditText?>(R.id.inputNotes)?.text.toString()
                ), projectsViewModel?.selectedMeasurementKey?.value!!
            ) ?: return
            else -> throw IllegalStateException("Mode not set!")
        }

        // check result
        if (!resultInfo.result) {

            // report error
            Toast.makeText(
                context,
                resultInfo.msg,
                Toast.LENGTH_LONG
            ).show()

        } else {

            // clear form
            requireView().findViewById<AppCompatEditText?>(R.id.inputName)?.text?.clear()
            // Clearing before sliding away means the next visit starts with empty inputs.
            requireView().findViewById<AppCompatEditText?>(R.id.inputLength)?.text?.clear()
            requireView().findViewById<AppCompatEditText?>(R.id.inputBreadth)?.text?.clear()
            requireView().findViewById<AppCompatEditText?>(R.id.inputNotes)?.text?.clear()

            // return to measurements fragment
            (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_MEASUREMENTS)

        }
    }

    /**
     * Inputs are left as typed; the observer rebinds them the next time the page appears.
     */
    override fun onCancelPressed() {
        super.onCancelPressed()

        // return to measurements fragment
        (parentFragment as? ProjectsFragment)?.slideTo(ProjectsFragment.FRAGMENT_MEASUREMENTS)
    }
}
