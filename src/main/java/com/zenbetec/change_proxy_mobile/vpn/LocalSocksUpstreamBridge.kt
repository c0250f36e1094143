/*
 * Runs a local proxy that accepts SOCKS5 or HTTP clients and carries each connection through an
 * upstream proxy taken from a shared, swappable config. start binds the listener and runs an
 * accept loop on the shared executor, and each accepted socket goes to handleClient, which sniffs
 * the first byte to pick the SOCKS5 or HTTP front end. Both front ends reach the upstream through
 * connectThroughUpstream or the dial helpers, which return a socket already past its upstream
 * handshake. handleClient then relays bytes both ways and updates the shared counters until either
 * side closes or stop closes every tracked socket.
 */
package com.zenbetec.change_proxy_mobile.vpn

import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * In-process local proxy server (SOCKS5 and HTTP) that:
 * 1) Listens on a loopback address with an ephemeral port.
 * 2) For every accepted client, opens a NEW protected outbound TCP connection
 *    to the upstream proxy (so it does not loop through the VPN tunnel).
 * 3) Performs a handshake with the upstream according to its protocol:
 *    - HTTP (1) -> HTTP CONNECT with Proxy-Authorization.
 *    - SOCKS5 (2) -> SOCKS5 with username/password auth.
 *    - auto-detect (0) -> try HTTP CONNECT first; on failure
 *      fall back to SOCKS5.
 * 4) Pumps bytes both ways and accumulates rx/tx counters.
 *
 * The upstream can be swapped with [updateUpstream] while running — only
 * `upstreamRef` changes underneath.
 */
