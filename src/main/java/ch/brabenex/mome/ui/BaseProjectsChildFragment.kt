/*
 * Drives the shared buttons of the project, room and measurement list screens through one integer
 * mode. Each assignment to mode runs onModeChanged, which shows or hides the edit field, the
 * keyboard and the add, save, cancel, delete and back buttons. onStart wires those buttons and the
 * field's Done key to overridable hooks that subclasses fill in. Delete opens a confirmation
 * dialog whose positive button reaches doDelete through onClick. Checks on the subclass type pick
 * the delete message and a few per-screen exceptions.
 */
package ch.brabenex.mome.ui

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.KeyEvent
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import ch.brabenex.mome.R
import ch.brabenex.mome.models.viewmodels.ProjectsViewModel

/**
 * Base class for the project, room and measurement selection fragments, with buttons
 * which are used to start adding, saving, cancelling or deleting items.
 */
open class BaseProjectsChildFragment: Fragment(), DialogInterface.OnClickListener {

    // The view model is taken from the parent ProjectsFragment
    protected val projectsViewModel: ProjectsViewModel?
        get() = (parentFragment as ProjectsFragment).projectsViewModel

    // We need to keep track of the open delete dialog
    var confirmDeleteDialog: DialogInterface? = null

    // Mode of this fragment
    companion object {
        /**
         * Plain Int codes held in mode; onModeChanged handles exactly these five, so any other
         * value leaves every view as it was.
         */
        val MODE_ITEM_SELECTED = 0
        val MODE_NO_ITEM_SELECTED = -1
        val MODE_ADD = 1
        val MODE_EDIT = 2
        val MODE_ADD_FIRST = 3
    }
    /**
     * The initializer writes the backing field directly, so onModeChanged does not run for the
     * starting value; every later assignment runs it, even when the same value is assigned again.
     */
    var mode = MODE_NO_ITEM_SELECTED
        set(value) {
            field = value
            // Runs after the field is stored so onModeChanged reads the new value; most branches
            // call requireView, so mode may only be set while the fragment has a view.
            onModeChanged()
        }

    /**
     * Called when user selects a new (or null) item
     */
    open fun onNewItemSelected(id: String?) {
        // Do nothing by default
    }

    /**
     * Request for showing disclosed view having the selected item
     */
    open fun onUserDisclosureRequestForSelectedItem() {
        // Do nothing by default
    }


    /**
     * Called when add button (+) is pressed.
     */
    open fun onAddPressed() {
        // EditMeasurementFragment ignores the add button and leaves mode untouched.
        if (this is EditMeasurementFragment) {
            return
        }
        // Measurement selection keeps its views here, since onModeChanged skips MODE_ADD for it.
        mode = MODE_ADD
    }

    open fun onCancelPressed() {
        // Always returns to MODE_ITEM_SELECTED, whatever mode was active before the add started.
        mode = MODE_ITEM_SELECTED
    }

    open fun onSavePressed() {

    }

    /**
     * Called when delete button (X) is pressed.
     */
    fun onDeletePressed() {

        // Create a confirmation dialog.
        var messageId = 0
        // The subclass type picks the message, for example a RoomSelectionFragment gets
        // confirm_delete_room; any other subclass throws before a dialog is built.
        if (this is ProjectSelectionFragment) {
            messageId = R.string.confirm_delete_project
        } else if (this is RoomSelectionFragment) {
            messageId = R.string.confirm_delete_room
        } else if (this is MeasurementSelectionFragment) {
            messageId = R.string.confirm_delete_measurement
        } else {
            throw IllegalStateException("Fragment is not of supported type (Projects, Rooms, Measurements)")
        }
        // ConfirmDialog shows itself while being constructed; the stored instance is what onClick
        // compares against to recognise its buttons, and an attached context is required.
        confirmDeleteDialog = ConfirmDialog(context!!, this, getString(R.string.confirm_destructive_action_title), getString(messageId)).dialog
    }

    /**
     * Called when user confirms deletion of items.
     */
    open fun doDelete() {

    }


    open fun onAppear() {

    }

    open fun onVanish() {

    }

