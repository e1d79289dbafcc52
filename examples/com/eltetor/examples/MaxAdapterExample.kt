/*
 * Drives EltetorMediationAdapter through MAX's side in one Robolectric run: it initializes, then
 * loads and shows an interstitial, a rewarded ad with a video, and an empty placement, and prints
 * each callback. The helpers in the examples package supply the device side: the network, the
 * H.264 decoder, the started download service, and the player page, whose bridge methods are
 * called directly. Every wait reads max.calls, the list MaxListener appends to. Each step takes
 * the callback count before it acts and waits for the count to grow. AdServerStub must be up
 * before anything loads. The finally block stops it and destroys the download service even if a
 * step throws.
 */
package com.eltetor.examples

import android.app.Activity
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.eltetor.adapter.EltetorMediationAdapter
import com.eltetor.mobileAdsSdk.EltetorAd
import com.eltetor.mobileAdsSdk.internal.VideoCacheProvider
import com.eltetor.stubs.AdServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * Plays AppLovin MAX's part for the adapter, with the ad server stand-in up, and prints what comes
 * back. It asserts nothing: run it with `mvn -B -q test -Dtest=MaxAdapterExample`.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MaxAdapterExample {

    private val max = MaxListener(print = true)
    /**
     * One controller serves both ads, so EltetorDownloadService is created once across the run and
     * destroyed by stop() in the finally block.
     */
    private val services = StartedServices()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var adapter: EltetorMediationAdapter

    @Test
    fun run() {
        AdServerStub.start()
        try {
            startDataDogProvider()
            activeNetwork(NetworkCapabilities.TRANSPORT_WIFI)
            deviceDecoders()
            adapter = EltetorMediationAdapter(appLovinSdk())
            println("== initialize (app_id test-app-key)")
            // Initialize reports twice, INITIALIZING and then its outcome, so the wait is for two
            // callbacks past the count taken here.
            val calls = max.calls.size
            adapter.initialize(MaxParameters(serverParameters = Bundle().apply { putString("app_id", "test-app-key") }), activity, max)
            idleUntil { max.calls.size >= calls + 2 }

            println("== interstitial (interstitial-unit)")
            adapter.loadInterstitialAd(MaxParameters("interstitial-unit"), activity, max)
            // The load has just set the adapter's private interstitialAd field, and play reads it
            // through loaded; show is passed on so play can open the ad after the page reports it
            // loaded.
            play(loaded = { it.field<EltetorAd?>("interstitialAd") }) { adapter.showInterstitialAd(MaxParameters("interstitial-unit"), activity, max) }

            println("== rewarded (rewarded-unit)")
            adapter.loadRewardedAd(MaxParameters("rewarded-unit"), activity, max)
            // Passing a video makes play report the ad by its video URL, which must be cached
            // before MAX hears of the load.
            play(loaded = { it.field<EltetorAd?>("rewardedAd") }, video = "https://cdn.eltetor.com/video/clip.mp4") {
                adapter.showRewardedAd(MaxParameters("rewarded-unit"), activity, max)
            }

            println("== a placement with no ads (empty-unit), then a show without a loaded ad")
            // An empty placement fails its load with one callback, and the show that follows has
            // no ad and adds one more, so each wait is for one callback past the previous count.
            val before = max.calls.size
            adapter.loadInterstitialAd(MaxParameters("empty-unit"), activity, max)
            idleUntil { max.calls.size > before }
            adapter.showInterstitialAd(MaxParameters("empty-unit"), activity, max)
            idleUntil { max.calls.size > before + 1 }

            adapter.onDestroy()
            println("== adapter destroyed")
        } finally {
            services.stop()
            AdServerStub.stop()
        }
    }

    /**
     * The player page's and Android's part: load the page, report the ad (or its [video], which the
     * SDK caches first), show and play it.
     */
    private fun play(loaded: (EltetorMediationAdapter) -> EltetorAd?, video: String? = null, show: () -> Unit) {
        // The !! holds only if the matching load call has already set the field, so play must
        // follow its load.
        val ad = loaded(adapter)!!
        val page = playerPageOf(ad)
        println("web view loads ${page.lastLoaded}")
        println("page finished; the SDK calls ${page.finishLoading()}")
        if (video == null) {
            page.player.onAdLoaded()
            // Both formats' loaded callbacks end in "Loaded". A failed load leaves the wait
            // running until stepUntil's 20 s limit throws.
            idleUntil { max.calls.last().endsWith("Loaded") }
        } else {
            page.player.onAdVideoUrl(video)
            // runUntil is used rather than idleUntil because the download service only receives
            // its start intents when deliver hands them on, and the load waits on that download.
            services.runUntil { max.calls.last().endsWith("Loaded") }
            // A finished download leaves currentDownloads, so the index is then asked for it, with
            // the video URL as its id.
            val download = VideoCacheProvider.getDownloadManager(activity).currentDownloads.firstOrNull()
                ?: VideoCacheProvider.getDownloadManager(activity).downloadIndex.getDownload(video)!!
            println("download of $video: state ${download.state} (3 is completed), ${download.bytesDownloaded} bytes cached; " +
                "the SDK calls ${page.lastLoaded}")
            println("the ad opens with VIDEO_URI ${ad.field<Intent>("fullscreenIntent").getParcelableExtra("VIDEO_URI", Uri::class.java)}")
        }

        show()
        // show only asks the host activity to start EltetorFullscreenActivity; fullscreenStartedBy
        // builds the activity from that started intent, so it must come after show().
        val fullscreen = fullscreenStartedBy(activity)
        println("showAd started ${fullscreen.intent.component?.className}")
        println("fullscreen activity shows the web view; the SDK calls ${page.lastLoaded}")
        if (video != null) {
            val player = fullscreen.get().field<ExoPlayer>("player")
            println("a PlayerView under the web view plays the cached clip with ExoPlayer")
            var sent = page.lastLoaded
            // Each pass prints a javascript: call once when it changes. The loop ends only when
            // playback has ended and the last call sent is OnAdVideoProgress(2), both at once.
            services.runUntil {
                if (page.lastLoaded != sent) println("the SDK calls ${page.lastLoaded.also { sent = it }}")
                player.playbackState == Player.STATE_ENDED && sent == "javascript:OnAdVideoProgress(2);"
            }
            println("playback ended after ${player.currentPosition} ms")
        }
        // From here the bridge calls are made by hand, in the order a player page would report
        // them.
        page.player.onAdStarted()
        page.player.onAdImpression()
        page.player.onAdVideoStart()
        page.player.onAdClickThru("https://www.eltetor.com/landing")
        println("click-through opened ${shadowOf(fullscreen.get()).nextStartedActivity?.data}")
        page.player.onAdVolumeChange(0)
        page.player.onAdVideoComplete()
        page.player.onAllAdsCompleted()
        page.player.onPlayerUserClose()
        // The activity is walked through pause, stop and destroy; isFinishing then shows whether
        // onPlayerUserClose had already asked it to finish.
        fullscreen.pause().stop().destroy()
        println("fullscreen activity finishing: ${fullscreen.get().isFinishing}")
    }
}
