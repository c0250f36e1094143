// Stand-in for the Android system's VPN interface, as a Robolectric shadow of VpnService.Builder:
// on a desktop JVM the real Builder can't parse addresses and no system VPN service hands out a
// tun device. This keeps what the app sets and gives a file standing in for tun0 once the app is
// prepared (VpnService.prepare returns null), as the system would.
package com.zenbetec.change_proxy_mobile.stubs

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    companion object {
        /** The shadow of the Builder made last. */
        @Volatile @JvmStatic var latest: ShadowVpnServiceBuilder? = null
    }

    @RealObject private lateinit var realBuilder: VpnService.Builder
    @JvmField var session: String? = null
    @JvmField var mtu = 0
    @JvmField var metered: Boolean? = null
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApplications = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()
    var established: ParcelFileDescriptor? = null

    init { latest = this }

    @Implementation fun setSession(session: String) = realBuilder.also { this.session = session }
    @Implementation fun setMtu(mtu: Int) = realBuilder.also { this.mtu = mtu }
    @Implementation fun setMetered(metered: Boolean) = realBuilder.also { this.metered = metered }
    @Implementation fun addAddress(address: String, prefixLength: Int) = realBuilder.also { addresses += "$address/$prefixLength" }
    @Implementation fun addRoute(address: String, prefixLength: Int) = realBuilder.also { routes += "$address/$prefixLength" }
    @Implementation fun addDnsServer(address: String) = realBuilder.also { dnsServers += address }

    @Implementation
    fun addAllowedApplication(packageName: String) = realBuilder.also { allowedApplications += installed(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String) = realBuilder.also { disallowedApplications += installed(packageName) }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val app = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(app) != null) return null
        val tun = File(app.cacheDir, "tun0")
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
            .also { established = it }
    }

    /** Throws PackageManager.NameNotFoundException for a package that isn't installed. */
    private fun installed(packageName: String): String {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        return packageName
    }
}
