package com.selmemex.ats

/** An error that the SDK returns instead of throwing. */
class LRError(val message: String)
