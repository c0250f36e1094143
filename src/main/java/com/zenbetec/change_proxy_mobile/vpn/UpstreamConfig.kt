/*
 * Holds one upstream endpoint's name, host, port, credentials and integer protocol code, compared
 * by value.
 */
package com.zenbetec.change_proxy_mobile.vpn

data class UpstreamConfig(
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val protocol: Int
)
