package com.zenbetec.change_proxy_mobile.vpn

import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** A loopback TCP server that runs [handler] on each connection in its own thread. */
class LoopbackServer(private val handler: (Socket) -> Unit) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    val connections = AtomicInteger()

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                connections.incrementAndGet()
                thread(isDaemon = true) { socket.use { try { handler(it) } catch (_: Exception) {} } }
            }
        }
    }

    override fun close() = server.close()
}

/** A target that sends back whatever it receives. */
fun echoServer() = LoopbackServer { it.getInputStream().copyTo(it.getOutputStream()) }

/**
 * An HTTP proxy that wants Basic [user]:[pass]: CONNECT relays to the target; any other request
 * is answered with a 200 whose body is the request head as the proxy received it.
 */
fun httpProxy(user: String, pass: String) = LoopbackServer { s ->
    val head = readHead(s.getInputStream())
    val lines = head.split("\r\n")
    val (method, target) = lines[0].split(" ")
    val out = s.getOutputStream()
    val auth = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
    if (auth !in lines) {
        out.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".toByteArray())
    } else if (method != "CONNECT") {
        out.write("HTTP/1.1 200 OK\r\nContent-Length: ${head.length}\r\n\r\n$head".toByteArray())
    } else {
        Socket(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()).use { t ->
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            relay(s, t)
        }
    }
}

/** A SOCKS5 proxy that wants username/password [user]:[pass] and a CONNECT to a domain. */
fun socks5Proxy(user: String, pass: String) = LoopbackServer { s ->
    val inp = DataInputStream(s.getInputStream())
    val out = s.getOutputStream()
    if (inp.readByte() != 5.toByte()) return@LoopbackServer
    val methods = ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) }
    if (2.toByte() !in methods) { out.write(byteArrayOf(5, -1)); return@LoopbackServer }
    out.write(byteArrayOf(5, 2))
    inp.readByte()
    val u = String(ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) })
    val p = String(ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) })
    if (u != user || p != pass) { out.write(byteArrayOf(1, 1)); return@LoopbackServer }
    out.write(byteArrayOf(1, 0))
    val req = ByteArray(4).also { inp.readFully(it) }
    if (req[1] != 1.toByte() || req[3] != 3.toByte()) return@LoopbackServer
    val host = String(ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) })
    val target = try { Socket(host, inp.readUnsignedShort()) } catch (_: Exception) {
        out.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)); return@LoopbackServer
    }
    target.use { out.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0)); relay(s, it) }
}

/** A closed loopback port: nothing listens there. */
fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

fun readHead(inp: InputStream): String {
    val sb = StringBuilder()
    while (!sb.endsWith("\r\n\r\n")) {
        val b = inp.read()
        if (b < 0) break
        sb.append(b.toChar())
    }
    return sb.toString()
}

private fun relay(a: Socket, b: Socket) {
    val back = thread(isDaemon = true) {
        try { b.getInputStream().copyTo(a.getOutputStream()); a.shutdownOutput() } catch (_: Exception) {}
    }
    try { a.getInputStream().copyTo(b.getOutputStream()); b.shutdownOutput() } catch (_: Exception) {}
    back.join()
}

/** Opens a SOCKS5 CONNECT through the bridge on [port]; returns the socket and the reply code. */
fun socks5Client(port: Int, atyp: Int, address: ByteArray, targetPort: Int, cmd: Int = 1): Pair<Socket, Int> {
    val s = Socket()
    s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000)
    s.soTimeout = 10_000
    val out = s.getOutputStream()
    val inp = DataInputStream(s.getInputStream())
    out.write(byteArrayOf(5, 1, 0))
    inp.readFully(ByteArray(2))
    val lengthPrefix = if (atyp == 3) byteArrayOf(address.size.toByte()) else byteArrayOf()
    out.write(byteArrayOf(5, cmd.toByte(), 0, atyp.toByte()) + lengthPrefix + address +
        byteArrayOf((targetPort shr 8).toByte(), targetPort.toByte()))
    val reply = ByteArray(10).also { inp.readFully(it) }
    return s to reply[1].toInt()
}

/** Sends [text] over [s] and reads as many bytes back. */
fun roundTrip(s: Socket, text: String): String {
    s.getOutputStream().write(text.toByteArray())
    return String(ByteArray(text.length).also { DataInputStream(s.getInputStream()).readFully(it) })
}

/** Waits up to [ms] for [condition]. */
fun waitFor(ms: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
    return true
}
