package com.eltetor

import com.eltetor.examples.idleUntil
import com.eltetor.mobileAdsSdk.EltetorMobileAds
import com.eltetor.mobileAdsSdk.EltetorMobileAds.InitializationStatus
import org.robolectric.RuntimeEnvironment

/** Initializes the SDK with [apiKey] as the adapter would; returns the statuses and messages. */
fun initializeSdk(apiKey: String): List<Pair<InitializationStatus, String?>> {
    val statuses = mutableListOf<Pair<InitializationStatus, String?>>()
    // "1.8.0" and "AppLovin" are passed as the adapter passes them.
    EltetorMobileAds.initialize(RuntimeEnvironment.getApplication(), apiKey, "1.8.0", "AppLovin") { status, message ->
        statuses += status to message
    }
    // Returns once two statuses have arrived; any later one is not in the list.
    idleUntil { statuses.size == 2 }
    return statuses
}
