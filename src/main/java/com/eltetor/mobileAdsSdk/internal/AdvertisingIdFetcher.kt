/*
 * Reads the device's Google Advertising ID on the IO dispatcher. It returns the default string set
 * below when the ID is missing, when limit-ad-tracking is on, or when the lookup throws, so
 * callers always get a non-null value.
 */
package com.eltetor.mobileAdsSdk.internal

import android.content.Context
import com.eltetor.mobileAdsSdk.utils.BMALog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AdvertisingIdFetcher {

    /**
     * Fetch Advertising ID (Google Advertising ID)
     */
    suspend fun fetchAdvertisingId(context: Context): String {
        // getAdvertisingIdInfo blocks on a Play services connection and may not be called on the
        // main thread, so the work moves to IO.
        return withContext(Dispatchers.IO) {
            var advertisingId = "00000000-0000-0000-0000-000000000000"
            try {
                val adInfo: AdvertisingIdClient.Info =
                    AdvertisingIdClient.getAdvertisingIdInfo(context)

                // The real ID is used only when limit-ad-tracking is off and an ID is present.
                if (!adInfo.isLimitAdTrackingEnabled && adInfo.id != null) {
                    advertisingId = adInfo.id!!
                } else {
                    // fallback to "00000..." if the ID is not available or the user has opted out
                    BMALog.w(
                        "BMAS",
                        "Failed to get Advertising ID. IsLimitAdTrackingEnabled: ${adInfo.isLimitAdTrackingEnabled}; adInfo.id != null: ${adInfo.id != null}",
                    )
                }
            } catch (e: Exception) {
                // Any failure, such as Play services being unavailable, is only logged, and the
                // default value is kept.
                BMALog.w(
                    "BMAS",
                    "Failed to connect to Advertising ID provider. ${e.message}",
                )
            }
            return@withContext advertisingId
        }
    }

}
