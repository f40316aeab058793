/*
 * Lazily creates one PersistentDataManager, holding a weak reference back to the activity, on the
 * first read of persistentData, and offers an overridable data-change hook that by default only
 * logs the key.
 */
package ch.brabenex.mome.ui

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import ch.brabenex.mome.PersistentDataManager
import java.lang.ref.WeakReference

abstract class BaseActivity : AppCompatActivity() {

    private var persistentDataField: PersistentDataManager? = null
    var persistentData: PersistentDataManager
        get() {
            if(persistentDataField == null) {
                // Built only while the field is unset, so a manager assigned through the setter is
                // kept.
                persistentDataField = PersistentDataManager(WeakReference(this))
            }
            return persistentDataField!!
        } set(value) {
            persistentDataField = value
        }

    /**
     * Called if any persistent data is updated.
     */
    open fun onPeristentDataChanged(key: String?) {
        Log.d("persistentdata", "Peristent data changed: " + key.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
