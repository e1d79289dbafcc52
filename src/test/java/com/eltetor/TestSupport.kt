package com.eltetor

import android.os.Looper
import com.eltetor.mobileAdsSdk.EltetorMobileAds
import com.eltetor.mobileAdsSdk.EltetorMobileAds.InitializationStatus
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Android creates the manifest's providers when the app starts; Robolectric creates one when its
 * authority is first asked for, so this asks, as the app's start would.
 */
fun startDataDogProvider() {
    RuntimeEnvironment.getApplication().contentResolver
        .acquireContentProviderClient("fgs.com.simulation.datadogprovider")
}

/** Runs the main looper while background work goes on, until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Initializes the SDK with [apiKey] as the adapter would; returns the statuses and messages. */
fun initializeSdk(apiKey: String): List<Pair<InitializationStatus, String?>> {
    val statuses = mutableListOf<Pair<InitializationStatus, String?>>()
    EltetorMobileAds.initialize(RuntimeEnvironment.getApplication(), apiKey, "1.8.0", "AppLovin") { status, message ->
        statuses += status to message
    }
    idleUntil { statuses.size == 2 }
    return statuses
}
