// Stand-in for a device's Google Play services, which Robolectric's device lacks: the packages
// that AdvertisingIdClient looks for, their availability, and the advertising id service. It serves
// nothing else, so it reports an old version: clients that accept one (AdvertisingIdClient) use it,
// the others (Firebase measurement) keep to their local service.
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Parcel
import com.google.android.gms.common.GoogleApiAvailabilityLight
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object PlayServicesDevice {
    const val PACKAGE = "com.google.android.gms"
    const val VERSION = 1L

    fun install(application: Application, adId: String, limitAdTracking: Boolean) {
        for (name in listOf(PACKAGE, "com.android.vending")) {
            shadowOf(application.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                longVersionCode = VERSION
            })
        }
        // The binder answers IAdvertisingIdService: code 1 the id, code 2 the limit flag.
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                reply!!.writeNoException()
                when (code) {
                    1 -> reply.writeString(adId)
                    2 -> reply.writeInt(if (limitAdTracking) 1 else 0)
                    else -> return false
                }
                return true
            }
        }
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.gms.ads.identifier.service.START").setPackage(PACKAGE),
            ComponentName(PACKAGE, "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
            service
        )
    }
}

/** Play services' status: 0 available, 1 missing, 2 older than the version asked for. */
@Implements(GoogleApiAvailabilityLight::class)
class ShadowGoogleApiAvailabilityLight {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = try {
        if (context.packageManager.getPackageInfo(PlayServicesDevice.PACKAGE, 0).longVersionCode >= minApkVersion) 0 else 2
    } catch (e: PackageManager.NameNotFoundException) {
        1
    }
}
