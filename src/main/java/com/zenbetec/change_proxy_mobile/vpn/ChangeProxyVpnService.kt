/*
 * Runs a foreground VPN service that captures device IPv4 traffic on a tun interface and hands it
 * to a native tunnel engine, which forwards it to a local SOCKS5 bridge that relays it to an
 * upstream proxy. Intents drive it: START tears down any old session, then builds the bridge, the
 * interface, the YAML config and the native engine in that order, and finally starts a two-thread
 * scheduler. UPDATE swaps the upstream inside the live bridge, and STOP tears everything down. The
 * scheduler samples the bridge byte counters each second, fires rotate-URL calls on a countdown
 * and posts an auth heartbeat; if the server rejects that heartbeat, the session ends. Status is
 * published through volatile companion fields.
 */
package com.zenbetec.change_proxy_mobile.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.zenbetec.change_proxy_mobile.MainActivity
import hev.htproxy.TProxyService
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * ChangeProxyVpnService Foreground Service:
 *  - Đăng ký tun0 qua VpnService.Builder, kích hoạt engine hev-socks5-tunnel qua JNI.
 *  - Duy trì kết nối SOCKS5 Local Bridge và đếm tốc độ tải/tải lên giây/giây.
 *  - Tự động gọi API xoay IP ngầm và kiểm tra Token định kỳ.
 */
class ChangeProxyVpnService : VpnService() {

    /**
     * Process-wide status is kept here so other code can poll it without binding to the service;
     * the setters are private, so only this class writes these values.
     */
    companion object {
        const val ACTION_START = "com.zenbetec.mobile.ACTION_START"
        const val ACTION_STOP = "com.zenbetec.mobile.ACTION_STOP"
        const val ACTION_UPDATE = "com.zenbetec.mobile.ACTION_UPDATE"

        private const val CHANNEL_ID = "changeproxy_vpn_channel"
        private const val NOTIF_ID = 18899

        // Trạng thái Live Telemetry
        @Volatile var isTunnelRunning: Boolean = false; private set
        /**
         * Holds the port returned by the bridge's start call, and is reset to 0 whenever there is
         * no tunnel.
         */
        @Volatile var localSocksPort: Int = 0; private set
        @Volatile var currentRxBytes: Long = 0; private set
        @Volatile var currentTxBytes: Long = 0; private set
        @Volatile var rxSpeedBps: Long = 0; private set
        @Volatile var txSpeedBps: Long = 0; private set
        @Volatile var connectedSinceEpochMs: Long = 0; private set
        /**
         * Set by the rotation task and never cleared by stopTunnelInternal, so the last message
         * stays readable after a stop.
         */
        @Volatile var lastEventMessage: String = ""; private set

        // Cờ báo hiệu lỗi ủy quyền hoặc Token hết hạn
        @Volatile var sessionRevokedReason: String = ""; private set
    }

    /**
     * Owns the tun file descriptor from establish(); it is closed in stopTunnelInternal after the
     * native engine stops.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var localBridge: LocalSocksUpstreamBridge? = null
    @Volatile private var activeProxyName: String = "Proxy"

    // Tác vụ chạy ngầm xoay IP tự động & thẩm định quyền
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Counts one-second sampler ticks since the last rotation, and is reset on START, on UPDATE
     * and after each rotation fires.
     */
    private var secondsSinceLastRotate = 0
    @Volatile private var autoRotateEnabled = false
    /**
     * Always at least 15 once set from an intent, because both intent paths coerce the value.
     */
    @Volatile private var autoRotateSeconds = 180
    @Volatile private var effectiveRotateUrl: String = ""

    // Thông tin xác thực gọi ngầm Token
    @Volatile private var authServerUrl: String = ""
    /**
     * The auth fields are filled only on START; UPDATE leaves them as they were, so the heartbeat
     * keeps the original token.
     */
    @Volatile private var bearerToken: String = ""
    @Volatile private var deviceId: String = ""
    @Volatile private var deviceName: String = ""

