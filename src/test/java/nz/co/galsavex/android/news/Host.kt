package nz.co.galsavex.android.news

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import stubs.IdentityServer
import stubs.SnsServer
import java.io.File

/**
 * The host's part, for the start and the tests: the stand-in servers with the settings pointed at
 * them, the app's launch, and page messages posted to the bridge as Capacitor's native-bridge.js
 * posts them.
 */
object Host {
    val sns by lazy { SnsServer() }
    val identity by lazy { IdentityServer(File("stubs/servers/ats-configurations.json")) }
    private var calls = 0

    /** The screens the app started for a result, which the host answered. */
    val screens = mutableListOf<Intent>()

    /** Before the application is created, which starts ATS. */
    fun startServers() {
        System.setProperty("sns.endpoint", sns.url)
        System.setProperty("ats.baseUrl", identity.url)
    }

    fun launch(): MainActivity {
        // Android grants the manifest's normal permissions and installs its content providers;
        // Robolectric does neither.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK
        )
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "nz.co.galsavex.android.news.firebaseinitprovider")
        // Android binds the app's own services; Robolectric answers a bind with no binder.
        val measurement = Intent("com.google.android.gms.measurement.START")
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, AppMeasurementService::class.java),
            Robolectric.buildService(AppMeasurementService::class.java, measurement).create().get().onBind(measurement)
        )
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.43"
        })
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until the bridge answers the message; returns all it sent back. */
    fun post(activity: MainActivity, message: JSONObject): List<JSONObject> {
        val callbackId = "call${++calls}"
        message.put("callbackId", callbackId)
        val webView = shadowOf(activity.bridge.webView)
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        // A listener's call stays open: its answers are the events it is sent.
        val listener = message.optString("methodName") == "addListener"
        val deadline = System.currentTimeMillis() + if (listener) 500 else 15000
        val looper = shadowOf(Looper.getMainLooper())
        val answers = mutableListOf<JSONObject>()
        var last = webView.lastEvaluatedJavascript
        while (System.currentTimeMillis() < deadline) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            // The device's part: a screen started for a result returns at once.
            shadowOf(activity).nextStartedActivityForResult?.let {
                screens += it.intent
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
            }
            val js = webView.lastEvaluatedJavascript
            if (js !== last) {
                last = js
                answers += JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
                if (!listener && answers.last().optString("callbackId") == callbackId) break
            }
        }
        looper.idle()
        return answers
    }

    fun post(activity: MainActivity, pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        post(activity, JSONObject().put("pluginId", pluginId).put("methodName", methodName).put("options", options))

    /** Adds the page's listener for an event; the events come as answers to the returned id. */
    fun listen(activity: MainActivity, pluginId: String, eventName: String): String {
        post(activity, pluginId, "addListener", JSONObject().put("eventName", eventName))
        return "call$calls"
    }

    /** Waits on the main looper for work that the app does in the background. */
    fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

/** The tests' base: the servers run before Robolectric creates the application. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServers() = Host.startServers()
    }
}
