/*
 * Shows the export_dialog layout in a modal dialog. Callers create it through newInstance, which
 * stores the Project in the fragment arguments, so the Project must be Serializable.
 */
package ch.brabenex.mome

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ch.brabenex.mome.models.objects.Project

class ExportDialog : DialogFragment() {
    companion object {
        const val PROJECT = "project"

        fun newInstance (project: Project): ExportDialog {
            val args = Bundle()
            args.putSerializable(PROJECT, project)
            val dialog = ExportDialog()
            // The fragment flag stops back-press dismissal; the builder's setCancelable below does
            // the same for the AlertDialog itself.
            dialog.isCancelable = false
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction

        val activity = this.activity ?: throw IllegalStateException("Activity cannot be null")
        val inflater = activity.layoutInflater
        val v = inflater.inflate(R.layout.export_dialog, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(v)
        builder.setCancelable(false)

        return builder.create()
    }

}
