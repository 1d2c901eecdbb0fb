/*
 * Sets up analytics and ATS once per process at startup. Parsely is initialized with a site ID
 * chosen by build variant, then an ATSManager is created, initialized and kept for other code. The
 * instance is stored in the companion at construction, before onCreate.
 */
package nz.co.galsavex.android.news

import android.app.Application
import android.util.Log
import com.parsely.parselyandroid.ParselyTracker
import nz.co.galsavex.android.news.ats.ATSManager

class StuffApplication : Application() {

    lateinit var atsManager: ATSManager
        private set

    init {
        application = this
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate: start")
        
        initParsely()
        initATS()
    }

    private fun initParsely() {
        try {
            val siteId = if (Environment.buildVariant == "PROD") "news.example" else "sandbox.news.example"
            ParselyTracker.init(siteId, 30, applicationContext, false)
            Log.d(TAG, "onCreate: initParsely success")
        } catch (e: Error) {
            Log.e(TAG, "onCreate: initParsely failed: ${e.message}")
        }
    }

    private fun initATS() {
        atsManager = ATSManager()
        atsManager.initialize()
    }

    companion object {
        const val TAG: String = "StuffApplication"

        lateinit var application: StuffApplication
            private set
    }
}