    fun showAddNewArea() {
        requireView().apply{findViewById<AppCompatEditText>(R.id.editField)?.text?.clear()}
        requireView().apply{findViewById<AppCompatEditText>(R.id.editField)?.visibility = VISIBLE}
        // The field is made visible and focused before the keyboard is requested, as the input
        // method opens for the view holding focus.
        requireView().apply{findViewById<AppCompatEditText>(R.id.editField)?.requestFocus()}
        // Show keyboard.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Both the cast of the system service and requireView need the fragment attached with a
        // view.
        imm.showSoftInput(requireView().findViewById<AppCompatEditText>(R.id.editField), InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideAddNewArea() {
        requireView().apply{findViewById<AppCompatEditText>(R.id.editField)?.text?.clear()}
        requireView().apply{findViewById<AppCompatEditText>(R.id.editField)?.visibility = GONE}
        // Hide keyboard.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Closes the keyboard through the window token of the fragment's root view, with no flags.
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    fun showAddNewActions(showCancelButton: Boolean) {
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonSave)?.visibility = VISIBLE}
        if (showCancelButton) {
            requireView().apply{findViewById<AppCompatImageView>(R.id.buttonCancel)?.visibility=VISIBLE}
        } else {
            requireView().apply{findViewById<AppCompatImageView>(R.id.buttonCancel)?.visibility=GONE}
        }
    }

    fun hideAddNewActions() {
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonSave)?.visibility = GONE}
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonCancel)?.visibility=GONE}
    }

    fun showSelectionActions() {
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonDelete)?.visibility = VISIBLE}
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonAdd)?.visibility = VISIBLE}
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonBack)?.visibility = VISIBLE}
    }

    fun hideSelectionActions() {
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonDelete)?.visibility = GONE}
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonAdd)?.visibility = GONE}
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonBack)?.visibility = GONE}
    }

    fun showBackButton() {
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonBack)?.visibility = VISIBLE}
    }

    fun hideBackButton() {
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonBack)?.visibility = GONE}
    }

    fun showAddButton() {
        requireView().apply{findViewById<AppCompatImageView>(R.id.buttonAdd)?.visibility = VISIBLE}
    }

    /**
     * Maps each mode to a set of visible buttons; hides run before shows so a later call can
     * override an earlier one, as with the add and back buttons below.
     */
    open fun onModeChanged() {
        when (mode) {
            MODE_NO_ITEM_SELECTED -> {
                hideAddNewArea()
                hideAddNewActions()
                hideSelectionActions()
                // Re-shows add after hideSelectionActions hid it, leaving add as the only
                // selection action.
                showAddButton()
                if (this is ProjectSelectionFragment) {
                    hideBackButton()
                } else {
                    showBackButton()
                }
            }
            MODE_ITEM_SELECTED -> {
                Log.d("projectstab", "Mode changed to Neutral")
                hideAddNewArea()
                hideAddNewActions()
                showSelectionActions()
                // showSelectionActions has just shown back, so the project list hides it again
                // while the other lists keep it.
                if (this is ProjectSelectionFragment) {
                    hideBackButton()
                } else {
                    showBackButton()
                }
            }
            MODE_ADD -> {
                Log.d("projectstab", "Mode changed to Add")
                // Measurement selection changes no views on add and keeps whatever buttons the
                // previous mode left.
                if (this is MeasurementSelectionFragment)
                {
                    // nothing to do for measurements
                }
                else
                {
                    showAddNewArea()
                    hideSelectionActions()
                    showAddNewActions(true)
                }
            }
            MODE_ADD_FIRST -> {
                Log.d("projectstab", "Mode changed to Add First")
                if (this is MeasurementSelectionFragment)
                {
                    // nothing to do for measurements
                }
                else {
                    showAddNewArea()
                    hideSelectionActions()
                    // Cancel stays hidden, so onCancelPressed, which always goes to
                    // MODE_ITEM_SELECTED, can't be reached from the button in this mode.
                    showAddNewActions(false)
                }
            }
            MODE_EDIT -> {
                Log.d("projectstab", "Mode changed to Edit")
            }
        }
    }

    /**
     * Runs on every start and rebinds the listeners; add, cancel, save and delete must exist in
     * the layout, while editField may be absent.
     */
    override fun onStart() {
        super.onStart()

        // Find buttons and set click listeners.
        requireView().findViewById<AppCompatImageView>(R.id.buttonAdd).setOnClickListener { onAddPressed() }
        requireView().findViewById<AppCompatImageView>(R.id.buttonCancel).setOnClickListener { onCancelPressed() }
        requireView().findViewById<AppCompatImageView>(R.id.buttonSave).setOnClickListener { onSavePressed() }
        requireView().findViewById<AppCompatImageView>(R.id.buttonDelete).setOnClickListener { onDeletePressed() }

        // check if we have an text input
        requireView().findViewById<AppCompatEditText>(R.id.editField)?.setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?) :Boolean {
                    // Only the Done action saves; other editor actions are ignored.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onSavePressed()
                    }
                    // Returns false so the action is not consumed and the TextView's default
                    // handling for it still runs.
                    return false
                }
            })
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Dialog button clicked in confirm dialog.

        if (dialog == confirmDeleteDialog) {
            // Only the dialog stored by onDeletePressed is handled; clicks from any other dialog
            // fall through unhandled.
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> doDelete()
                DialogInterface.BUTTON_NEGATIVE -> dialog?.cancel()
            }
        }
    }
}
