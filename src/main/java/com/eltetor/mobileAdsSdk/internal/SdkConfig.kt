/*
 * Parses a JSON config string into typed settings once, at construction. Missing keys fall back to
 * defaults: false for can_continue, INFO for the log level, 15000 for each timeout, and true for
 * omsdk. Malformed JSON makes the constructor throw.
 */
package com.eltetor.mobileAdsSdk.internal

import org.json.JSONObject

internal class SdkConfig(jsonString: String) {
    val canContinue: Boolean
    val logLevel: LogLevel
    val loadTimeout: Int
    val readTimeout: Int
    val maxTimeout: Int
    val omsdkEnabled: Boolean

    init {
        val jsonObject = JSONObject(jsonString)
        canContinue = jsonObject.optBoolean("can_continue")
        logLevel = LogLevel.fromValue(jsonObject.optInt("datadog", LogLevel.INFO.value))

        val timeouts = jsonObject.optJSONObject("timeouts")
        loadTimeout = timeouts?.optInt("load", 15000) ?: 15000
        readTimeout = timeouts?.optInt("read", 15000) ?: 15000
        maxTimeout = timeouts?.optInt("max", 15000) ?: 15000

        omsdkEnabled = jsonObject.optBoolean("omsdk", true)
    }
}
