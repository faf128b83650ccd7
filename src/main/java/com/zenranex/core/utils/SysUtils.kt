package com.zenranex.core.utils

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.security.MessageDigest

object SysUtils {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of text.
     */
    fun getMD5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }

    /**
     * The first non-loopback IPv4 address of this device, "" if there is none.
     */
    fun getLocalIpAddress(): String = findIpv4Interface()?.second ?: ""

    /**
     * The hardware address of the interface that holds getLocalIpAddress(), as "aa:bb:..", "" if none.
     */
    fun getLocalMacAddressFromIp(): String {
        val mac = findIpv4Interface()?.first?.hardwareAddress ?: return ""
        return mac.joinToString(":") { String.format("%02x", it) }
    }

    private fun findIpv4Interface(): Pair<NetworkInterface, String>? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (networkInterface in interfaces) {
                for (address in networkInterface.inetAddresses) {
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return Pair(networkInterface, address.hostAddress ?: continue)
                    }
                }
            }
        } catch (e: SocketException) {
            zenranexLog("SysUtils ${e.message}")
        }
        return null
    }
}
