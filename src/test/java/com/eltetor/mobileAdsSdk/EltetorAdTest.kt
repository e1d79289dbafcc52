/*
 * Robolectric tests drive EltetorInterstitialAd through load and show against AdServerStub, which
 * is started once for the class. Every listener callback is recorded as a string in calls, so both
 * the order and the message of each callback can be compared. newAd attaches the recording
 * listener. pageOf starts a load and waits for the ad's player page. shown goes on to finish the
 * page, report the load from the player, call showAd and wait for the fullscreen activity. Player
 * events reach the ad through PlayerJSInterface, as the page would send them.
 */
package com.eltetor.mobileAdsSdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.eltetor.examples.PlayerPage
import com.eltetor.examples.field
import com.eltetor.examples.fullscreenStartedBy
import com.eltetor.examples.idleUntil
import com.eltetor.examples.playerPageOf
import com.eltetor.initializeSdk
import com.eltetor.mobileAdsSdk.internal.AdEvent
import com.eltetor.mobileAdsSdk.player.PlayerJSInterface
import com.eltetor.stubs.AdServerStub
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
class EltetorAdTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = AdServerStub.start()
        @AfterClass @JvmStatic fun stopServer() = AdServerStub.stop()
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Callbacks append here in arrival order; assertions compare the whole list.
     */
    private val calls = mutableListOf<String>()

    private val listener = object : EltetorInterstitialAd.AdListener() {
        override fun onAdLoaded(adUnitId: String) { calls += "loaded" }
        override fun onAdLoadFailed(adUnitId: String, message: String?) { calls += "load failed: $message" }
        override fun onAdShowFailed(adUnitId: String, message: String?) { calls += "show failed: $message" }
        override fun onAdStarted(adUnitId: String) { calls += "started" }
    }

    @Before
    fun initialize() {
        // This runs before every test, so a test that initializes with another key must switch
        // back to test-app-key before loading from the server.
        initializeSdk("test-app-key")
    }

    private fun newAd(unit: String = "interstitial-unit") =
        EltetorInterstitialAd(unit, activity).apply { setAdListener(listener) }

    /** Starts loading [ad] and waits for its player page; the page has not reported yet. */
    private fun pageOf(ad: EltetorAd): PlayerPage {
        ad.loadAd()
        return playerPageOf(ad)
    }

    private fun shown(ad: EltetorAd): PlayerPage {
        val page = pageOf(ad)
        // The page must finish loading and the player must report onAdLoaded before showAd, so
        // that the ad is loaded when it is shown.
        page.finishLoading()
        page.player.onAdLoaded()
        ad.showAd()
        fullscreenStartedBy(activity)
        return page
    }

    @Test
    fun loadFailsBeforeInitializeAndOnTheServersRefusals() {
        // Collects the thread of every AD_LOAD_FAILED event posted to the default EventBus while
        // it is registered.
        val reporters = object {
            val threads = mutableSetOf<Thread>()
            @Subscribe fun on(event: AdEvent) { if (event.type == AdEvent.AdEventType.AD_LOAD_FAILED) threads += Thread.currentThread() }
        }
        EventBus.getDefault().register(reporters)
        // Loading after the refused initialize fails at once with the not-initialized message; the
        // stub answers the two units that follow with 204 and 503.
        initializeSdk("no-such-key")
        newAd().loadAd()
        initializeSdk("test-app-key")
        newAd("empty-unit").loadAd()
        // Server loads fail asynchronously, so each wait keeps the next load from starting early
        // and fixes the order of the recorded calls.
        idleUntil { calls.size == 2 }
        newAd("outage-unit").loadAd()
        idleUntil { calls.size == 3 }

        assertEquals(
            listOf(
                "load failed: Eltetor Mobile Ads is not initialized. Cannot load interstitial ad.",
                "load failed: No ads available. Response code: 204; Message: No Content",
                "load failed: Response code: 503; Message: Service Unavailable",
            ),
            calls
        )
        // reportError, which also calls the ad's WebView, runs on the main thread.
        EventBus.getDefault().unregister(reporters)
        assertEquals(setOf(Looper.getMainLooper().thread), reporters.threads)
    }

    @Test
    fun aLoadTimesOutAfterTheServersMaxTimeout() {
        pageOf(newAd())
        // The player never reports, so at 10000 ms on the main looper's clock the load fails; this
        // matches the maxTimeout that initializing with test-app-key sets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000))
        assertEquals(listOf("load failed: Loading timed out after: 10000ms"), calls)
    }

    @Test
    fun aSecondLoadWhileLoadingAndAnotherAdsEventsAreIgnored() {
        val ad = newAd()
        val page = pageOf(ad)
        // A second loadAd while the first is still loading must not replace the ad's WebView; the
        // sleep and idle give any work it started time to run before the check.
        ad.loadAd()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(page.webView, ad.field("webView"))

        // A PlayerJSInterface built with a different hash code speaks for some other ad, so its
        // onAdLoaded must not reach this ad's listener.
        PlayerJSInterface(ad.hashCode() + 1).onAdLoaded()
        assertEquals(emptyList<String>(), calls)
        page.player.onAdLoaded()
        assertEquals(listOf("loaded"), calls)
    }

    @Test
    fun playerEventsBeforeTheShowKillTheLoad() {
        val events = listOf<(PlayerJSInterface) -> Unit>({ it.onAdStarted() }, { it.onAdClickThru("https://x") }, { it.onAdImpression() })
        // Each event goes to a new ad's page before any onAdLoaded, and each kills that ad's load
        // with the event's name in the message.
        for (event in events) event(pageOf(newAd()).player)

        val killed = "load failed: Ad started autoplaying in the background (received %s event), killing the ad"
        assertEquals(listOf("AdStarted", "AdClickThru", "AdImpression").map { killed.format(it) }, calls)
    }

    @Test
    fun showFailures() {
        val ad = newAd()
        val page = shown(ad)
        // Stopping a shown ad that never started fails the show; the ad then counts as not loaded,
        // so a second showAd fails too.
        page.player.onAdStopped()
        ad.showAd()
        assertEquals(listOf("loaded", "show failed: Ad stopped without emitting AdStarted event", "show failed: Ad was not loaded"), calls)

        calls.clear()
        val erroring = shown(newAd())
        erroring.player.onAdStarted()
        // An error that comes after AdStarted is still reported as a show failure that carries the
        // error text.
        erroring.player.onAdError("media error", "")
        assertEquals(listOf("loaded", "started", "show failed: Error message: media error"), calls)
    }

    /** A closed ad can still be shown, and hears its "Ad was not loaded"; only its owner lets it go. */
    @Test
    fun aClosedAdStaysOnTheBus() {
        val ad = newAd()
        shown(ad).player.onPlayerUserClose()
        assertTrue(EventBus.getDefault().isRegistered(ad))
    }

    @Test
    fun theFullscreenActivityFinishesWithoutItsWebViewAndOnPlayerErrorOrClose() {
        val missing = newAd()
        // The intent names the ad by hash code and type; built without waiting for the load, the
        // activity finds no WebView for the ad, finishes and reports a show failure.
        val intent = Intent(activity, EltetorFullscreenActivity::class.java)
            .putExtra("AD_OBJECT_HASH_CODE", missing.hashCode())
            .putExtra("AD_TYPE", "Interstitial")
        missing.loadAd()
        val orphan = Robolectric.buildActivity(EltetorFullscreenActivity::class.java, intent).setup().get()
        assertTrue(orphan.isFinishing)
        assertEquals("show failed: Cannot show interstitial ad, WebView is null", calls.last())

        for (end in listOf<(PlayerJSInterface) -> Unit>({ it.onAdError("broken", "") }, { it.onPlayerUserClose() })) {
            val ad = newAd()
            val page = pageOf(ad)
            page.finishLoading()
            page.player.onAdLoaded()
            ad.showAd()
            val fullscreen = fullscreenStartedBy(activity).get()
            // A player error and a user close must each finish the fullscreen activity.
            end(page.player)
            assertTrue(fullscreen.isFinishing)
        }
    }
}
