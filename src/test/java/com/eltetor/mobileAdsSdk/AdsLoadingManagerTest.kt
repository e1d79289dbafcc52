/*
 * A Robolectric test checks that AdsLoadingManager keeps at most one ad per unit id. Adding for a
 * known unit replaces the stored ad, adding null leaves the stored ad alone, and removeAd returns
 * the stored ad and clears its entry.
 */
package com.eltetor.mobileAdsSdk

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AdsLoadingManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun keepsOneAdPerUnitAndIgnoresNull() {
        val interstitial = EltetorInterstitialAd("unit-a", app)
        val rewarded = EltetorRewardedAd("unit-b", app)
        AdsLoadingManager.addAd(interstitial, "unit-a")
        AdsLoadingManager.addAd(rewarded, "unit-b")
        assertSame(interstitial, AdsLoadingManager.getAd("unit-a"))

        val newer = EltetorInterstitialAd("unit-a", app)
        AdsLoadingManager.addAd(newer, "unit-a")
        // The null is ignored, so unit-b keeps its rewarded ad.
        AdsLoadingManager.addAd(null, "unit-b")
        assertSame(newer, AdsLoadingManager.getAd("unit-a"))
        assertSame(rewarded, AdsLoadingManager.getAd("unit-b"))

        assertSame(newer, AdsLoadingManager.removeAd("unit-a"))
        assertNull(AdsLoadingManager.getAd("unit-a"))
    }
}
