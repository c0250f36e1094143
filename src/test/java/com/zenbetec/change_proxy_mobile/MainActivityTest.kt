package com.zenbetec.change_proxy_mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.zenbetec.change_proxy_mobile.vpn.ChangeProxyVpnService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(action: String) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).setAction(action)
            .putExtra("proxyName", "VN-1").putExtra("host", "127.0.0.1").putExtra("port", 3128)
            .putExtra("protocol", 1).putExtra("autoRotateEnabled", true)
            .putStringArrayListExtra("allowedPackages", arrayListOf("com.example.browser"))
    ).setup()

    @Test
    fun startAsksForConsentThenHandsTheActionAndExtrasToTheService() {
        val activity = launch(ChangeProxyVpnService.ACTION_START).get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(consent)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val service = shadowOf(app).nextStartedService
        assertEquals(ChangeProxyVpnService::class.java.name, service.component!!.className)
        assertEquals(ChangeProxyVpnService.ACTION_START, service.action)
        assertEquals("VN-1", service.getStringExtra("proxyName"))
        assertEquals(3128, service.getIntExtra("port", 0))
        assertEquals(1, service.getIntExtra("protocol", 0))
        assertEquals(true, service.getBooleanExtra("autoRotateEnabled", false))
        assertEquals(listOf("com.example.browser"), service.getStringArrayListExtra("allowedPackages"))
    }

    @Test
    fun refusedConsentStartsNothingWhileStopGoesStraightToTheService() {
        val controller = launch(ChangeProxyVpnService.ACTION_START)
        val activity = controller.get()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)

        controller.newIntent(Intent(ChangeProxyVpnService.ACTION_STOP))
        assertEquals(ChangeProxyVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun statusShowsTheServiceTelemetryEverySecond() {
        assertEquals("com.zenbetec.change_proxy_mobile", app.packageName)
        assertEquals("NormalTheme", app.resources.getResourceEntryName(R.style.NormalTheme))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.statusView.text.startsWith("Đã dừng\nCổng cục bộ: 0\n"))

        ShadowVpnService.setPrepareResult(null)
        val service = Robolectric.buildService(ChangeProxyVpnService::class.java,
            Intent(ChangeProxyVpnService.ACTION_START).putExtra("host", "127.0.0.1")).create().startCommand(0, 1)
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val text = activity.statusView.text.toString()
            assertTrue(text, text.startsWith("Đang chạy\nCổng cục bộ: ${ChangeProxyVpnService.localSocksPort}\n"))
            assertTrue(text, text.contains("Kết nối từ: "))
        } finally {
            service.destroy()
        }
    }
}