    // Mẫu lưu lượng giây trước, dùng để tính tốc độ
    private var prevRxSample = 0L
    /**
     * Hold the previous second's byte totals, which the sampler subtracts from the current totals
     * to get a per-second speed.
     */
    private var prevTxSample = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart delivered with a null intent returns here, so no tunnel is rebuilt from saved
        // state.
        if (intent == null) return START_NOT_STICKY

        when (intent.action) {
            ACTION_STOP -> {
                stopTunnelInternal()
                // ACTION_STOP can arrive from the notification's stop button as well as from the
                // app.
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_UPDATE -> {
                applyUpdateFromIntent(intent)
                return START_STICKY
            }
            ACTION_START -> {
                // The revoke reason is cleared only on a fresh start, so a reason set by a failed
                // heartbeat survives a stop until the user starts again.
                sessionRevokedReason = ""
                startTunnelFromIntent(intent)
                return START_STICKY
            }
        }
        return START_NOT_STICKY
    }

    private fun startTunnelFromIntent(intent: Intent) {
        // Any running session is torn down first, so a repeated START replaces the old tunnel
        // instead of stacking a second one.
        stopTunnelInternal()

        activeProxyName = intent.getStringExtra("proxyName") ?: "Proxy"
        // Without a host the method returns after the old tunnel has already been stopped, which
        // leaves the service running with no tunnel.
        val host = intent.getStringExtra("host") ?: return
        val port = intent.getIntExtra("port", 8080)
        val username = intent.getStringExtra("username") ?: ""
        val password = intent.getStringExtra("password") ?: ""
        val protocol = intent.getIntExtra("protocol", 0)

        // Nhận thông số xoay IP tự động
        autoRotateEnabled = intent.getBooleanExtra("autoRotateEnabled", false)
        // Example: an intent value of 10 becomes 15, so a rotation fires on the 15th sampler tick.
        autoRotateSeconds = intent.getIntExtra("autoRotateSeconds", 180).coerceAtLeast(15)
        effectiveRotateUrl = intent.getStringExtra("effectiveRotateUrl") ?: ""

        // Nhận danh sách gói ứng dụng (Split Tunneling)
        val allowedPackages = intent.getStringArrayListExtra("allowedPackages") ?: arrayListOf<String>()

        // Nhận thông số xác thực Token
        authServerUrl = intent.getStringExtra("authServerUrl") ?: ""
        bearerToken = intent.getStringExtra("bearerToken") ?: ""
        deviceId = intent.getStringExtra("deviceId") ?: ""
        deviceName = intent.getStringExtra("deviceName") ?: ""

        // 1. Cổng tiến trình nổi (Foreground service notification bắt buộc)
        promoteToForeground("Đang bật: ${activeProxyName} ($host:$port)")

        // 2. Khởi động Bộ chuyển đổi SOCKS5 Local Bridge
        val bridge = LocalSocksUpstreamBridge({ socket -> protect(socket) })
        // The bridge must be started before the YAML is written, because its assigned port is what
        // the native engine connects to.
        val config = UpstreamConfig(activeProxyName, host, port, username, password, protocol)
        val portAssigned = bridge.start(config)
        localBridge = bridge
        localSocksPort = portAssigned

        // 3. Xây dựng card mạng ảo VpnService.Builder
        val builder = Builder()
            .setSession("ChangeProxy Pro — $activeProxyName")
            .setMtu(8500)
            .addAddress("10.250.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("10.250.0.2")

        builder.setMetered(false)

        // 4. Áp dụng quy tắc tách ứng dụng:
        // có danh sách thì chỉ các gói đó đi qua VPN, nếu không thì loại chính app này khỏi VPN
        try {
            if (allowedPackages.isNotEmpty()) {
                for (pkg in allowedPackages) {
                    // The app's own package is skipped, so it is never placed in the allowed list
                    // and its own traffic stays off the VPN in both branches.
                    if (pkg.isNotBlank() && pkg != packageName) {
                        try {
                            // A package that cannot be added is skipped on its own, so one bad
                            // name does not cancel the rest of the list.
                            builder.addAllowedApplication(pkg)
                        } catch (e: Exception) {
                            // Bỏ qua gói nếu chưa cài hoặc bị giới hạn
                        }
                    }
                }
            } else {
                // Ở mặc định, ngoại trừ chính app của mình ra khỏi VPN
                builder.addDisallowedApplication(packageName)
            }
        } catch (_: Exception) {}

        // establish() returns null when the app lacks VPN permission; the bridge is then stopped
        // so that no listener is left open.
        val descriptor = builder.establish()
        if (descriptor == null) {
            bridge.stop()
            localBridge = null
            localSocksPort = 0
            stopSelf()
            return
        }
        vpnInterface = descriptor

        // 5. Ghi cấu hình YAML cho hev-socks5-tunnel JNI engine
        val confFile = File(filesDir, "hev-socks5-tunnel.yaml")
        // The file is rewritten on every start, so it always carries the port of the current
        // bridge.
        confFile.writeText(buildHevYamlConfig(portAssigned), StandardCharsets.UTF_8)

        // 6. Khởi động tunnel qua JNI
        val started = TProxyService.TProxyStartService(confFile.absolutePath, descriptor.fd)
        if (!started) {
            stopTunnelInternal()
            stopSelf()
            return
        }

        // The status flags and counters are set only after the engine reports success, so polling
        // code never sees a half-started tunnel as running.
        isTunnelRunning = true
        connectedSinceEpochMs = System.currentTimeMillis()
        secondsSinceLastRotate = 0
        // Zeroing the samples keeps speed figures from the previous session out of the first
        // tick's delta.
        prevRxSample = 0L
        prevTxSample = 0L

        startBackgroundWorkers()
    }

    private fun applyUpdateFromIntent(intent: Intent) {
        // An update applies only while a bridge exists; otherwise it is dropped, and the caller
        // must send START instead.
        val bridge = localBridge ?: return
        // A missing proxyName keeps the current one, while a missing host aborts after the name
        // has already changed.
        activeProxyName = intent.getStringExtra("proxyName") ?: activeProxyName
        val host = intent.getStringExtra("host") ?: return
        val port = intent.getIntExtra("port", 8080)
        val username = intent.getStringExtra("username") ?: ""
        val password = intent.getStringExtra("password") ?: ""
        val protocol = intent.getIntExtra("protocol", 0)

        autoRotateEnabled = intent.getBooleanExtra("autoRotateEnabled", false)
        autoRotateSeconds = intent.getIntExtra("autoRotateSeconds", 180).coerceAtLeast(15)
        effectiveRotateUrl = intent.getStringExtra("effectiveRotateUrl") ?: ""
        secondsSinceLastRotate = 0

        val config = UpstreamConfig(activeProxyName, host, port, username, password, protocol)
        // Only the bridge's upstream changes; the tun interface, native engine and allowed-app
        // rules stay as they are.
        bridge.updateUpstream(config)
        updateNotificationText("Đang bật: $activeProxyName ($host:$port)")
    }

    // =========== MẠNG TIẾN TRÌNH: DUY NHẤT ĐI THẲNG LOCAL API XOAY IP/THẨM ĐỊNH VẬT LÝ ===========

    private fun findPhysicalNetwork(): Network? {
        return try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return null
            // Picks the first network that has internet access and is not a VPN, so rotation and
            // heartbeat requests leave through the physical link rather than the tunnel.
            cm.allNetworks.firstOrNull { net ->
                val caps = cm.getNetworkCapabilities(net)
                caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }
        } catch (_: Exception) { null }
    }

