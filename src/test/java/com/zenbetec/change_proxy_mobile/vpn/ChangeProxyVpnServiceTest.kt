package com.zenbetec.change_proxy_mobile.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import com.sun.net.httpserver.HttpServer
import com.zenbetec.change_proxy_mobile.stubs.ShadowVpnServiceBuilder
import hev.htproxy.TProxyService
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ChangeProxyVpnServiceTest {
    private val target = echoServer()
    private val http = httpProxy("alice", "s3cret")
    private val socks = socks5Proxy("bob", "pw")
    private var controller: ServiceController<ChangeProxyVpnService>? = null
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun consentGiven() {
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        controller?.destroy()
        listOf(target, http, socks).forEach { it.close() }
    }

    private fun startIntent(extras: Intent.() -> Unit = {}) =
        Intent(app, ChangeProxyVpnService::class.java).setAction(ChangeProxyVpnService.ACTION_START)
            .putExtra("proxyName", "VN-1").putExtra("host", "127.0.0.1").putExtra("port", http.port)
            .putExtra("username", "alice").putExtra("password", "s3cret").putExtra("protocol", 1).apply(extras)

    private fun deliver(intent: Intent): ChangeProxyVpnService {
        val started = controller ?: Robolectric.buildService(ChangeProxyVpnService::class.java, intent).create()
        controller = started
        return started.withIntent(intent).startCommand(0, 1).get()
    }

    private fun builder() = ShadowVpnServiceBuilder.latest!!

    private fun notificationText(service: ChangeProxyVpnService): String? =
        shadowOf(service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TEXT)

    private fun postedText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TEXT)

    private fun assertReachesTarget(port: Int) {
        val (s, reply) = socks5Client(port, 1, byteArrayOf(127, 0, 0, 1), target.port)
        s.use {
            assertEquals(0, reply)
            assertEquals("hello", roundTrip(it, "hello"))
        }
    }

    private fun assertNothingRunning() {
        assertFalse(ChangeProxyVpnService.isTunnelRunning)
        assertEquals(0, ChangeProxyVpnService.localSocksPort)
        assertFalse(TProxyService.TProxyIsRunning())
    }

    private fun assertRefused(port: Int) {
        // The listening socket closes a moment after the accepting thread wakes.
        assertTrue(waitFor { try { Socket(InetAddress.getLoopbackAddress(), port).close(); false } catch (_: ConnectException) { true } })
    }

    @Test
    fun startBuildsTheTunnelAndRelaysThroughTheUpstream() {
        val service = deliver(startIntent())

        assertEquals("Đang bật: VN-1 (127.0.0.1:${http.port})", notificationText(service))
        val b = builder()
        assertEquals("ChangeProxy Pro — VN-1", b.session)
        assertEquals(8500, b.mtu)
        assertEquals(listOf("10.250.0.1/30"), b.addresses)
        assertEquals(listOf("0.0.0.0/0"), b.routes)
        assertEquals(listOf("10.250.0.2"), b.dnsServers)
        assertEquals(false, b.metered)
        assertEquals(listOf(app.packageName), b.disallowedApplications)
        assertTrue(b.allowedApplications.isEmpty())

        val port = ChangeProxyVpnService.localSocksPort
        val yaml = File(app.filesDir, "hev-socks5-tunnel.yaml").readText()
        assertTrue(yaml, yaml.contains("socks5:\n  address: 127.0.0.1\n  port: $port\n"))
        assertTrue(ChangeProxyVpnService.isTunnelRunning)
        assertTrue(TProxyService.TProxyIsRunning())
        assertTrue(ChangeProxyVpnService.connectedSinceEpochMs > 0)
        assertReachesTarget(port)
        assertEquals(1, http.connections.get())
    }

    @Test
    fun allowedPackagesRouteOnlyThoseInstalledAppsAndNeverThisOne() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.browser" })
        deliver(startIntent {
            putStringArrayListExtra("allowedPackages", arrayListOf("com.example.browser", app.packageName, "not.installed", " "))
        })

        assertEquals(listOf("com.example.browser"), builder().allowedApplications)
        assertTrue(builder().disallowedApplications.isEmpty())
        assertTrue(ChangeProxyVpnService.isTunnelRunning)
    }

    @Test
    fun failedEstablishOrEngineStartLeavesNothingRunning() {
        ShadowVpnService.setPrepareResult(Intent())
        val service = deliver(startIntent())
        assertNothingRunning()
        assertTrue(shadowOf(service).isStoppedBySelf)

        // The engine finds no socks5 port in what it reads as its config.
        ShadowVpnService.setPrepareResult(null)
        val yaml = File(app.filesDir, "hev-socks5-tunnel.yaml").toPath()
        Files.deleteIfExists(yaml)
        Files.createSymbolicLink(yaml, Paths.get("/dev/null"))
        try {
            deliver(startIntent())
        } finally {
            Files.delete(yaml)
        }
        assertNothingRunning()
        assertFalse(builder().established!!.fileDescriptor.valid())
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun stopFromTheNotificationAndRevokeReleaseEverything() {
        val service = deliver(startIntent())
        val port = ChangeProxyVpnService.localSocksPort
        val stopAction = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Tắt Proxy", stopAction.title)
        val stopIntent = shadowOf(stopAction.actionIntent).savedIntent
        assertEquals(ChangeProxyVpnService.ACTION_STOP, stopIntent.action)

        deliver(stopIntent)
        assertNothingRunning()
        assertRefused(port)
        assertFalse(builder().established!!.fileDescriptor.valid())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)

        deliver(startIntent())
        val secondPort = ChangeProxyVpnService.localSocksPort
        service.onRevoke()
        assertNothingRunning()
        assertRefused(secondPort)
    }

    @Test
    fun updateSwitchesTheUpstreamLiveAndDoesNothingWithoutABridge() {
        val idle = Robolectric.buildService(ChangeProxyVpnService::class.java).create().get()
        idle.onStartCommand(Intent(ChangeProxyVpnService.ACTION_UPDATE).putExtra("host", "127.0.0.1"), 0, 1)
        assertFalse(ChangeProxyVpnService.isTunnelRunning)
        assertNull(postedText())

        deliver(startIntent())
        val port = ChangeProxyVpnService.localSocksPort
        deliver(Intent(ChangeProxyVpnService.ACTION_UPDATE).putExtra("proxyName", "SG-2").putExtra("host", "127.0.0.1")
            .putExtra("port", socks.port).putExtra("username", "bob").putExtra("password", "pw").putExtra("protocol", 2))

        assertEquals("Đang bật: SG-2 (127.0.0.1:${socks.port})", postedText())
        assertTrue(ChangeProxyVpnService.isTunnelRunning)
        assertEquals(port, ChangeProxyVpnService.localSocksPort)
        assertReachesTarget(port)
        assertEquals(0, http.connections.get())
        assertEquals(1, socks.connections.get())
    }

    @Test
    fun telemetryCountsBytesAndPerSecondSpeeds() {
        deliver(startIntent())
        assertReachesTarget(ChangeProxyVpnService.localSocksPort)
        assertTrue(waitFor(3000) { ChangeProxyVpnService.currentRxBytes == 5L && ChangeProxyVpnService.currentTxBytes == 5L })
        assertEquals(5L, ChangeProxyVpnService.rxSpeedBps)
        assertEquals(5L, ChangeProxyVpnService.txSpeedBps)
        // The next second relays nothing.
        assertTrue(waitFor(3000) { ChangeProxyVpnService.rxSpeedBps == 0L && ChangeProxyVpnService.txSpeedBps == 0L })
        assertEquals(5L, ChangeProxyVpnService.currentRxBytes)
    }

    /** A loopback HTTP server answering each request with the next of [answers] and recording it. */
    private fun authServer(path: String, vararg answers: Pair<Int, String>): Pair<HttpServer, LinkedBlockingQueue<Pair<Long, String>>> {
        val requests = LinkedBlockingQueue<Pair<Long, String>>()
        val queue = ArrayDeque(answers.toList())
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext(path) { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            requests.put(System.currentTimeMillis() to "${ex.requestMethod} ${ex.requestHeaders.getFirst("Authorization")} $body")
            val (code, answer) = queue.removeFirst()
            val bytes = answer.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server to requests
    }

    @Test
    fun rotationCallsTheRotateUrlOnTheFlooredInterval() {
        val (server, requests) = authServer("/rotate", 200 to "ok", 500 to "busy")
        try {
            val started = System.currentTimeMillis()
            deliver(startIntent {
                putExtra("autoRotateEnabled", true).putExtra("autoRotateSeconds", 5)
                    .putExtra("effectiveRotateUrl", "http://127.0.0.1:${server.address.port}/rotate")
            })

            val first = requests.poll(25, TimeUnit.SECONDS)
            assertNotNull(first)
            assertTrue(first!!.first - started >= 14_000)
            assertTrue(first.second.startsWith("GET"))
            assertTrue(waitFor { ChangeProxyVpnService.lastEventMessage == "Tự xoay IP ngầm (VN-1): Thành công" })
            assertEquals("Đang bật: VN-1 • Vừa tự đổi IP", postedText())

            assertNotNull(requests.poll(20, TimeUnit.SECONDS))
            assertTrue(waitFor { ChangeProxyVpnService.lastEventMessage == "Tự xoay IP ngầm (VN-1): HTTP 500" })
            assertTrue(ChangeProxyVpnService.isTunnelRunning)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun heartbeatKeepsTheTunnelOnOtherErrorsAndStopsItWhenTheServerSaysNo() {
        val (server, requests) = authServer("/api/auth/heartbeat",
            503 to "maintenance", 200 to """{"success":false,"message":"Tài khoản đã hết hạn"}""")
        try {
            deliver(startIntent {
                putExtra("authServerUrl", "http://127.0.0.1:${server.address.port}").putExtra("bearerToken", "tok-1")
                    .putExtra("deviceId", "dev-9").putExtra("deviceName", "Pixel")
            })

            val first = requests.poll(70, TimeUnit.SECONDS)!!.second
            assertTrue(first, first.startsWith("POST Bearer tok-1 "))
            val body = JSONObject(first.substringAfter("tok-1 "))
            assertEquals("dev-9", body.getString("deviceId"))
            assertEquals("Pixel", body.getString("deviceName"))
            assertTrue(body.getString("clientNonce").matches(Regex("[0-9A-F]{32}")))
            Thread.sleep(500)
            assertTrue(ChangeProxyVpnService.isTunnelRunning)
            assertEquals("", ChangeProxyVpnService.sessionRevokedReason)

            assertNotNull(requests.poll(70, TimeUnit.SECONDS))
            assertTrue(waitFor { !ChangeProxyVpnService.isTunnelRunning })
            assertEquals("Tài khoản đã hết hạn", ChangeProxyVpnService.sessionRevokedReason)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun heartbeatRefusedWith401EndsTheSession() {
        val (server, _) = authServer("/api/auth/heartbeat", 401 to "")
        try {
            val service = deliver(startIntent {
                putExtra("authServerUrl", "http://127.0.0.1:${server.address.port}").putExtra("bearerToken", "tok-1")
            })
            // The heartbeat as its scheduler runs it, without waiting for the first 55 s.
            ChangeProxyVpnService::class.java.getDeclaredMethod("verifyBackgroundSessionHeartbeat")
                .apply { isAccessible = true }.invoke(service)
            assertNothingRunning()
            assertEquals("Phiên bản quyền đã hết hạn hoặc bị thu hồi từ máy chủ.", ChangeProxyVpnService.sessionRevokedReason)

            // A fresh start clears the reason.
            deliver(startIntent())
            assertEquals("", ChangeProxyVpnService.sessionRevokedReason)
        } finally {
            server.stop(0)
        }
    }
}
