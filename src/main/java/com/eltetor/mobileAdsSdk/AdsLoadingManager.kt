/*
 * Holds loaded ads keyed by unit id in one shared map; getAd reads without removing, while
 * removeAd takes the ad out.
 */
package com.eltetor.mobileAdsSdk

import com.eltetor.mobileAdsSdk.utils.BMALog

object AdsLoadingManager {

    @JvmField
    val loadedAds = LinkedHashMap<String, EltetorAd>()

    @JvmStatic
    fun addAd(ad: EltetorAd?, unitId: String) {
        BMALog.d("BMAS", "Adding ad with hashCode: ${ad.hashCode()} and unit id: $unitId", "12345")
        // A null ad is skipped, keeping any stored ad; a non-null one replaces the earlier ad for
        // that unit id.
        if (ad != null){
            loadedAds[unitId] = ad
        }
    }

    @JvmStatic
    fun getAd(unitId: String) : EltetorAd? {
        BMALog.d("BMAS", "Requesting ad with unit id: $unitId", "12345")
        return loadedAds[unitId]
    }

    @JvmStatic
    fun removeAd(unitId: String) : EltetorAd? {
        return loadedAds.remove(unitId)
    }

}
