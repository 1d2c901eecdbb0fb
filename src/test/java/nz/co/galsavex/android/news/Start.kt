package nz.co.galsavex.android.news

import android.util.Log
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import stubs.PlayServicesDevice
import java.io.File

/**
 * The README's start: launches the app with the stand-ins, posts each line of the file named by
 * the system property "pages" to the bridge, and prints what the bridge sends back to the page.
 * The app's log goes to the output as logcat would show it.
 */
class Start : AppTest() {
    @Before
    fun log() {
        ShadowLog.stream = System.out
        ShadowLog.setLoggable("FA", Log.VERBOSE)
    }

    @Test
    fun start() {
        val activity = Host.launch()
        PlayServicesDevice.install(activity.application, "38400000-8cf0-11bd-b23e-10b96e40000d", false)
        File(System.getProperty("pages")).readLines().filter { it.isNotBlank() }.forEach { line ->
            println("page> $line")
            Host.post(activity, JSONObject(line)).forEach { println("bridge> $it") }
        }
    }
}
