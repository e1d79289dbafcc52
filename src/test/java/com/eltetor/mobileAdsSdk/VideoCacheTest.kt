/*
 * Robolectric tests follow a rewarded ad whose page reports a video URL. The clip is cached, the
 * load succeeds or fails with the download, and on show the fullscreen activity plays the clip
 * with ExoPlayer while sending duration and progress to the page as javascript calls. Before each
 * test the device gets a Wi-Fi network and decoders and the SDK is initialized. services is run
 * until a condition holds and stopped after each test. pageOf finishes the player page, loadVideo
 * reports the URL and runs services until a listener call arrives, and show waits for the
 * fullscreen activity.
 */
package com.eltetor.mobileAdsSdk

import android.app.Activity
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import com.eltetor.examples.PlayerPage
import com.eltetor.examples.StartedServices
import com.eltetor.examples.activeNetwork
import com.eltetor.examples.deviceDecoders
import com.eltetor.examples.field
import com.eltetor.examples.fullscreenStartedBy
import com.eltetor.examples.playerPageOf
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.eltetor.initializeSdk
import com.eltetor.mobileAdsSdk.internal.TimeoutSettings
import com.eltetor.mobileAdsSdk.internal.VideoCacheProvider
import com.eltetor.stubs.AdServerStub
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VideoCacheTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = AdServerStub.start()
        @AfterClass @JvmStatic fun stopServer() = AdServerStub.stop()
        const val CLIP = "https://cdn.eltetor.com/video/clip.mp4"
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val services = StartedServices()
    /**
     * Listener callbacks are appended here in arrival order.
     */
    private val calls = mutableListOf<String>()

    @Before
    fun device() {
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        deviceDecoders()
        initializeSdk("test-app-key")
    }

    @After
    fun stopServices() = services.stop()

    private fun newAd() = EltetorRewardedAd("rewarded-unit", activity).apply {
        setAdListener(object : EltetorRewardedAd.AdListener() {
            override fun onAdLoaded(adUnitId: String) { calls += "loaded" }
            override fun onAdLoadFailed(adUnitId: String, errorMessage: String?) { calls += "load failed: $errorMessage" }
            override fun onAdShowFailed(adUnitId: String, errorMessage: String?) { calls += "show failed: $errorMessage" }
        })
    }

    private fun pageOf(ad: EltetorAd): PlayerPage {
        ad.loadAd()
        return playerPageOf(ad).apply { finishLoading() }
    }

    /** The page reports [url] as the ad's video; waits until the load ends either way. */
    private fun loadVideo(ad: EltetorAd, url: String): PlayerPage {
        val page = pageOf(ad)
        page.player.onAdVideoUrl(url)
        services.runUntil { calls.isNotEmpty() }
        return page
    }

    private fun show(ad: EltetorAd) =
        ad.showAd().let { fullscreenStartedBy(activity).get() }

    @Test
    fun theVideoIsCachedThenPlayedNatively() {
        val ad = newAd()
        val page = loadVideo(ad, CLIP)
        assertEquals(listOf("loaded"), calls)
        // Once cached, the page is told the video loaded, and the fullscreen intent carries the
        // clip's URI for native playback.
        assertEquals("javascript:OnAdVideoLoaded()", page.lastLoaded)
        assertEquals(Uri.parse(CLIP), ad.field<Intent>("fullscreenIntent").getParcelableExtra("VIDEO_URI", Uri::class.java))
        // The download controller holds no listener once the load has ended.
        assertTrue(VideoCacheProvider.getDownloadController(activity).field<List<*>>("listeners").isEmpty())

        val fullscreen = show(ad)
        // A player view exists, so the clip plays natively rather than in the page.
        assertNotNull(fullscreen.field<Any?>("playerView"))
        val sent = mutableListOf<String>()
        // page.lastLoaded holds only the latest call, so each change is collected as it appears;
        // the loop ends once playback has ended and progress 2 was the last call sent.
        services.runUntil {
            if (sent.lastOrNull() != page.lastLoaded) sent += page.lastLoaded
            fullscreen.field<ExoPlayer?>("player")?.playbackState == Player.STATE_ENDED && sent.last() == "javascript:OnAdVideoProgress(2);"
        }
        assertEquals("javascript:OnAdVideoDuration(2);", sent.first { it.contains("Duration") })
        // Only the digits of each progress call are kept, e.g. OnAdVideoProgress(1); gives 1; the
        // distinct values climb from 0 to the reported duration of 2.
        val progress = sent.filter { it.contains("Progress") }.map { it.filter(Char::isDigit).toInt() }
        assertEquals(listOf(0, 1, 2), progress.distinct())
    }

    @Test
    fun aCachedClipLoadsAtOnce() {
        loadVideo(newAd(), CLIP)
        calls.clear()
        val page = pageOf(newAd())
        // The clip is already cached from the first load, so this load reports success without
        // running services.
        page.player.onAdVideoUrl(CLIP)
        assertEquals(listOf("loaded"), calls)
    }

    @Test
    fun twoVideosReportedTogetherAreBothCached() {
        val pages = listOf(pageOf(newAd()), pageOf(newAd()))
        // Both pages report their video before either download helper has prepared.
        pages[0].player.onAdVideoUrl("$CLIP?ad=1")
        pages[1].player.onAdVideoUrl("$CLIP?ad=2")
        // Both loads must succeed, so neither report may be lost while the other's download is
        // being prepared.
        services.runUntil { calls.size == 2 }
        assertEquals(listOf("loaded", "loaded"), calls)
    }

    @Test
    fun aFailedDownloadFailsTheLoad() {
        // The download manager retries for about ten seconds; no load time-out here.
        TimeoutSettings.maxTimeout = -1
        // The stub's 404 fails the load with the exception text in the message, and afterwards no
        // controller listener remains.
        loadVideo(newAd(), "https://cdn.eltetor.com/video/missing.mp4")
        assertTrue(calls.single(), calls.single().startsWith("load failed: androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException: Response code: 404"))
        assertTrue(VideoCacheProvider.getDownloadController(activity).field<List<*>>("listeners").isEmpty())
    }

    @Test
    fun aPlayerErrorFinishesTheActivity() {
        val ad = newAd()
        // calls[0] comes from the load; once shown, playback fails, and the player error becomes
        // the second call, a show failure, as the activity finishes.
        loadVideo(ad, "https://cdn.eltetor.com/video/broken.mp4")
        val fullscreen = show(ad)
        services.runUntil { calls.size == 2 }
        assertEquals("show failed: androidx.media3.exoplayer.ExoPlaybackException: Source error", calls[1])
        assertTrue(fullscreen.isFinishing)
    }
}
