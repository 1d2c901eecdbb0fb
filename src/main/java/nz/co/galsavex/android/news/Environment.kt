package nz.co.galsavex.android.news

/**
 * The app's settings. The SNS key parts are placeholders; the endpoints default to the live
 * services and a system property points them elsewhere (the README's start uses this machine).
 */
object Environment {
    @JvmField
    val buildVariant: String = "DEV"

    fun getBuildVariant(): String = buildVariant

    const val nielsenAppId: String = "P00000000-0000-0000-0000-000000000000"

    const val accessKeyPartA: String = "PLACEHOLDER"
    const val accessKeyPartB: String = "ACCESS"
    const val accessKeyPartC: String = "KEY"
    const val secretKeyPartA: String = "PLACEHOLDER"
    const val secretKeyPartB: String = "SECRET"
    const val secretKeyPartC: String = "KEY"

    const val atsConfigId: String = "galsavex-news-android"

    val snsEndpoint: String
        get() = System.getProperty("sns.endpoint", "https://sns.ap-southeast-2.amazonaws.com")
}
