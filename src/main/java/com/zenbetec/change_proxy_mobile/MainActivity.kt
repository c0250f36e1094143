package com.zenbetec.change_proxy_mobile

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.zenbetec.change_proxy_mobile.vpn.ChangeProxyVpnService
import java.text.DateFormat
import java.util.Date

/**
 * Màn hình chính: chuyển lệnh START/UPDATE/STOP (cùng mọi extra) sang ChangeProxyVpnService,
 * xin quyền VPN trước khi bật, và hiển thị Live Telemetry của dịch vụ mỗi giây.
 */
class MainActivity : Activity() {

    companion object {
        private const val REQUEST_VPN_CONSENT = 1
    }

    private val handler = Handler(Looper.getMainLooper())
    private var pendingStart: Intent? = null
    lateinit var statusView: TextView
        private set

    private val refreshStatus = object : Runnable {
        override fun run() {
            statusView.text = statusText()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // LaunchTheme chỉ hiện launch_background trong lúc app khởi động.
        setTheme(R.style.NormalTheme)
        super.onCreate(savedInstanceState)
        statusView = TextView(this).apply { setPadding(32, 32, 32, 32) }
        setContentView(statusView)
        handleServiceAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleServiceAction(intent)
    }

    override fun onResume() {
        super.onResume()
        handler.post(refreshStatus)
    }

    override fun onPause() {
        handler.removeCallbacks(refreshStatus)
        super.onPause()
    }

    private fun handleServiceAction(intent: Intent?) {
        val action = intent?.action ?: return
        if (action != ChangeProxyVpnService.ACTION_START && action != ChangeProxyVpnService.ACTION_UPDATE &&
            action != ChangeProxyVpnService.ACTION_STOP) return
        val serviceIntent = Intent(this, ChangeProxyVpnService::class.java).setAction(action).putExtras(intent)
        if (action != ChangeProxyVpnService.ACTION_START) {
            startService(serviceIntent)
            return
        }
        // Bật VPN cần người dùng đồng ý trước; dịch vụ chỉ chạy khi được RESULT_OK.
        val consent = VpnService.prepare(this)
        if (consent == null) {
            startForegroundService(serviceIntent)
        } else {
            pendingStart = serviceIntent
            startActivityForResult(consent, REQUEST_VPN_CONSENT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VPN_CONSENT) return
        val start = pendingStart ?: return
        pendingStart = null
        if (resultCode == RESULT_OK) startForegroundService(start)
    }

    private fun statusText(): String {
        val since = ChangeProxyVpnService.connectedSinceEpochMs
        return buildString {
            append(if (ChangeProxyVpnService.isTunnelRunning) "Đang chạy" else "Đã dừng").append('\n')
            append("Cổng cục bộ: ${ChangeProxyVpnService.localSocksPort}\n")
            append("Nhận: ${ChangeProxyVpnService.currentRxBytes} B (${ChangeProxyVpnService.rxSpeedBps} B/s)\n")
            append("Gửi: ${ChangeProxyVpnService.currentTxBytes} B (${ChangeProxyVpnService.txSpeedBps} B/s)\n")
            if (since > 0) append("Kết nối từ: ${DateFormat.getTimeInstance().format(Date(since))}\n")
            append("Sự kiện: ${ChangeProxyVpnService.lastEventMessage}")
            if (ChangeProxyVpnService.sessionRevokedReason.isNotEmpty()) {
                append("\nThu hồi: ${ChangeProxyVpnService.sessionRevokedReason}")
            }
        }
    }
}
