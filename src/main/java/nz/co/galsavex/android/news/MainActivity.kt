/*
 * Hosts the app's web content in a Capacitor bridge and sets up its web view. It registers the
 * native plugins, enables JavaScript and exposes a Nielsen JavaScript handler, fits the view to
 * insets on newer Android versions, and starts the Nielsen and Mobile Ads SDKs. The companion lets
 * other code reach the current activity, assigned at construction, and the AppSdk, assigned in
 * onCreate. Reading either before it is assigned throws.
 */
package nz.co.galsavex.android.news

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.BridgeActivity
import com.google.android.gms.ads.MobileAds
import com.nielsen.app.sdk.AppSdk
import com.nielsen.app.sdk.NielsenAppSDKJSHandler
import nz.co.galsavex.android.news.plugins.ATSPlugin
import nz.co.galsavex.android.news.plugins.AdvertisingIdPlugin
import nz.co.galsavex.android.news.plugins.EnvironmentPlugin
import nz.co.galsavex.android.news.plugins.FirebasePlugin
import nz.co.galsavex.android.news.plugins.NielsenPlugin
import nz.co.galsavex.android.news.plugins.ParselyPlugin
import nz.co.galsavex.android.news.plugins.SNSPlugin
import org.json.JSONObject

class MainActivity : BridgeActivity() {

    /**
     * Assigned when the activity is constructed, before onCreate runs, and each new instance
     * replaces the previous one.
     */
    init {
        mainActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate, which builds the bridge, so the bridge
        // includes them.
        registerPlugin(EnvironmentPlugin::class.java)
        registerPlugin(FirebasePlugin::class.java)
        registerPlugin(NielsenPlugin::class.java)
        registerPlugin(SNSPlugin::class.java)
        registerPlugin(ParselyPlugin::class.java)
        registerPlugin(AdvertisingIdPlugin::class.java)
        registerPlugin(ATSPlugin::class.java)

        super.onCreate(savedInstanceState)

        val theWebView = bridge.webView
        theWebView.settings.javaScriptEnabled = true

        if (Environment.buildVariant != "PROD") {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Page scripts reach the handler as window.NielsenAppSDK.
        theWebView.addJavascriptInterface(
            NielsenAppSDKJSHandler(
                applicationContext,
                "ggPM"
            ),
            "NielsenAppSDK"
        )

        theWebView.overScrollMode = View.OVER_SCROLL_NEVER

        // Edge-to-edge: keep the web view clear of the display cutout and navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Margins move the web view rather than padding. For example, a visible cutout inset
            // of 80 px sets topMargin to 80, and a hidden navigation bar sets bottomMargin to 0.
            // The insets are returned unconsumed, so dispatch continues with them.
            ViewCompat.setOnApplyWindowInsetsListener(theWebView) { view: View, windowInsets: WindowInsetsCompat ->
                (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    topMargin =
                        if (windowInsets.isVisible(WindowInsetsCompat.Type.displayCutout())) {
                            windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout()).top
                        } else {
                            0
                        }
                    bottomMargin =
                        if (windowInsets.isVisible(WindowInsetsCompat.Type.navigationBars())) {
                            windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                        } else {
                            0
                        }
                }.also { lp: ViewGroup.MarginLayoutParams -> view.layoutParams = lp }

                windowInsets
            }
        }

        nielsenAppSdk = AppSdk(
            applicationContext, JSONObject()
                .put("appid", Environment.nielsenAppId)
                .put("appName", "Newsroom")
                .put("sfcode", "dcr"),
            null
        )

        // Initialization runs asynchronously with an empty completion callback, and the web view
        // is registered right after without waiting for it.
        MobileAds.initialize(this@MainActivity) {}

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(theWebView, true)
        MobileAds.registerWebView(theWebView)
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        const val TAG: String = "MainActivity"

        lateinit var mainActivity: MainActivity
            private set

        lateinit var nielsenAppSdk: AppSdk
            private set
    }
}