class LocalSocksUpstreamBridge(
    private val protectSocket: (Socket) -> Boolean,
) {
    /**
     * Set by start and cleared by stop; listeningPort reads it, so the port reads 0 whenever no
     * listener is bound.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Guards start and stop so each body runs once per transition. The accept loop and pipeBytes
     * poll it, so relays end after their next read once stop clears it.
     */
    private val running = AtomicBoolean(false)
    private val upstreamRef = AtomicReference<UpstreamConfig?>()
    // Cached auto-detection result, keyed by host:port.
    private val detectedProtocols = ConcurrentHashMap<String, Int>()
    /**
     * Runs the accept loop, one handleClient task per connection and one extra relay task per
     * established tunnel, so an open tunnel holds two threads.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    // Client and upstream sockets of open connections; stop() closes them to end blocked reads.
    private val openSockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Bytes copied from upstreams to clients.
     */
    val totalRxBytes = AtomicLong(0)
    /**
     * Bytes sent toward upstreams: client-to-upstream relay traffic, plus requests that
     * handleLocalHttp rewrites and writes directly.
     */
    val totalTxBytes = AtomicLong(0)

    val listeningPort: Int
        get() = serverSocket?.localPort ?: 0

    /**
     * The config is stored even when the bridge is already running, so a second call acts like
     * updateUpstream and just returns the current port. Counters reset only when a listener is
     * actually started.
     */
    fun start(initialConfig: UpstreamConfig): Int {
        upstreamRef.set(initialConfig)
        if (running.compareAndSet(false, true)) {
            totalRxBytes.set(0); totalTxBytes.set(0)
            val ss = ServerSocket()
            ss.reuseAddress = true
            // Port 0 lets the system pick a free port, which is read back through listeningPort;
            // 256 is the accept backlog.
            ss.bind(InetSocketAddress(InetAddress.getByName(""), 0), 256)
            serverSocket = ss
            executor.execute {
                while (running.get()) {
                    try {
                        // Closing the server socket in stop makes accept throw, which is how this
                        // loop exits.
                        val client = ss.accept()
                        client.tcpNoDelay = true
                        executor.execute { handleClient(client) }
                    } catch (e: Exception) {
                        // While still running, an accept failure is ignored and the loop tries
                        // again.
                        if (!running.get()) break
                    }
                }
            }
        }
        return listeningPort
    }

    /**
     * Only connections that read upstreamRef afterwards see the new config; tunnels already
     * established keep their upstream socket.
     */
    fun updateUpstream(newConfig: UpstreamConfig) {
        upstreamRef.set(newConfig)
    }

    fun stop() {
        if (running.compareAndSet(true, false)) {
            try { serverSocket?.close() } catch (_: Exception) {}
            serverSocket = null
            executor.shutdownNow()
            openSockets.forEach { try { it.close() } catch (_: Exception) {} }
        }
    }

    /**
     * Handles one accepted client end to end: reads the first byte to pick a protocol, lets the
     * front end build an upstream tunnel, then relays until both directions finish. The finally
     * block closes and untracks both sockets on every path.
     */
    private fun handleClient(client: Socket) {
        var upstream: Socket? = null
        openSockets.add(client)
        try {
            // The 20 s read timeout covers only the handshake; it is cleared to 0 once the tunnel
            // is up, so idle tunnels are not cut.
            client.soTimeout = 20_000
            // The same buffered stream goes to the front end and then to the relay, so bytes the
            // client sent right after its handshake that already sit in the buffer are still
            // forwarded.
            val cIn: InputStream = BufferedInputStream(client.getInputStream())
            val cOut: OutputStream = client.getOutputStream()
            val first = cIn.read()
            if (first < 0) return
            // With no upstream configured the client is simply closed by the finally block.
            val cfg = upstreamRef.get() ?: return
            // A leading 0x05 is the SOCKS5 version byte. Anything else is taken as the start of an
            // HTTP request line and handed over, because it has already been consumed.
            upstream = if (first == 0x05) {
                handleLocalSocks5(cIn, cOut, cfg)
            } else {
                handleLocalHttp(first, cIn, cOut, cfg)
            }
            if (upstream == null) return
            openSockets.add(upstream)
            client.soTimeout = 0
            upstream.soTimeout = 0
            val ups = upstream
            val upIn = ups.getInputStream()
            val upOut = ups.getOutputStream()
            // This task copies client bytes to the upstream, then half-closes the upstream's
            // output so the server sees end of stream while its replies can still arrive.
            val upToClient = executor.submit {
                pipeBytes(cIn, upOut, totalTxBytes)
                try { ups.shutdownOutput() } catch (_: Exception) {}
            }
            // The current thread copies upstream replies to the client. When they end, the client
            // output is half-closed and the thread waits for the other direction before the
            // finally block closes both sockets.
            pipeBytes(upIn, cOut, totalRxBytes)
            try { client.shutdownOutput() } catch (_: Exception) {}
            try { upToClient.get() } catch (_: Exception) {}
        } catch (_: Exception) {
            // ignore
        } finally {
            try { client.close() } catch (_: Exception) {}
            try { upstream?.close() } catch (_: Exception) {}
            openSockets.remove(client); upstream?.let { openSockets.remove(it) }
        }
    }

    // ── Local client talks SOCKS5 ────────────────────────────────

    private fun handleLocalSocks5(cIn: InputStream, cOut: OutputStream, cfg: UpstreamConfig): Socket? {
        // Greeting
        val nMeth = cIn.read()
        // The version byte was already consumed by handleClient, so this is the method count. The
        // offered methods are read and discarded because no-auth is always answered.
        if (nMeth <= 0) return null
        readExact(cIn, nMeth)
        // Reply NO AUTH (we don't need local auth on loopback).
        cOut.write(byteArrayOf(0x05, 0x00))
        cOut.flush()
        // CONNECT request
        val hdr = readExact(cIn, 4)
        // The four header bytes are version, command, reserved and address type. The address is
        // read before the command is checked, so the request is fully consumed before any reply.
        val cmd = hdr[1].toInt() and 0xff
        val atyp = hdr[3].toInt() and 0xff
        val host = when (atyp) {
            0x01 -> {
                val raw = readExact(cIn, 4)
                InetAddress.getByAddress(raw).hostAddress ?: return null
            }
            0x03 -> {
                // Domain form: one length byte followed by that many ASCII bytes; a zero length
                // aborts.
                val n = cIn.read()
                if (n <= 0) return null
                val raw = readExact(cIn, n)
                String(raw, StandardCharsets.US_ASCII)
            }
            0x04 -> {
                // IPv6 targets are consumed and refused.
                readExact(cIn, 16)
                readExact(cIn, 2)
                // Reply code 0x08 means address type not supported. Every reply here has the
                // 10-byte form with an IPv4 type and a zero address and port.
                cOut.write(byteArrayOf(0x05, 0x08, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                cOut.flush()
                return null
            }
            else -> return null
        }
        val portBuf = readExact(cIn, 2)
        // Big-endian port, e.g. bytes 0x01 0xBB give 1*256 + 187 = 443.
        val port = ((portBuf[0].toInt() and 0xff) shl 8) or (portBuf[1].toInt() and 0xff)
        if (cmd != 0x01) {
            // Only TCP CONNECT supported in this bridge.
            cOut.write(byteArrayOf(0x05, 0x07, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            cOut.flush()
            return null
        }
        val ups = connectThroughUpstream(cfg, host, port)
        if (ups == null) {
            // Reply code 0x04 means host unreachable, sent when every upstream dial attempt
            // failed.
            cOut.write(byteArrayOf(0x05, 0x04, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            cOut.flush()
            return null
        }
        // Success reply; after it the client may start sending tunnel data.
        cOut.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
        cOut.flush()
        return ups
    }

    // ── Local client talks HTTP ──────────────────────────────────

    private fun handleLocalHttp(firstByte: Int, cIn: InputStream, cOut: OutputStream, cfg: UpstreamConfig): Socket? {
        // Read request line + headers up to \r\n\r\n (at most 32 KB).
        val sb = ByteArrayOutputStream(512)
        sb.write(firstByte)
        // Reads one byte at a time so nothing past the blank line is taken from the stream, and a
        // request body stays in cIn for the relay. If 32768 bytes arrive without a blank line, the
        // loop stops and whatever was read is parsed.
        while (sb.size() < 32_768) {
            val b = cIn.read()
            if (b < 0) return null
            sb.write(b)
            val arr = sb.toByteArray()
            if (arr.size >= 4 &&
                arr[arr.size - 4] == '\r'.code.toByte() &&
                arr[arr.size - 3] == '\n'.code.toByte() &&
                arr[arr.size - 2] == '\r'.code.toByte() &&
                arr[arr.size - 1] == '\n'.code.toByte()
            ) break
        }
        val raw = sb.toByteArray().toString(StandardCharsets.US_ASCII)
        val lines = raw.split("\r\n")
        if (lines.isEmpty()) return null
        val parts = lines[0].split(' ', limit = 3)
        if (parts.size < 2) return null
        val method = parts[0]; val target = parts[1]; val httpVer = if (parts.size > 2) parts[2] else "HTTP/1.1"

        if (method.equals("CONNECT", ignoreCase = true)) {
            // target form: host:port
            val colon = target.lastIndexOf(':')
            // Splits on the last colon, e.g. "example.com:8443" gives example.com and 8443. No
            // colon, or a non-numeric port, falls back to 443.
            val host = if (colon > 0) target.substring(0, colon) else target
            val port = if (colon > 0) target.substring(colon + 1).toIntOrNull() ?: 443 else 443
            // On failure a 502 is written, and handleClient's finally block then closes the
            // client.
            val ups = connectThroughUpstream(cfg, host, port) ?: run {
                cOut.write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".toByteArray(StandardCharsets.US_ASCII))
                cOut.flush()
                return null
            }
            // After this reply the connection carries raw tunnel bytes with no further HTTP
            // parsing.
            cOut.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray(StandardCharsets.US_ASCII))
            cOut.flush()
            return ups
        }

        // Plain HTTP request through a regular HTTP proxy.
        val url = try { URI(target) } catch (_: Exception) { return null }
        val host = url.host ?: return null
        val port = if (url.port > 0) url.port else 80
        val path = (url.rawPath?.ifEmpty { "/" } ?: "/") + (if (url.rawQuery.isNullOrEmpty()) "" else "?" + url.rawQuery)
        // Only a configured or already detected SOCKS5 upstream takes the SOCKS branch.
        // Auto-detect with nothing cached goes to the HTTP forward path without probing.
        val protocol = resolveEffectiveProtocol(cfg)
        if (protocol == 2) {
            // Convert HTTP-forwarding into a SOCKS5 dial, then forward
            // the request in origin form onto the SOCKS5 tunnel.
            val ups = dialSocks5Upstream(cfg, host, port) ?: return null
            val newReq = StringBuilder()
            // The origin server receives this directly over the SOCKS5 tunnel, so the request line
            // carries the path rather than the absolute URL.
            newReq.append("$method $path $httpVer\r\n")
            for (i in 1 until lines.size) {
                val l = lines[i]
                // Blank lines, including those left by the trailing CRLFs, are dropped, and one
                // terminating blank line is added after the loop.
                if (l.isEmpty()) continue
                // Every Proxy- header is dropped, since no HTTP proxy sits on this path.
                if (l.startsWith("Proxy-", ignoreCase = true)) continue
                newReq.append(l).append("\r\n")
            }
            newReq.append("\r\n")
            // Send via SOCKS5 tunnel.
            val toSend = newReq.toString().toByteArray(StandardCharsets.US_ASCII)
            ups.getOutputStream().write(toSend)
            ups.getOutputStream().flush()
            // This is written directly rather than through pipeBytes, so it is added to the tx
            // counter here.
            totalTxBytes.addAndGet(toSend.size.toLong())
            return ups
        }
        // HTTP / unknown -> HTTP forward
        val ups = openOutboundSocket(cfg.host, cfg.port) ?: return null
        val fwd = StringBuilder()
        // The absolute target is kept because the upstream HTTP proxy needs it to reach the
        // origin.
        fwd.append("$method $target $httpVer\r\n")
        for (i in 1 until lines.size) {
            val l = lines[i]
            if (l.isEmpty()) continue
            // Drop client-supplied Proxy-Authorization, we add ours below.
            if (l.startsWith("Proxy-Authorization:", ignoreCase = true)) continue
            fwd.append(l).append("\r\n")
        }
        // With an empty username no Proxy-Authorization header is sent at all.
        if (cfg.username.isNotEmpty()) {
            val creds = "${cfg.username}:${cfg.password}".toByteArray(StandardCharsets.UTF_8)
            val b64 = Base64.encodeToString(creds, Base64.NO_WRAP)
            fwd.append("Proxy-Authorization: Basic $b64\r\n")
        }
        fwd.append("\r\n")
        val out = fwd.toString().toByteArray(StandardCharsets.US_ASCII)
        ups.getOutputStream().write(out)
        ups.getOutputStream().flush()
        totalTxBytes.addAndGet(out.size.toLong())
        return ups
    }

    // ── Upstream connection (with auto-detection) ────────────────
    // Protocol values: 0 = auto-detect, 1 = HTTP, 2 = SOCKS5.

    private fun resolveEffectiveProtocol(cfg: UpstreamConfig): Int {
        // A configured protocol always wins. For 0, the cached detection result for this host:port
        // is used, or 0 when nothing is cached.
        if (cfg.protocol != 0) return cfg.protocol
        val key = "${cfg.host}:${cfg.port}"
        return detectedProtocols[key] ?: 0
    }

    /**
     * Returns a socket that has finished its upstream handshake for targetHost:targetPort, or
     * null. With protocol 0 and no cache entry it tries HTTP CONNECT, then SOCKS5, and caches
     * whichever succeeds first. If both fail nothing is cached, so the next connection probes
     * again. The key is only host:port, so a config that keeps both reuses the cached result.
     */
    private fun connectThroughUpstream(cfg: UpstreamConfig, targetHost: String, targetPort: Int): Socket? {
        val effective = resolveEffectiveProtocol(cfg)
        if (effective == 1) return dialHttpConnect(cfg, targetHost, targetPort)
        if (effective == 2) return dialSocks5Upstream(cfg, targetHost, targetPort)
        // Unknown -> auto-detect.
        val key = "${cfg.host}:${cfg.port}"
        val httpSock = dialHttpConnect(cfg, targetHost, targetPort)
        if (httpSock != null) {
            detectedProtocols[key] = 1
            return httpSock
        }
        val socksSock = dialSocks5Upstream(cfg, targetHost, targetPort)
        if (socksSock != null) {
            detectedProtocols[key] = 2
            return socksSock
        }
        return null
    }

    /**
     * bind(null) gives the socket a local ephemeral address, and protectSocket runs before
     * connect. Its result and any exception it throws are ignored. Connect times out after 10 s,
     * and handshake reads time out after 12 s.
     */
    private fun openOutboundSocket(host: String, port: Int): Socket? {
        val s = Socket()
        try {
            s.bind(null)
            try { protectSocket(s) } catch (_: Exception) {}
            s.tcpNoDelay = true
            s.soTimeout = 12000
            s.connect(InetSocketAddress(host, port), 10000)
            return s
        } catch (e: Exception) {
            try { s.close() } catch (_: Exception) {}
            return null
        }
    }

    private fun dialHttpConnect(cfg: UpstreamConfig, targetHost: String, targetPort: Int): Socket? {
        val ups = openOutboundSocket(cfg.host, cfg.port) ?: return null
        try {
            // A bare IPv6 literal is bracketed, e.g. "::1" with port 443 becomes "[::1]:443".
            // Hostnames and already bracketed forms are used as they are.
            val targetAddr = if (targetHost.contains(":") && !targetHost.startsWith("[")) {
                "[$targetHost]:$targetPort"
            } else {
                "$targetHost:$targetPort"
            }
            val sb = StringBuilder()
            sb.append("CONNECT ").append(targetAddr).append(" HTTP/1.1\r\n")
            sb.append("Host: ").append(targetAddr).append("\r\n")
            if (cfg.username.isNotEmpty()) {
                val creds = "${cfg.username}:${cfg.password}".toByteArray(StandardCharsets.UTF_8)
                val b64 = Base64.encodeToString(creds, Base64.NO_WRAP)
                sb.append("Proxy-Authorization: Basic ").append(b64).append("\r\n")
            }
            sb.append("Proxy-Connection: keep-alive\r\n\r\n")
            ups.getOutputStream().write(sb.toString().toByteArray(StandardCharsets.US_ASCII))
            ups.getOutputStream().flush()
            // Read response headers (until \r\n\r\n) with a 4KB ceiling.
            val buf = ByteArray(4096)
            var len = 0
            val inp = ups.getInputStream()
            // The response is read one byte at a time from the raw stream, so nothing after the
            // header block is consumed and the tunnel data that follows stays on the socket. If no
            // blank line arrives within 4096 bytes, the loop stops and only the status line is
            // checked.
            while (len < buf.size) {
                val b = inp.read()
                if (b == -1) throw IllegalStateException("EOF from HTTP upstream")
                buf[len++] = b.toByte()
                if (len >= 4 && buf[len-4] == '\r'.code.toByte() &&
                    buf[len-3] == '\n'.code.toByte() &&
                    buf[len-2] == '\r'.code.toByte() &&
                    buf[len-1] == '\n'.code.toByte()) break
            }
            // A status line such as "HTTP/1.1 200 Connection established" passes. Any other status
            // closes the socket and returns null.
            val statusLine = String(buf, 0, len, StandardCharsets.US_ASCII)
                .lineSequence().firstOrNull() ?: ""
            // Only a status line containing " 200" counts as success.
            if (!statusLine.contains(" 200")) {
                ups.close()
                return null
            }
            return ups
        } catch (_: Exception) {
            try { ups.close() } catch (_: Exception) {}
            return null
        }
    }

    private fun dialSocks5Upstream(cfg: UpstreamConfig, targetHost: String, targetPort: Int): Socket? {
        val ups = openOutboundSocket(cfg.host, cfg.port) ?: return null
        try {
            val out = ups.getOutputStream()
            val inp = ups.getInputStream()
            // Greeting
            if (cfg.username.isNotEmpty()) {
                // Offers no-auth plus username/password when a username is set, and otherwise only
                // no-auth. The server's choice decides whether the auth step below runs.
                out.write(byteArrayOf(0x05, 0x02, 0x00, 0x02))
            } else {
                out.write(byteArrayOf(0x05, 0x01, 0x00))
            }
            out.flush()
            val sel = readExact(inp, 2)
            if (sel[0] != 0x05.toByte()) { ups.close(); return null }
            val chosen = sel[1].toInt() and 0xff
            // 0xff means the server accepted none of the offered methods.
            if (chosen == 0xff) { ups.close(); return null }
            if (chosen == 0x02) {
                val uname = cfg.username.toByteArray(StandardCharsets.UTF_8)
                val pwd = cfg.password.toByteArray(StandardCharsets.UTF_8)
                // Username/password request layout: version 1, a length byte and the username,
                // then a length byte and the password. For example "ab" and "xyz" give 3 + 2 + 3 =
                // 8 bytes.
                val auth = ByteArray(3 + uname.size + pwd.size)
                auth[0] = 0x01
                auth[1] = uname.size.toByte()
                System.arraycopy(uname, 0, auth, 2, uname.size)
                auth[2 + uname.size] = pwd.size.toByte()
                System.arraycopy(pwd, 0, auth, 3 + uname.size, pwd.size)
                out.write(auth); out.flush()
                val r = readExact(inp, 2)
                // The second reply byte is the status; anything other than 0 rejects the login.
                if (r[1] != 0x00.toByte()) { ups.close(); return null }
            }
            // CONNECT
            val hostBytes = targetHost.toByteArray(StandardCharsets.US_ASCII)
            // The target always goes as a domain-type address (0x03) carrying its text, so the
            // upstream resolves it. For example an 11-byte host gives a 7 + 11 = 18 byte request
            // ending in the big-endian port.
            val req = ByteArray(7 + hostBytes.size)
            req[0] = 0x05; req[1] = 0x01; req[2] = 0x00; req[3] = 0x03
            req[4] = hostBytes.size.toByte()
            System.arraycopy(hostBytes, 0, req, 5, hostBytes.size)
            req[5 + hostBytes.size] = ((targetPort shr 8) and 0xff).toByte()
            req[6 + hostBytes.size] = (targetPort and 0xff).toByte()
            out.write(req); out.flush()
            val rep = readExact(inp, 4)
            // The reply header holds version, status, reserved byte and address type; a nonzero
            // status closes the socket.
            if (rep[1] != 0x00.toByte()) { ups.close(); return null }
            // consume bnd addr
            when (rep[3].toInt() and 0xff) {
                // The bound address and port are drained so the stream starts at tunnel data: IPv4
                // takes 4 + 2 = 6 bytes, IPv6 16 + 2 = 18, and a domain its length plus 2. An
                // unknown type drains nothing.
                0x01 -> readExact(inp, 6)
                0x03 -> { val n = inp.read(); if (n > 0) readExact(inp, n + 2) }
                0x04 -> readExact(inp, 18)
            }
            return ups
        } catch (_: Exception) {
            try { ups.close() } catch (_: Exception) {}
            return null
        }
    }

    // ── Helpers ──────────────────────────────────────────────────

    private fun pipeBytes(inp: InputStream, out: OutputStream, counter: AtomicLong) {
        // Copies in 32 KB chunks, each flushed at once so interactive traffic is not held back.
        // The counter grows only after a chunk has been written.
        val buf = ByteArray(32 * 1024)
        // Ends on end of stream, or after the next read returns once stop clears running. A read
        // or write error propagates to the caller.
        while (running.get()) {
            val n = inp.read(buf)
            if (n <= 0) break
            out.write(buf, 0, n)
            out.flush()
            counter.addAndGet(n.toLong())
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked. End of stream before count
     * bytes throws, which the dial helpers turn into null and handleClient into a closed client. A
     * count of 0 returns an empty array.
     */
    private fun readExact(inp: InputStream, count: Int): ByteArray {
        val buf = ByteArray(count)
        var read = 0
        while (read < count) {
            val n = inp.read(buf, read, count - read)
            if (n <= 0) throw IllegalStateException("Unexpected EOF")
            read += n
        }
        return buf
    }
}