    private fun openDirectConnection(url: URL): HttpURLConnection {
        val net = findPhysicalNetwork()
        // If no such network is found, or the lookup fails, the request falls back to the default
        // route with no Java-level proxy.
        val conn = (net?.openConnection(url) ?: url.openConnection(Proxy.NO_PROXY)) as HttpURLConnection
        return conn
    }

    // =========== BỘ ĐẾM VÀ CẬP NHẬT NGẦM TRONG TIẾN TRÌNH DỊCH VỤ VPN ===========
    private fun startBackgroundWorkers() {
        // Any older pool is stopped first, so a restart never leaves two samplers updating the
        // same counters.
        scheduler?.shutdownNow()
        // Two threads let a slow heartbeat run alongside the per-second sampler.
        val pool = Executors.newScheduledThreadPool(2)
        scheduler = pool

        // Cảm biến tốc độ đường truyền và kích hoạt xoay IP ngầm mỗi giây
        pool.scheduleAtFixedRate({
            try {
                val bridge = localBridge
                if (bridge != null && isTunnelRunning) {
                    val rx = bridge.totalRxBytes.get()
                    val tx = bridge.totalTxBytes.get()
                    // Example: totals of 5,000 and then 7,500 bytes give 2,500 B/s; the coercion
                    // keeps a drop in the totals from producing a negative speed.
                    rxSpeedBps = (rx - prevRxSample).coerceAtLeast(0L)
                    txSpeedBps = (tx - prevTxSample).coerceAtLeast(0L)
                    prevRxSample = rx
                    prevTxSample = tx
                    currentRxBytes = rx
                    currentTxBytes = tx

                    // Cộng dồn thời gian xoay IP nếu bật auto & url hợp lệ
                    if (autoRotateEnabled && effectiveRotateUrl.isNotBlank()) {
                        secondsSinceLastRotate++
                        if (secondsSinceLastRotate >= autoRotateSeconds) {
                            secondsSinceLastRotate = 0
                            // The rotation request runs on the sampler thread, and a fixed-rate
                            // task never overlaps itself, so sampling pauses until the request
                            // returns or times out.
                            triggerBackgroundIpRotation()
                        }
                    }
                }
            } catch (_: Exception) {}
        }, 1L, 1L, TimeUnit.SECONDS)

        // Bộ kiểm tra Heartbeat Token chạy ngầm 60s/lần để thẩm định tài khoản
        pool.scheduleAtFixedRate({
            // The first heartbeat runs after 55 s and then every 60 s.
            verifyBackgroundSessionHeartbeat()
        }, 55L, 60L, TimeUnit.SECONDS)
    }

