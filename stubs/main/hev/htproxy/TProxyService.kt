// Stand-in for the hev-socks5-tunnel engine: the real one is a native library, built with the
// Android NDK and loaded through JNI, that turns the tun descriptor's packets into SOCKS5
// connections. It can't be had here, so this keeps only the three calls the service makes: start
// checks the YAML the service wrote and the descriptor, and keeps the running state.
package hev.htproxy

import java.io.File

object TProxyService {
    @Volatile private var running = false

    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        val socks5Port = try { socks5Port(File(configPath).readLines()) } catch (_: Exception) { null }
        running = socks5Port != null && socks5Port in 1..65535 && fd >= 0 && File("/proc/self/fd/$fd").exists()
        return running
    }

    @JvmStatic
    fun TProxyStopService() {
        running = false
    }

    @JvmStatic
    fun TProxyIsRunning(): Boolean = running

    /** The `port:` under the top-level `socks5:` section. */
    private fun socks5Port(lines: List<String>): Int? {
        var inSocks5 = false
        for (line in lines) {
            if (line.isNotBlank() && !line.startsWith(" ")) inSocks5 = line.trim() == "socks5:"
            else if (inSocks5 && line.trim().startsWith("port:")) return line.substringAfter(":").trim().toIntOrNull()
        }
        return null
    }
}
