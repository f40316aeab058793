package ch.brabenex.mome.models.repository

import android.app.Application

import androidx.lifecycle.MutableLiveData

import java.lang.ref.WeakReference

/**
 * Keeps only a weak reference to the Application, so a manager never holds the context alive by
 * itself.
 */
abstract class BaseRepoManager(applicationContext: Application) {
    // This is our Manager class. It is designed to handle persistent data and the data sources (XML, local SQL, cloud SQL, often provided in the RepositoryProvider)

    protected lateinit var weakContext: WeakReference<Application>
    /**
     * Every operation writes to this one state, so a later write replaces an earlier one. Inactive
     * observers only receive the latest value.
     */
    var state = MutableLiveData<Int>()
    companion object {
        const val STATUS_NEUTRAL : Int = 0
        const val STATUS_FETCH_PROGRESS : Int = 1
        const val STATUS_FETCH_SUCCESS : Int = 2
        const val STATUS_FETCH_ERROR : Int = 3
        const val STATUS_ADD_PROGRESS : Int = 4
        const val STATUS_ADD_SUCCESS : Int = 5
        const val STATUS_ADD_ERROR : Int = 6
        const val STATUS_DELETE_PROGRESS : Int = 7
        const val STATUS_DELETE_SUCCESS : Int = 8
        const val STATUS_PERMISSIONS_ISSUE : Int = 8754
    }

    //There are however some peculariarities:
    //We can really only do one thing at a time, because with each state update we would outreplace it.
    //Basescenarion: User adds a project, almost exactly at the same time another project is completed, because some
    //async functions finish. One of these two has to be lost and if its a fetch, its not the end of the world
    //because it will be repated afterwards. If an add or delete is lost, its a disaster (because no listener has been set)
    //?Maybe if there is a state mismatch an exception without a supplimental catcher should be thrown?

    init {
        this.weakContext = WeakReference(applicationContext)
        // setValue must run on the main thread, so managers have to be constructed there.
        state.value = STATUS_NEUTRAL
    }
}
