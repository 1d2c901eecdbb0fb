package nz.co.galsavex.android.news.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import nz.co.galsavex.android.news.MainActivity

@CapacitorPlugin(name = "Nielsen")
class NielsenPlugin: Plugin() {

    @PluginMethod
    fun getOptOutStatus(call: PluginCall) {
        call.resolve(
            JSObject().put(
                "result",
                MainActivity.nielsenAppSdk.optOutStatus
            )
        )
    }

    @PluginMethod
    fun setOptOutStatus(call: PluginCall) {
        // A call without "url" throws a NullPointerException here.
        val url = call.getString("url")!!

        // Anything without the scheme is ignored, but the current status is still returned below.
        if(url.contains("nielsenappsdk://")) {
            val formattedUrl = when {
                url.contains("http://") -> url.replace("http://", "")
                else -> url
            }
            MainActivity.nielsenAppSdk.userOptOut(formattedUrl)
        }

        call.resolve(
            JSObject().put(
                "result",
                MainActivity.nielsenAppSdk.optOutStatus
            )
        )
    }

}
