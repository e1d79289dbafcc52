package com.eltetor.mobileAdsSdk.internal

import org.json.JSONObject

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
     * String values are quoted and escaped as JSON strings, so a quote or backslash in a field,
     * such as the user agent, stays valid JSON. Width and height are emitted unquoted as numbers.
     */
    override fun toString(): String {
        // Keys appear in this order. For example, width 1080 and height 1920 give
        // "screen":{"width":1080,"height":1920}, and a model a"b gives "model":"a\"b".
        return "{\"manufacturer\":${JSONObject.quote(manufacturer)}," +
                "\"model\":${JSONObject.quote(model)}," +
                "\"os_type\":${JSONObject.quote(osType)}," +
                "\"os_version\":${JSONObject.quote(osVersion)}," +
                "\"language\":${JSONObject.quote(language)}," +
                "\"carrier\":${JSONObject.quote(carrier)}," +
                "\"connection_type\":${JSONObject.quote(connectionType)}," +
                "\"user_agent\":${JSONObject.quote(userAgent)}," +
                "\"advertising_id\":${JSONObject.quote(advertisingId)}," +
                "\"screen\":{\"width\":$width,\"height\":$height}}"
    }
}
