/*
 * Shows the settings screen: it inflates its layout, then on every start puts a fresh preference
 * list into the settings container, wires the reset button and fills in the version text. Because
 * onStop swaps the reset action out, a reset only works between onStart and onStop. masterReset
 * sets the host activity's app mode to 0 through its persistent data and then shows a toast.
 * writeSampleData builds a sample project folder in the app's files directory, holding a details
 * file and three room files.
 */
package ch.brabenex.mome.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import ch.brabenex.mome.R
import java.io.File
import java.io.FileOutputStream

class SettingsFragment : BaseSectionFragment() {
    override fun getTitleResourceID() = R.string.section_settings

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.settings_fragment, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Using replace rather than add means each restart swaps in a new preference fragment
        // instead of stacking another one in the container.
        childFragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsSubFragment.newInstance())
                .commit()

        // view!! relies on onCreateView having returned a view, which holds while the fragment is
        // started.
        view!!.findViewById<AppCompatButton>(R.id.buttonReset).setOnClickListener {masterReset()}

        val versionNumberText = view!!.findViewById<AppCompatTextView>(R.id.versionText)
        // With no context, the safe call sets the text to null, so the version line shows empty.
        versionNumberText.text = context?.getString(R.string.version_info, "0.3")
    }

    override fun onStop() {
        super.onStop()
        // Replace the reset action with a no-op while the fragment is stopped
        view!!.findViewById<AppCompatButton>(R.id.buttonReset).setOnClickListener {
         }
    }

    fun writeSampleData() {
        // mkdirs also creates any missing parent folders, and it returns false without throwing if
        // the folder already exists.
        var baseFolder = File(context?.filesDir, "standalone/projects/1234samplestreet")
        baseFolder.mkdirs()
        try {
            val fileContents = "1234 Sample Street".toByteArray(Charsets.UTF_8)

            // use closes the stream even when write throws.
            FileOutputStream(File(baseFolder, "projectdetails")).use { it.write(fileContents) }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("MDEBUG", "ERROR ${Unit}")
        }
        // Kept apart from the first try so a failure there still lets the room files be written. A
        // room file's first line is its name; later lines are "id,name,length,breadth,notes".
        baseFolder = File(context?.filesDir, "standalone/projects/1234samplestreet/rooms")
        baseFolder.mkdirs()
        try {
            // Any exception here skips every room file after the one that failed.
            val outputStream = FileOutputStream(File(baseFolder, "kitchen"))
            var fileContents = ""
            fileContents += "Kitchen" + System.getProperty("line.separator")
            // The trailing comma leaves the notes field empty on each row.
            fileContents += "eastwall,East Wall,232.5,342.9," + System.getProperty("line.separator")
            fileContents += "westwall,West Wall,122.5,876.9," + System.getProperty("line.separator")
            outputStream.use { it.write(fileContents.toByteArray(Charsets.UTF_8)) }

            val outputStream2 = FileOutputStream(File(baseFolder, "diningroom"))
            fileContents = ""
            fileContents += "Dining Room" + System.getProperty("line.separator")
            // The dining room and bedroom files hold only their name line, so they list no rows.
            outputStream2.use { it.write(fileContents.toByteArray(Charsets.UTF_8)) }

            val outputStream3 = FileOutputStream(File(baseFolder, "bedroom1"))
            fileContents = ""
            fileContents += "Bedroom 1" + System.getProperty("line.separator")
            outputStream3.use { it.write(fileContents.toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("MDEBUG", "ERROR ${Unit}")
        }
    }

    fun masterReset() {
        (activity as BaseActivity).persistentData?.setAppMode(0)

        Toast.makeText(activity, getString(R.string.master_reset_completed),
            Toast.LENGTH_LONG).show()
    }

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
