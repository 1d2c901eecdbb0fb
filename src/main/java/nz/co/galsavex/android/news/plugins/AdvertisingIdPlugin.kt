/*
 * Reads the device's advertising ID from Google Play services and hands it to the web layer
 * through a single plugin method. The lookup runs on the IO dispatcher because it blocks, and
 * every resolve or reject happens back on the main thread.
 */
package nz.co.galsavex.android.news.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@CapacitorPlugin(name = "AdvertisingIdPlugin")
class AdvertisingIdPlugin : Plugin() {
    companion object {
        private const val OPT_OUT_MSG = "Not authorised to retrieve advertising ID"
    }

    @PluginMethod
    fun getAdId(call: PluginCall) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val id = AdvertisingIdClient.getAdvertisingIdInfo(context)
                withContext(Dispatchers.Main) {
                    // When the user has limited ad tracking, the ID is withheld and the call is
                    // rejected.
                    if (id.isLimitAdTrackingEnabled) {
                        call.reject(OPT_OUT_MSG)
                    } else {
                        // In this branch adTrackingEnabled is always true.
                        call.resolve(
                            JSObject()
                                .put("adId", id.id)
                                .put("adTrackingEnabled", !id.isLimitAdTrackingEnabled),
                        )
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Any lookup failure is rejected with the same message, with the exception
                    // attached.
                    call.reject(OPT_OUT_MSG, e)
                }
            }
        }
    }
}
