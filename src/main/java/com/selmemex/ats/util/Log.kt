/*
 * Logs through android.util.Log, tagging each message with the source object's simple class name.
 */
package com.selmemex.ats.util

import android.util.Log

internal fun logD(source: Any, message: String) {
    Log.d(source.javaClass.simpleName, message)
}

internal fun logE(source: Any, message: String) {
    Log.e(source.javaClass.simpleName, message)
}
