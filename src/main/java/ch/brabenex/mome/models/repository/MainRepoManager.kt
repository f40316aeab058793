/*
 * Adds nothing to BaseRepoManager; its state stays STATUS_NEUTRAL until a caller sets it.
 */
package ch.brabenex.mome.models.repository

import android.app.Application

class MainRepoManager(applicationContext: Application) : BaseRepoManager(applicationContext){

}
