/*
 * Checks EltetorMediationAdapter against MaxListener's recorded callbacks. Each test starts from a
 * successful initialize, then drives a load through the player page's bridge, then a show, and
 * compares the whole list of callbacks in order. AdServerStub is started once before the class and
 * stopped once after it. max.calls is cleared after initialize, so each expected list holds only
 * that test's own callbacks, and the count-based waits start from zero.
 */
package com.eltetor.adapter

import android.app.Activity
import android.os.Bundle
import com.eltetor.examples.MaxListener
import com.eltetor.examples.MaxParameters
import com.eltetor.examples.PlayerPage
import com.eltetor.examples.appLovinSdk
import com.eltetor.examples.field
import com.eltetor.examples.fullscreenStartedBy
import com.eltetor.examples.idleUntil
import com.eltetor.examples.playerPageOf
import com.eltetor.examples.startDataDogProvider
import com.eltetor.mobileAdsSdk.EltetorAd
import com.eltetor.stubs.AdServerStub
import org.greenrobot.eventbus.EventBus
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class EltetorMediationAdapterTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = AdServerStub.start()
        @AfterClass @JvmStatic fun stopServer() = AdServerStub.stop()
    }

    private val max = MaxListener()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var adapter: EltetorMediationAdapter

    @Before
    fun initialize() {
        startDataDogProvider()
        adapter = EltetorMediationAdapter(appLovinSdk())
        adapter.initialize(MaxParameters(serverParameters = Bundle().apply { putString("app_id", "test-app-key") }), activity, max)
        // Initialize reports asynchronously, so the wait is for exactly two callbacks, and the
        // assertion then fixes their order.
        idleUntil { max.calls.size == 2 }
        assertEquals(listOf("onCompletion(INITIALIZING)", "onCompletion(INITIALIZED_SUCCESS)"), max.calls)
        // Clearing the list makes each test's expected list begin at that test's first callback.
        max.calls.clear()
    }

    /** Loads the ad as the player page would report it; returns its page. */
    private fun loadedPage(field: String, unit: String): PlayerPage {
        // The field holds the ad that the preceding load call created; playerPageOf waits until
        // its web view exists.
        val page = playerPageOf(adapter.field<EltetorAd>(field))
        // Only the text before the first quote is compared, because the call's quoted argument
        // varies with the unit. For example, "interstitial-unit" gives an argument containing
        // interstitial-unit.xml.
        assertEquals("javascript:SetIsAndroid(true); RequestAd(", page.finishLoading().substringBefore('"'))
        assertTrue(page.lastLoaded.contains("$unit.xml"))
        page.player.onAdLoaded()
        return page
    }

    @Test
    fun anInterstitialLoadsAndShows() {
        adapter.loadInterstitialAd(MaxParameters("interstitial-unit"), activity, max)
        val page = loadedPage("interstitialAd", "interstitial-unit")
        adapter.showInterstitialAd(MaxParameters("interstitial-unit"), activity, max)
        // show only asks the activity to start the fullscreen one; building it here gives the
        // click-through an activity to start from.
        val fullscreen = fullscreenStartedBy(activity)
        page.player.onAdStarted()
        page.player.onAdImpression()
        page.player.onAdClickThru("https://www.eltetor.com/landing")
        assertEquals("https://www.eltetor.com/landing", shadowOf(fullscreen.get()).nextStartedActivity.dataString)
        page.player.onPlayerUserClose()
        // After the close, the ad counts as used, so a second show fails with code 1 and "Ad was
        // not loaded".
        adapter.showInterstitialAd(MaxParameters("interstitial-unit"), activity, max)

        assertEquals(
            listOf(
                "onInterstitialAdLoaded", "onInterstitialAdDisplayed", "onInterstitialAdClicked", "onInterstitialAdHidden",
                "onInterstitialAdDisplayFailed(1: Ad was not loaded)"
            ),
            max.calls
        )
        // Closing from the page must have finished the fullscreen activity.
        assertTrue(fullscreen.get().isFinishing)
    }

    @Test
    fun aRewardedAdRewards() {
        adapter.loadRewardedAd(MaxParameters("rewarded-unit"), activity, max)
        val page = loadedPage("rewardedAd", "rewarded-unit")
        adapter.showRewardedAd(MaxParameters("rewarded-unit"), activity, max)
        fullscreenStartedBy(activity)
        page.player.onAdStarted()
        page.player.onAdImpression()
        page.player.onAdVideoStart()
        page.player.onAdVideoComplete()
        page.player.onAllAdsCompleted()
        page.player.onPlayerUserClose()

        // The reward comes after the video completes and before the ad is hidden, and the list
        // fixes that order.
        assertEquals(
            listOf(
                "onRewardedAdLoaded", "onRewardedAdDisplayed", "onRewardedAdVideoStarted",
                "onRewardedAdVideoCompleted", "onUserRewarded", "onRewardedAdHidden"
            ),
            max.calls
        )
    }

    @Test
    fun onDestroyLetsGoOfALoadedAd() {
        adapter.loadInterstitialAd(MaxParameters("interstitial-unit"), activity, max)
        loadedPage("interstitialAd", "interstitial-unit")
        val ad = adapter.field<EltetorAd>("interstitialAd")
        adapter.onDestroy()
        // onDestroy must unregister the loaded ad from the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(ad))
    }

    @Test
    fun failuresCarryTheAdaptersErrorCodes() {
        // Load failures arrive asynchronously and are awaited by count, while each failed show
        // adds its callback without a wait. Codes differ by format and step: 2 and 1 for the
        // interstitial's load and show, 4 and 3 for the rewarded ad's.
        adapter.loadInterstitialAd(MaxParameters("empty-unit"), activity, max)
        idleUntil { max.calls.size == 1 }
        adapter.showInterstitialAd(MaxParameters("empty-unit"), activity, max)
        adapter.loadRewardedAd(MaxParameters("empty-unit"), activity, max)
        idleUntil { max.calls.size == 3 }
        adapter.showRewardedAd(MaxParameters("empty-unit"), activity, max)

        // The server's 204 No Content reply for empty-unit is carried into the load error's
        // message.
        val noAds = "No ads available. Response code: 204; Message: No Content"
        assertEquals(
            listOf(
                "onInterstitialAdLoadFailed(2: $noAds)", "onInterstitialAdDisplayFailed(1: Ad was not loaded)",
                "onRewardedAdLoadFailed(4: $noAds)", "onRewardedAdDisplayFailed(3: Ad was not loaded)"
            ),
            max.calls
        )
    }
}
