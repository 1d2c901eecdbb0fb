/*
 * Logs analytics events sent from the web layer, cleaning two id fields first. logEvent checks the
 * name, normalises user_id (which also sets or clears the analytics user id) and profile_id in the
 * params object, then hands params to convertJsonToBundle, which copies JSON values into a Bundle
 * recursively. Any exception along the way rejects the call with its message.
 */
package nz.co.galsavex.android.news.plugins

import android.os.Bundle
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@CapacitorPlugin(name = "Firebase")
class FirebasePlugin: Plugin() {

    @PluginMethod
    fun logEvent(call: PluginCall) {
        try {
            if (!call.hasOption("name")) {
                call.reject("name property is missing")
                return
            }

            val name = call.getString("name")
            val params = call.data.getJSObject("params")

            // With a null fallback, optString skips this block for an event whose params have no
            // user_id, so such an event keeps the analytics user id.
            params?.optString("user_id", null)?.let { id ->
                when {
                    // Anything that does not parse as an Int fails toIntOrNull, and "0" counts as
                    // no user too: "42" sets the user id, while "0" or "abc" removes the key and
                    // clears the user id.
                    id.isEmpty() || id.lowercase() == "null" || id.lowercase() == "undefined" || id == "0" || id.toIntOrNull() == null -> {
                        params.remove("user_id")
                        Firebase.analytics.setUserId(null)
                    }
                    else -> {
                        Firebase.analytics.setUserId(id)
                    }
                }
            }

            // Without a fallback, optString yields an empty string for a missing key, so this
            // block runs whenever params exist; removing the absent key then changes nothing.
            params?.optString("profile_id")?.let { id ->
                when {
                    id.isEmpty() || id.lowercase() == "null" || id.lowercase() == "undefined" || id.toIntOrNull() == null -> {
                        params.remove("profile_id")
                    }
                    else -> {
                        // Stored back as a number, so "17" or 17 becomes the Int 17; unlike
                        // user_id, "0" is kept here.
                        params.put("profile_id", id.toInt())
                    }
                }
            }

            // If getString yields null, the !! throws and the catch below rejects the call;
            // without params the event is logged with a null bundle.
            Firebase.analytics.logEvent(name!!, params?.let { convertJsonToBundle(it) })
            call.resolve()
        } catch (exception: Exception) {
            call.reject(exception.localizedMessage)
        }
    }

    private fun convertJsonToBundle(json: JSONObject?): Bundle {
        val bundle = Bundle()

        // Returns an empty Bundle rather than null, so a nested empty object still appears as an
        // empty Bundle.
        if (json == null || json.length() == 0 ) return bundle

        json.keys().forEach { key ->
            try {
                when (val value = json.get(key)) {
                    is String -> {
                        bundle.putString(key, value)
                    }
                    is Boolean -> {
                        bundle.putBoolean(key, value)
                    }
                    is Int -> {
                        bundle.putInt(key, value)
                    }
                    is Long -> {
                        bundle.putLong(key, value)
                    }
                    is Float -> {
                        bundle.putFloat(key, value)
                    }
                    is Double -> {
                        bundle.putDouble(key, value)
                    }
                    is JSONObject -> {
                        bundle.putBundle(key, convertJsonToBundle(value))
                    }
                    is JSONArray -> {
                        // An empty array maps to null, so its key is left out of the Bundle.
                        when (value.length() == 0 ) {
                            true -> null
                            false -> value.get(0) }?.let { firstElement ->
                            when (firstElement) {
                                is JSONObject -> {
                                    // The first element decides the array type; a later element
                                    // that is not an object makes getJSONObject throw, and the
                                    // catch below drops the key.
                                    val bundleArray = arrayOfNulls<Bundle>(value.length())
                                    (0 until value.length()).forEach {
                                        bundleArray[it] = value.getJSONObject(it)?.let { convertJsonToBundle(it) }
                                    }
                                    bundle.putParcelableArray(key, bundleArray)
                                }
                                is String -> {
                                    val stringArray = arrayOfNulls<String>(value.length())
                                    (0 until value.length()).forEach {
                                        stringArray[it] = value.getString(it)
                                    }
                                    bundle.putStringArray(key, stringArray)
                                }
                                is Int, is Float, is Double -> {
                                    val floatArray = FloatArray(value.length())
                                    (0 until value.length()).forEach {
                                        floatArray[it] = (value.get(it) as Number).toFloat()
                                    }
                                    bundle.putFloatArray(key, floatArray)
                                }
                                else ->
                                    null
                            }
                        }
                    }
                    else -> {
                        // do nothing
                    }
                }
            } catch (e: ClassCastException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return bundle
    }
}
