/*
 * Answers two web-layer calls under the name Environment: one resolves with the build variant from
 * Environment under the key variant, the other opens the system accessibility settings screen.
 * That launch names its callback by the string activityResult, which must match the annotated
 * private method for the call ever to be resolved.
 */
package nz.co.galsavex.android.news.plugins

import android.content.Intent
import android.provider.Settings
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import nz.co.galsavex.android.news.Environment

@CapacitorPlugin(name = "Environment")
class EnvironmentPlugin: Plugin() {

    @PluginMethod()
    fun getBuildVariant(call: PluginCall) {
        call.resolve(
            JSObject().put(
                "variant",
                Environment.getBuildVariant()
            )
        )
    }

    @PluginMethod()
    fun openAccessibilitySettings(call: PluginCall) {
        startActivityForResult(
            call,
        Intent()
            .setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS),
        "activityResult")
    }

    @ActivityCallback
    private fun activityResult(call: PluginCall, result: ActivityResult) {
        // Resolves with no data whatever the result code.
        call.resolve()
    }
}
