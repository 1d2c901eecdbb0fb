// Stand-in for the Nielsen App SDK, which no registry here serves: the members the app calls.
// It keeps the user's opt-out state, which a "nielsenappsdk://1" (out) or "nielsenappsdk://0" (in)
// url sets.
package com.nielsen.app.sdk

import android.content.Context
import org.json.JSONObject

class AppSdk(context: Context, config: JSONObject, listener: Any?) {

    var optOutStatus: Boolean = false
        private set

    /** True when the url states an opt-out choice, which then becomes the status. */
    fun userOptOut(url: String): Boolean {
        optOutStatus = when (url.removePrefix("nielsenappsdk://")) {
            "1" -> true
            "0" -> false
            else -> return false
        }
        return true
    }
}

/** The object that the page's measurement script reaches as a JavaScript interface. */
class NielsenAppSDKJSHandler(context: Context, name: String)
