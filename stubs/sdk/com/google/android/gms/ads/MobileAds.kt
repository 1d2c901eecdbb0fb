// Stand-in for Google Mobile Ads, whose API the served play-services-ads lacks. No ads are served:
// initialize calls its listener back at once, and registered web views are only kept.
package com.google.android.gms.ads

import android.content.Context
import android.webkit.WebView

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    val registeredWebViews = mutableListOf<WebView>()

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }

    @JvmStatic
    fun registerWebView(webView: WebView) {
        registeredWebViews.add(webView)
    }
}
