package com.eltetor.mobileAdsSdk.internal

import org.json.JSONObject

/**
 * @param jsonString containing the response of the ad endpoint to an ad request
 */
class VastResponse(jsonString: String) {
    /**
     * Throws JSONException if the text is not a JSON object. A missing key yields an empty string,
     * not null.
     */
    private val json = JSONObject(jsonString)
    val ad_request_id: String = json.optString("ad_request_id")
    val vastUrl: String = json.optString("vast_url")
}
