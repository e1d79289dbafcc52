package com.eltetor.mobileAdsSdk.internal

/**
 * Class used to serialise the init request data
 *
 * @constructor
 * @param adapter_version
 * @param adapter_name
 * @param app_version
 * @param app_bundle
 * @param device
 */
internal class InitRequest(
    val adapter_version: String,
    val adapter_name: String,
    val app_version: String,
    val app_bundle: String,
    val device: DeviceInfo
) {
    /**
     * JSON is built by hand without escaping, so a quote in any field would break the output. The
     * device object is inserted via its own toString.
     */
    override fun toString() = """{"adapter_version":"$adapter_version","adapter_name":"$adapter_name","app_version":"$app_version","app_bundle":"$app_bundle","device":$device}"""
}
