// Stand-in for the Parsely Android SDK, which no registry here serves: the members the app calls.
// It keeps in memory the events that the tracker would send for its site id, and the video and
// engagement state that they change.
package com.parsely.parselyandroid

import android.content.Context
import java.util.Calendar

class ParselyVideoMetadata(
    val authors: List<String>?,
    val videoId: String,
    val section: String?,
    val tags: List<String>?,
    val thumbUrl: String?,
    val title: String?,
    val pubDate: Calendar?,
    val durationSeconds: Int
)

class ParselyTracker private constructor(val siteId: String, val flushInterval: Int, val dryRun: Boolean) {

    class Event(val action: String, val siteId: String, val url: String?, val urlRef: String?, val metadata: ParselyVideoMetadata?)

    val events = mutableListOf<Event>()

    /** The video being played, until it is paused or reset. */
    var playingVideo: ParselyVideoMetadata? = null
        private set

    /** The url whose engagement is being tracked. */
    var engagedUrl: String? = null
        private set

    private var videoUrl: String? = null
    private var videoUrlRef: String? = null

    private fun record(action: String, url: String?, urlRef: String?, metadata: ParselyVideoMetadata? = null) {
        synchronized(events) { events.add(Event(action, siteId, url, urlRef, metadata)) }
    }

    fun trackPageview(url: String, urlRef: String) = record("pageview", url, urlRef)

    fun trackPlay(url: String, urlRef: String, videoMetadata: ParselyVideoMetadata) {
        playingVideo = videoMetadata
        videoUrl = url
        videoUrlRef = urlRef
        record("videostart", url, urlRef, videoMetadata)
    }

    fun trackPause() {
        val video = playingVideo ?: return
        record("vheartbeat", videoUrl, videoUrlRef, video)
        playingVideo = null
    }

    fun resetVideo() {
        playingVideo = null
        videoUrl = null
        videoUrlRef = null
    }

    fun startEngagement(url: String, urlRef: String) {
        engagedUrl = url
        record("heartbeat", url, urlRef)
    }

    fun stopEngagement() {
        engagedUrl = null
    }

    companion object {
        private var instance: ParselyTracker? = null

        @JvmStatic
        fun init(siteId: String, flushInterval: Int, context: Context, dryRun: Boolean): ParselyTracker =
            ParselyTracker(siteId, flushInterval, dryRun).also { instance = it }

        @JvmStatic
        fun sharedInstance(): ParselyTracker =
            instance ?: throw IllegalStateException("ParselyTracker is not initialized")
    }
}
