package com.selmemex.ats.model

import org.json.JSONObject

/** appId is the configuration id that the SDK loads from the identity server. */
class LRAtsConfiguration(val appId: String, val isTestMode: Boolean)

class LREmailIdentifier(val email: String)

/** What the identity server holds for one configuration id. */
class Configuration(val publisherId: Int?, val ecstId: Int?, val isPlacementApproved: Boolean?)

/** The identity server's envelope answer, also handed to getEnvelope's callback. */
class EnvelopeResponse(@JvmField val envelope: String?) {
    fun getEnvelope(): String? = envelope
}

class BloomFilterResponse

/** The "it" codes of the envelope and identifier query pairs. */
enum class EnvelopeType(val code: Int) {
    SHA1(1),
    SHA256(2),
    MD5(3),
    SELMEMEX(19)
}

enum class LegalRule {
    NO_LEGISLATION
}

class Geolocation

class LReCSTData(val eCSTObject: JSONObject?)
