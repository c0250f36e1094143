package com.zenbetec.change_proxy_mobile.vpn

import java.io.DataInputStream
import java.net.InetAddress
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalSocksUpstreamBridgeTest {
    private val target = echoServer()
    private val http = httpProxy("alice", "s3cret")
    private val socks = socks5Proxy("bob", "pa:ss")
    private val bridge = LocalSocksUpstreamBridge({ true })

    @After
    fun tearDown() {
        bridge.stop()
        listOf(target, http, socks).forEach { it.close() }
    }

    private fun viaHttp(protocol: Int = 1) = UpstreamConfig("h", "127.0.0.1", http.port, "alice", "s3cret", protocol)
    private fun viaSocks(protocol: Int = 2) = UpstreamConfig("s", "127.0.0.1", socks.port, "bob", "pa:ss", protocol)

    private fun httpClient(port: Int, request: String): String {
        Socket(InetAddress.getLoopbackAddress(), port).use { s ->
            s.soTimeout = 10_000
            s.getOutputStream().write(request.toByteArray())
            s.shutdownOutput()
            return s.getInputStream().readBytes().decodeToString()
        }
    }

    @Test
    fun socks5ClientReachesDomainAndIpv4TargetsThroughBothUpstreamKinds() {
        val port = bridge.start(viaHttp())
        for (upstream in listOf(viaHttp(), viaSocks())) {
            bridge.updateUpstream(upstream)
            for ((atyp, address) in listOf(3 to "localhost".toByteArray(), 1 to byteArrayOf(127, 0, 0, 1))) {
                val (s, reply) = socks5Client(port, atyp, address, target.port)
                s.use {
                    assertEquals(0, reply)
                    assertEquals("ping-${upstream.name}", roundTrip(it, "ping-${upstream.name}"))
                }
            }
        }
        assertEquals(2, http.connections.get())
        assertEquals(2, socks.connections.get())
    }

    @Test
    fun socks5ClientRefusalsCarryTheirReplyCodes() {
        val port = bridge.start(viaHttp())
        assertEquals(8, socks5Client(port, 4, ByteArray(16), target.port).second)
        assertEquals(7, socks5Client(port, 1, byteArrayOf(127, 0, 0, 1), target.port, cmd = 2).second)
        bridge.updateUpstream(viaHttp().copy(password = "wrong"))
        assertEquals(4, socks5Client(port, 1, byteArrayOf(127, 0, 0, 1), target.port).second)
        bridge.updateUpstream(viaSocks().copy(port = closedPort()))
        assertEquals(4, socks5Client(port, 1, byteArrayOf(127, 0, 0, 1), target.port).second)
    }

    @Test
    fun httpClientConnectIsEstablishedOrAnsweredWith502() {
        val port = bridge.start(viaSocks())
        Socket(InetAddress.getLoopbackAddress(), port).use { s ->
            s.soTimeout = 10_000
            s.getOutputStream().write("CONNECT localhost:${target.port} HTTP/1.1\r\n\r\n".toByteArray())
            assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", readHead(s.getInputStream()))
            assertEquals("tls-bytes", roundTrip(s, "tls-bytes"))
        }
        bridge.updateUpstream(viaSocks().copy(username = "mallory"))
        val answer = httpClient(port, "CONNECT localhost:${target.port} HTTP/1.1\r\n\r\n")
        assertTrue(answer, answer.startsWith("HTTP/1.1 502 Bad Gateway"))
    }

    @Test
    fun plainHttpRequestIsForwardedAbsoluteToHttpUpstreamAndOriginFormThroughSocks5() {
        val port = bridge.start(viaHttp())
        val request = "GET http://localhost:${target.port}/a/b?q=1 HTTP/1.1\r\nHost: localhost\r\n" +
            "Proxy-Authorization: Basic Y2xpZW50OmNsaWVudA==\r\nProxy-Connection: keep-alive\r\n\r\n"
        val seenByHttpUpstream = httpClient(port, request)
        assertTrue(seenByHttpUpstream, seenByHttpUpstream.contains("\r\n\r\nGET http://localhost:${target.port}/a/b?q=1 HTTP/1.1\r\n"))
        assertTrue(seenByHttpUpstream.contains("Proxy-Authorization: Basic YWxpY2U6czNjcmV0\r\n"))
        assertFalse(seenByHttpUpstream.contains("Y2xpZW50OmNsaWVudA=="))

        bridge.updateUpstream(viaSocks())
        val seenByTarget = httpClient(port, request)
        assertEquals("GET /a/b?q=1 HTTP/1.1\r\nHost: localhost\r\n\r\n", seenByTarget)
    }

    @Test
    fun autoDetectUsesHttpFirstThenSocks5AndKeepsTheResult() {
        val port = bridge.start(viaHttp(protocol = 0))
        socks5Client(port, 1, byteArrayOf(127, 0, 0, 1), target.port).first.use { assertEquals("a", roundTrip(it, "a")) }
        assertEquals(1, http.connections.get())

        bridge.updateUpstream(viaSocks(protocol = 0))
        socks5Client(port, 1, byteArrayOf(127, 0, 0, 1), target.port).first.use { assertEquals("b", roundTrip(it, "b")) }
        assertEquals(2, socks.connections.get()) // the HTTP try, then SOCKS5
        socks5Client(port, 1, byteArrayOf(127, 0, 0, 1), target.port).first.use { assertEquals("c", roundTrip(it, "c")) }
        assertEquals(3, socks.connections.get()) // straight to SOCKS5
        assertEquals(1, http.connections.get())
    }

    @Test
    fun updateUpstreamSwitchesTheNextConnectionAndBytesAreCounted() {
        val port = bridge.start(viaHttp())
        val (first, _) = socks5Client(port, 3, "localhost".toByteArray(), target.port)
        bridge.updateUpstream(viaSocks())
        // The open connection stays on its upstream; the next one takes the new upstream.
        first.use { assertEquals("12345", roundTrip(it, "12345")) }
        socks5Client(port, 3, "localhost".toByteArray(), target.port).first.use {
            it.getOutputStream().write("abc".toByteArray())
            DataInputStream(it.getInputStream()).readFully(ByteArray(3))
        }
        assertEquals(1, http.connections.get())
        assertEquals(1, socks.connections.get())
        assertTrue(waitFor { bridge.totalTxBytes.get() == 8L && bridge.totalRxBytes.get() == 8L })
    }
}
