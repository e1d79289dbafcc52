package com.eltetor.mobileAdsSdk.internal

/**
 * Device information, rendered as a JSON string by [toString].
 */
class DeviceInfo(
    private val manufacturer: String,
    private val model: String,
    private val osType: String,
    private val osVersion: String,
    private val language: String,
    private val carrier: String,
    private val connectionType: String,
    private val userAgent: String,
    private val advertisingId: String,
    private val width: Int,
    private val height: Int,
) {
    /**
     * Values are inserted without escaping, so a quote or backslash in any field, such as the user
     * agent, yields invalid JSON. Width and height are emitted unquoted as numbers.
     */
    override fun toString(): String {
        return "{\"manufacturer\":\"$manufacturer\"," +
                "\"model\":\"$model\"," +
                "\"os_type\":\"$osType\"," +
                "\"os_version\":\"$osVersion\"," +
                "\"language\":\"$language\"," +
                "\"carrier\":\"$carrier\"," +
                "\"connection_type\":\"$connectionType\"," +
                "\"user_agent\":\"$userAgent\"," +
                "\"advertising_id\":\"$advertisingId\"," +
                "\"screen\":{\"width\":$width,\"height\":$height}}"
    }
}
