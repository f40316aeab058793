package ch.brabenex.mome.ui

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import ch.brabenex.mome.R

/**
 * Shows a simple alert dialog with yes and no options and displays the text title and message provided.
 * Uses the context and callbacks provided.
 */
class ConfirmDialog(context: Context, callbacks: DialogInterface.OnClickListener, title: String?, message: String): AlertDialog.Builder(context) {

    val dialog: AlertDialog

    init {

        // Set and show dialog.
        if (title != null) {
            // A null title leaves the dialog without one.
            setTitle(title)
        }
        setMessage(message)
        // Back and outside touches do not close the dialog, so only the two buttons end it. Both
        // go to callbacks.
        setCancelable(false)
        setPositiveButton(context.getString(R.string.confirm_dialog_positive), callbacks)
        setNegativeButton(context.getString(R.string.confirm_dialog_negative), callbacks)
        dialog = create()
        // The dialog is shown as soon as it is constructed.
        dialog.show()
    }
}
