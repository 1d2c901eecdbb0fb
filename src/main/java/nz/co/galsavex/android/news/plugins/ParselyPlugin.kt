/*
 * Forwards page-view, video and engagement tracking from the web layer to the shared
 * ParselyTracker. Methods that need a URL reject when it is missing and default urlRef to an empty
 * string; trackPlay also builds video metadata from a JSON object, using parseDateStringToCalendar
 * for pubDate and stringList for authors and tags. Each tracker call sits in a try so its
 * exception rejects the call with its message.
 */
package nz.co.galsavex.android.news.plugins

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.parsely.parselyandroid.ParselyTracker
import com.parsely.parselyandroid.ParselyVideoMetadata
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

@CapacitorPlugin(name = "Parsely")
class ParselyPlugin: Plugin() {

    companion object {
        private var TAG: String = "ParselyPlugin"
    }

    /**
     * The pattern needs whole seconds and a literal Z, so text with fractional seconds or a
     * numeric offset fails with ParseException.
     */
    fun parseDateStringToCalendar(dateString: String?): Calendar {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        // The quoted Z is matched as plain text, not read as a zone, so the UTC zone set here is
        // what makes the time UTC.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        // The Calendar uses the default zone but holds the same instant as the parsed Date.
        val calendar = Calendar.getInstance()
        calendar.setTime(dateFormat.parse(dateString))

        return calendar
    }

    /** The strings of a JSON array, or null when the value is not an array. */
    private fun stringList(value: Any?): List<String>? =
        (value as? JSONArray)?.let { list -> List(list.length()) { list.getString(it) } }

    @PluginMethod
    fun trackPageView(call: PluginCall) {
        val url = call.getString("url") ?: run {
            call.reject("URL must be supplied.")
            return
        }

        // A missing urlRef becomes an empty string, not a rejection.
        val urlRef = call.getString("urlRef") ?: ""

        try {
            // sharedInstance is fetched inside the try, so any exception it throws also becomes a
            // rejection.
            ParselyTracker.sharedInstance().trackPageview(url, urlRef)
            call.resolve()
        } catch (exception: Exception) {
            call.reject(exception.localizedMessage)
        }
    }

    @PluginMethod
    fun trackPlay(call: PluginCall) {
        val url = call.getString("url") ?: run {
            call.reject("URL must be supplied.")
            return
        }

        val urlRef = call.getString("urlRef") ?: ""

        val videoMetaData: ParselyVideoMetadata

        val metadata = call.getObject("videoMetaData")
        if (metadata != null) {
            // videoId is the only field cast without a null-safe cast, so metadata without a
            // videoId string throws. The other fields become null (the duration 0) when they are
            // absent or of another type; authors and tags arrive as JSON arrays of strings.
            videoMetaData = ParselyVideoMetadata(
                stringList(metadata.opt("authors")),
                metadata.get("videoId") as String,
                metadata.opt("section") as? String,
                stringList(metadata.opt("tags")),
                metadata.opt("thumbUrl") as? String,
                metadata.opt("title") as? String,
                (metadata.opt("pubDate") as? String)?.let { parseDateStringToCalendar(it) },
                metadata.opt("duration") as? Int ?: 0)
        } else {
            // Without videoMetaData the play is still tracked, with video id "0", duration 0 and
            // every other field null.
            videoMetaData = ParselyVideoMetadata(null, "0", null, null, null, null, null,0)
        }

        try {
            ParselyTracker.sharedInstance().trackPlay(url, urlRef, videoMetaData)
            call.resolve()
        } catch (exception: Exception) {
            call.reject(exception.localizedMessage)
        }
    }

    @PluginMethod
    fun trackPause(call: PluginCall) {
        try {
            // Takes no arguments; trackPause, resetVideo and stopEngagement act on the tracker's
            // shared instance alone.
            ParselyTracker.sharedInstance().trackPause()
            call.resolve()
        } catch (exception: Exception) {
            call.reject(exception.localizedMessage)
        }
    }

    @PluginMethod
    fun resetVideo(call: PluginCall) {
        try {
            ParselyTracker.sharedInstance().resetVideo()
            call.resolve()
        } catch (exception: Exception) {
            call.reject(exception.localizedMessage)
        }
    }

    @PluginMethod
    fun startEngagement(call: PluginCall) {
        val url = call.getString("url") ?: run {
            call.reject("URL must be supplied.")
            return
        }

        val urlRef = call.getString("urlRef") ?: ""

        try {
            ParselyTracker.sharedInstance().startEngagement(url, urlRef)
            call.resolve()
        } catch (exception: Exception) {
            call.reject(exception.localizedMessage)
        }
    }

    @PluginMethod
    fun stopEngagement(call: PluginCall) {
        try {
            ParselyTracker.sharedInstance().stopEngagement()
            call.resolve()
        } catch (exception: Exception) {
            call.reject(exception.localizedMessage)
        }
    }

}