    private fun triggerBackgroundIpRotation() {
        val url = effectiveRotateUrl
        if (url.isBlank()) return

        try {
            val uri = URL(url)
            val conn = openDirectConnection(uri)
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 12_000
            conn.setRequestProperty("User-Agent", "ChangeProxyProMobile/2.0")
            val code = conn.responseCode
            // Reads the error stream for non-2xx codes; it can be null, which the safe calls below
            // handle.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }?.trim()
            conn.disconnect()

            if (code in 200..299) {
                lastEventMessage = "Tự xoay IP ngầm ($activeProxyName): Thành công"
                updateNotificationText("Đang bật: $activeProxyName • Vừa tự đổi IP")
            } else if (!body.isNullOrBlank()) {
                lastEventMessage = "Tự xoay IP ngầm ($activeProxyName): HTTP $code"
            }
        } catch (_: Exception) {}
    }

    private fun verifyBackgroundSessionHeartbeat() {
        // Without a server URL or a token, no heartbeat is sent and the session is never checked.
        if (authServerUrl.isBlank() || bearerToken.isBlank()) return
        try {
            val nonceBytes = ByteArray(16)
            SecureRandom().nextBytes(nonceBytes)
            // 16 random bytes become 32 uppercase hex characters, so each heartbeat carries a new
            // nonce.
            val clientNonce = nonceBytes.joinToString("") { "%02X".format(it) }

            val bodyJson = JSONObject().apply {
                put("deviceId", deviceId)
                put("deviceName", deviceName)
                put("clientNonce", clientNonce)
            }.toString()

            val url = URL("$authServerUrl/api/auth/heartbeat")
            val conn = openDirectConnection(url)
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $bearerToken")

            conn.outputStream.use { it.write(bodyJson.toByteArray(StandardCharsets.UTF_8)) }
            val code = conn.responseCode

            // 401 and 403 end the session at once; other non-2xx codes and network errors are
            // ignored, so the tunnel keeps running.
            if (code == 401 || code == 403) {
                sessionRevokedReason = "Phiên bản quyền đã hết hạn hoặc bị thu hồi từ máy chủ."
                stopTunnelInternal()
                stopSelf()
                return
            }

            if (code in 200..299) {
                val respText = conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                val respJson = JSONObject(respText)
                // A response that has no "success" field counts as success, so only an explicit
                // false stops the tunnel.
                val success = respJson.optBoolean("success", true)
                if (!success) {
                    sessionRevokedReason = respJson.optString("message", "Tài khoản hoặc Token đã hết thời hạn sử dụng.")
                    stopTunnelInternal()
                    stopSelf()
                }
            }
            conn.disconnect()
        } catch (_: Exception) {
            // Bỏ qua lỗi mạng tạm thời, giữ kết nối thông suốt
        }
    }

