// Stand-in for the Android host when the app is run by hand here: Robolectric, being a test
// runner, neither delivers started services nor answers the VPN consent dialog, so this plays
// that part. Run it with `mvn -B -q test -Dtest=RunApp -Dhost=... -Dport=...` (README): it
// launches MainActivity with ACTION_START and the extras given as system properties, accepts the
// consent as the user would, prints the app's status once a second, then stops the proxy.
package com.zenbetec.change_proxy_mobile.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.zenbetec.change_proxy_mobile.MainActivity
import com.zenbetec.change_proxy_mobile.vpn.ChangeProxyVpnService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<ChangeProxyVpnService>? = null

    @Test
    fun run() {
        val launch = Intent(app, MainActivity::class.java).setAction(ChangeProxyVpnService.ACTION_START)
        for (name in listOf("proxyName", "host", "username", "password", "effectiveRotateUrl", "authServerUrl",
            "bearerToken", "deviceId", "deviceName")) {
            System.getProperty(name)?.let { launch.putExtra(name, it) }
        }
        for (name in listOf("port", "protocol", "autoRotateSeconds")) {
            System.getProperty(name)?.let { launch.putExtra(name, it.toInt()) }
        }
        System.getProperty("autoRotateEnabled")?.let { launch.putExtra("autoRotateEnabled", it.toBoolean()) }
        System.getProperty("allowedPackages")?.let { launch.putStringArrayListExtra("allowedPackages", ArrayList(it.split(','))) }

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        shadowOf(activity.get()).nextStartedActivityForResult?.let {
            // The user accepts; from then on the system's VpnService.prepare answers null.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity.get()).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        deliverStartedServices()
        repeat(System.getProperty("seconds", "30").toInt()) {
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println(activity.get().statusView.text)
            println()
        }
        activity.newIntent(Intent(ChangeProxyVpnService.ACTION_STOP))
        deliverStartedServices()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println(activity.get().statusView.text)
        service?.destroy()
    }

    private fun deliverStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(ChangeProxyVpnService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
        }
    }
}
