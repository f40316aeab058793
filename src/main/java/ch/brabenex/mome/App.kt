/*
 * Keeps the application instance in a static field so code without a view can reach a Context.
 */
package ch.brabenex.mome

import android.app.Application
import android.content.Context

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        mContext = this
    }

    companion object {
        private var mContext: Context? = null

        fun getContext(): Context? {
            return mContext
        }
    }
}