    private fun buildHevYamlConfig(localPort: Int): String {
        // The tun name, MTU, IPv4 address and DNS address must stay in step with the
        // VpnService.Builder settings in startTunnelFromIntent; the port is the bridge's local
        // listener.
        return """
tunnel:
  name: tun0
  mtu: 8500
  multi-queue: false
  ipv4: 10.250.0.1

socks5:
  address: 127.0.0.1
  port: $localPort
  udp: 'tcp'

mapdns:
  address: 10.250.0.2
  port: 53
  network: 198.18.0.0
  netmask: 255.254.0.0
  cache-size: 10000

misc:
  task-stack-size: 81920
  connect-timeout: 15000
  tcp-read-write-timeout: 300000
  log-level: warn
        """.trimIndent()
    }

    // =========== NOTIFICATION PANE ===========

    private fun promoteToForeground(statusText: String) {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ChangeProxy Pro VPN",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Trạng thái kết nối Proxy & tự động xoay IP ngầm"
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)

        val notif = buildNotification(statusText)
        // On Android 14 and later, startForeground needs an explicit service type, so the
        // special-use type is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun updateNotificationText(statusText: String) {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            // Reposting with the same NOTIF_ID replaces the foreground notification in place; a
            // failure here is ignored so that status text never breaks the tunnel.
            nm.notify(NOTIF_ID, buildNotification(statusText))
        } catch (_: Exception) {}
    }

    private fun buildNotification(statusText: String): Notification {
        val intentOpen = Intent(this, MainActivity::class.java)
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val piOpen = PendingIntent.getActivity(
            this, 0, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val intentStop = Intent(this, ChangeProxyVpnService::class.java).apply {
            // The stop action sends ACTION_STOP back to onStartCommand, which tears the tunnel
            // down.
            action = ACTION_STOP
        }
        val piStop = PendingIntent.getService(
            this, 1, intentStop, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("ChangeProxy Pro")
            .setContentText(statusText)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setContentIntent(piOpen)
            .addAction(Notification.Action.Builder(null, "Tắt Proxy", piStop).build())
            .build()
    }

    private fun stopTunnelInternal() {
        // Flags are cleared first so that a sampler tick still in flight skips its work before the
        // resources go away.
        isTunnelRunning = false
        connectedSinceEpochMs = 0
        rxSpeedBps = 0
        txSpeedBps = 0
        localSocksPort = 0
        
        // shutdownNow interrupts any running rotation or heartbeat request; it runs before the
        // native stop so no task touches a closing tunnel.
        scheduler?.shutdownNow()
        scheduler = null

        try {
            // The native engine is stopped before the tun fd is closed, because it is still
            // reading from that fd.
            if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService()
        } catch (_: Exception) {}

        try {
            vpnInterface?.close()
        } catch (_: Exception) {}
        vpnInterface = null

        // The bridge is stopped last, after nothing upstream of it can send it traffic.
        localBridge?.stop()
        localBridge = null

        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {}
    }

    /**
     * Called when the system or user revokes VPN permission; teardown runs before the superclass
     * handling.
     */
    override fun onRevoke() {
        stopTunnelInternal()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopTunnelInternal()
        super.onDestroy()
    }
}
