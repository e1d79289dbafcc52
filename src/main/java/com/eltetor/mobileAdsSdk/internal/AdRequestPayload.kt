package com.eltetor.mobileAdsSdk.internal

/**
 * Contains all the information about the ad request
 *
 * @constructor
 * @param ad_unit_id
 * @param adapter_version
 * @param adapter_name
 * @param app_version
 * @param app_bundle
 * @param device Contains some info about the user device
 */
internal class AdRequestPayload(
    val ad_unit_id: String,
    val adapter_version: String,
    val adapter_name: String,
    val app_version: String,
    val app_bundle: String,
    val device: DeviceInfo
) { override fun toString() = """{"ad_unit_id":"$ad_unit_id","adapter_version":"$adapter_version","adapter_name":"$adapter_name","app_version":"$app_version","app_bundle":"$app_bundle","device":$device}""" }
