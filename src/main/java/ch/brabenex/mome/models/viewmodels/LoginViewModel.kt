/*
 * Builds a LoginRepoManager from the application and exposes its Int state to observers as the
 * read-only repoState LiveData.
 */
package ch.brabenex.mome.models.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import ch.brabenex.mome.models.repository.LoginRepoManager

class LoginViewModel(applicationContext: Application): AndroidViewModel(applicationContext) {
    private lateinit var repoManager: LoginRepoManager
    val repoState: LiveData<Int>

    init {
        repoManager = LoginRepoManager(applicationContext)

        // The mapping reads the source's current value, so repoState passes on every state change
        // unchanged.
        repoState = Transformations.map(repoManager.state) { repoManager.state.value }
    }
}
