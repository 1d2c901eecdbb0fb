/*
 * Checks what MainActivity sets up at launch: its registered plugins, WebView settings,
 * third-party SDK wiring, ATS start-up, inset handling, and a bridge call that opens a system
 * screen.
 */
package nz.co.galsavex.android.news

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.ads.MobileAds
import com.nielsen.app.sdk.NielsenAppSDKJSHandler
import com.parsely.parselyandroid.ParselyTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun appStartsWithItsPluginsAndAnswersTheVariant() {
        val activity = Host.launch()
        val webView = activity.bridge.webView
        // The seven plugin ids must match the names the bridge registers; a missing one fails with
        // its id as the message.
        for (plugin in listOf("Environment", "Firebase", "Nielsen", "SNS", "Parsely", "AdvertisingIdPlugin", "ATS")) {
            assertNotNull(plugin, activity.bridge.getPlugin(plugin))
        }
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("NielsenAppSDK") is NielsenAppSDKJSHandler)
        assertEquals(View.OVER_SCROLL_NEVER, webView.overScrollMode)
        assertTrue(webView in MobileAds.registeredWebViews)
        assertEquals(false, MainActivity.nielsenAppSdk.optOutStatus)
        assertEquals("sandbox.news.example", ParselyTracker.sharedInstance().siteId)
        val atsManager = (activity.application as StuffApplication).atsManager
        // Host.await gives up silently after 15 seconds, so the assertion after it is what fails
        // when ATS never initializes.
        Host.await { atsManager.atsInitialized }
        assertTrue(atsManager.atsInitialized)

        val answer = Host.post(activity, "Environment", "getBuildVariant").last()
        // The expected value matches Environment.buildVariant.
        assertEquals("DEV", answer.getJSONObject("data").getString("variant"))
    }

    @Test
    fun insetsSetTheMarginsOfVisibleBarsOnly() {
        val webView = Host.launch().bridge.webView
        val cutout = WindowInsetsCompat.Type.displayCutout()
        val navigation = WindowInsetsCompat.Type.navigationBars()
        // Visible runs first and hidden second, so the hidden pass also proves the 80 and 48
        // margins from the first pass are reset to 0.
        for (visible in listOf(true, false)) {
            val insets = WindowInsetsCompat.Builder()
                .setInsets(cutout, Insets.of(0, 80, 0, 0)).setVisible(cutout, visible)
                .setInsets(navigation, Insets.of(0, 0, 0, 48)).setVisible(navigation, visible)
                .build()
            ViewCompat.dispatchApplyWindowInsets(webView, insets)
            val margins = webView.layoutParams as ViewGroup.MarginLayoutParams
            assertEquals(if (visible) 80 else 0, margins.topMargin)
            assertEquals(if (visible) 48 else 0, margins.bottomMargin)
        }
    }

    @Test
    fun openAccessibilitySettingsResolvesWhenTheScreenReturns() {
        val activity = Host.launch()
        // Host.post answers any screen started for a result with RESULT_CANCELED and records its
        // intent, so this success holds even for a cancelled screen.
        val answer = Host.post(activity, "Environment", "openAccessibilitySettings").last()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Host.screens.last().action)
        assertTrue(answer.getBoolean("success"))
    }
}
