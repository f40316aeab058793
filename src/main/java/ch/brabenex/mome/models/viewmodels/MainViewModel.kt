/*
 * Holds main-screen UI state: the repository's state mirrored as repoState, plus the current
 * section and reported mode, which are set through setters. isLoggedIn derives its answer from the
 * reported mode alone.
 */
package ch.brabenex.mome.models.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import ch.brabenex.mome.MyGlobals
import ch.brabenex.mome.models.repository.MainRepoManager

class MainViewModel(applicationContext: Application): AndroidViewModel(applicationContext) {
    private lateinit var repoManager: MainRepoManager
    val repoState: LiveData<Int>

    val currentSection: MutableLiveData<Int> = MutableLiveData()

    val reportedMode: MutableLiveData<Int> = MutableLiveData()

    init {
        repoManager = MainRepoManager(applicationContext)

        repoState = Transformations.map(repoManager.state) { repoManager.state.value }
    }

    fun setCurrentSection(newSection: Int) {
        currentSection.value = newSection
    }

    fun setReportedMode(newMode: Int?) {
        // LiveData.setValue must run on the main thread; passing null clears the mode, which makes
        // isLoggedIn return false.
        reportedMode.value = newMode
    }

    fun isLoggedIn(): Boolean {
        // Only a reported mode equal to MyGlobals.APP_MODE_STANDALONE yields true; null or any
        // other mode yields false.
        return (reportedMode.value != null) && (reportedMode.value == MyGlobals.APP_MODE_STANDALONE)
    }

    fun setLoggedIn(value: Boolean) {
    }

}
