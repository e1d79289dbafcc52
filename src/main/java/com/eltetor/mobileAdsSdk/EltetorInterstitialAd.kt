/*
 * Subclass of EltetorAd for interstitial ads, built with false as the third constructor argument.
 */
package com.eltetor.mobileAdsSdk

import android.content.Context

class EltetorInterstitialAd(adUnitId: String, context: Context) : EltetorAd(adUnitId, context, false) {

    /**
     * Takes only this class's AdListener type and passes it on to the base implementation.
     */
    fun setAdListener(listener: AdListener) {
        super.setAdListener(listener)
    }

    abstract class AdListener : EltetorAd.BaseAdListener
}
