// What the host does for the code in the examples (and the tests, which share it): Android's part
// under Robolectric, AppLovin MAX's part for the adapter, and the player page's part, which no
// JavaScript plays here.
package com.eltetor.examples

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.eltetor.mobileAdsSdk.EltetorAd
import com.eltetor.mobileAdsSdk.EltetorFullscreenActivity
import com.eltetor.mobileAdsSdk.player.EltetorDownloadService
import com.eltetor.mobileAdsSdk.player.PlayerJSInterface
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Android creates the manifest's providers when the app starts; Robolectric creates one when its
 * authority is first asked for, so this asks, as the app's start would.
 */
fun startDataDogProvider() {
    // The client is not kept: the ask alone makes Robolectric create the provider.
    RuntimeEnvironment.getApplication().contentResolver
        .acquireContentProviderClient("fgs.com.simulation.datadogprovider")
}

/** Takes [step] while background work goes on, until [done] holds (20 s at most). */
private fun stepUntil(done: () -> Boolean, step: () -> Unit) {
    // The deadline is on the wall clock, not Robolectric's, because the background threads run in
    // real time.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        // This is checked before each step, so if done already holds, no step is taken. A timeout
        // throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        step()
        // The pause gives background threads time between steps.
        Thread.sleep(5)
    }
}

/** Runs the main looper while background work goes on, until [done] holds. */
fun idleUntil(done: () -> Boolean) = stepUntil(done) { shadowOf(Looper.getMainLooper()).idle() }

/**
 * Frames come when the clock reaches them, as on a device. Robolectric otherwise runs each frame
 * at once, so an animation that never ends (IGWebView's render scheduler) never lets idle() return.
 */
fun choreographerWaitsForTheClock() = ShadowChoreographer.setPaused(true)

/** The device's active network: its transports, validated or not. */
fun activeNetwork(vararg transports: Int, validated: Boolean = true) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Without VALIDATED, the network has INTERNET only, which is an up but unvalidated network.
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    transports.forEach { shadowOf(caps).addTransportType(it) }
    // This replaces the active network's capabilities, so each call overrides the last rather than
    // adding to it.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
}

/**
 * Android's part for started services: hands each intent that the app started to
 * EltetorDownloadService (created once, as Android would), then runs the main looper.
 */
class StartedServices {
    /**
     * The service is created on the first matching intent and reused, so later intents reach the
     * same instance.
     */
    private var downloadService: ServiceController<EltetorDownloadService>? = null
    /**
     * Each startCommand gets the next id: 1, 2, 3, and so on.
     */
    private var startId = 0

    fun deliver() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // This drains the queue of started-service intents; null means none are left.
            val intent = app.nextStartedService ?: break
            // Intents for any other service are dropped without delivery.
            if (intent.component?.className != EltetorDownloadService::class.java.name) continue
            // create() runs onCreate once, with the first intent.
            val service = downloadService ?: Robolectric.buildService(EltetorDownloadService::class.java, intent).create()
            downloadService = service
            service.withIntent(intent).startCommand(0, ++startId)
        }
        // Advances the main looper 10 ms, so posted and delayed work up to then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    /** Android destroys the service when the app's run ends. */
    fun stop() {
        // Does nothing if no intent ever reached the service. Clearing the field lets the next
        // deliver create a fresh one.
        downloadService?.destroy()
        downloadService = null
    }

    /** Delivers started services and lets time pass while the download and player threads work. */
    fun runUntil(done: () -> Boolean) = stepUntil(done, ::deliver)
}

/**
 * The device's H.264 decoder, which Robolectric's MediaCodec lacks: registered with Robolectric,
 * it hands each sample on as a decoded frame.
 */
fun deviceDecoders() {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(format)
        .setIsEncoder(false)
        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
        .build()
    // Listing the codec lets a lookup by the AVC MIME type find a decoder; addDecoder below gives
    // it behaviour.
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("device.h264.decoder").setIsEncoder(false).setCapabilities(capabilities).build()
    )
    // Input and output buffers are 200,000 bytes each. Each input buffer is copied unchanged to
    // the output.
    ShadowMediaCodec.addDecoder(
        MediaFormat.MIMETYPE_VIDEO_AVC,
        ShadowMediaCodec.CodecConfig(200_000, 200_000) { input, output -> output.put(input) }
    )
}

/** Reads a private field, as a host that holds the object would have it at hand. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T {
    // Walks from the runtime class up through its superclasses, so an inherited field is found
    // too. When names repeat, the one nearest the runtime class wins.
    var type: Class<*>? = javaClass
    while (type != null) {
        // getDeclaredField throws when this class lacks the field; runCatching turns that into
        // null and the search moves up.
        runCatching { type!!.getDeclaredField(name) }.getOrNull()?.let {
            it.isAccessible = true
            // The cast is unchecked, so a wrong T fails only where the value is later used.
            return it.get(this) as T
        }
        type = type.superclass
    }
    // Reached after Object, whose superclass is null.
    throw NoSuchFieldException(name)
}

/** The AppLovin SDK, which reads the app's apk and native library paths that Robolectric leaves null. */
fun appLovinSdk(): AppLovinSdk {
    val app = RuntimeEnvironment.getApplication()
    // Only the paths are set; nothing is written to them here.
    app.applicationInfo.sourceDir = File(app.dataDir, "base.apk").path
    app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").path
    return AppLovinSdk.getInstance(app)
}

/** The parameters MAX hands the adapter: server parameters for initialize, a placement for ads. */
class MaxParameters(
    private val placementId: String? = null,
    private val serverParameters: Bundle = Bundle(),
) : MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
    override fun getThirdPartyAdPlacementId() = placementId
    override fun getBidResponse(): String? = null
    override fun getBidExpirationMillis() = 0L
    override fun getAdUnitId() = "max-ad-unit"
    override fun getLocalExtraParameters() = emptyMap<String, Any>()
    override fun getServerParameters() = serverParameters
    override fun getCustomParameters() = Bundle()
    /**
     * Each consent getter returns null, meaning the answer is not known rather than granted or
     * refused.
     */
    override fun hasUserConsent(): Boolean? = null
    override fun isAgeRestrictedUser(): Boolean? = null
    override fun isDoNotSell(): Boolean? = null
    override fun getConsentString(): String? = null
    override fun isTesting() = true
}

/** MAX's listeners: records each callback the adapter makes, and prints it when asked to. */
class MaxListener(private val print: Boolean = false) :
    MaxAdapter.OnCompletionListener, MaxInterstitialAdapterListener, MaxRewardedAdapterListener {
    /**
     * Every callback, in the order made. The tests compare the whole list, so these names must not
     * change.
     */
    val calls = mutableListOf<String>()

    private fun call(name: String) {
        calls += name
        if (print) println("MAX <- $name")
    }

    /**
     * For example, "(1: Ad was not loaded)".
     */
    private fun MaxAdapterError.text() = "($mediatedNetworkErrorCode: $mediatedNetworkErrorMessage)"

    /**
     * ", message" is added only when message is not null, e.g.
     * "onCompletion(INITIALIZED_SUCCESS)".
     */
    override fun onCompletion(status: MaxAdapter.InitializationStatus, message: String?) =
        call("onCompletion($status${message?.let { ", $it" } ?: ""})")

    override fun onInterstitialAdLoaded() = call("onInterstitialAdLoaded")
    /**
     * The overloads with extras record the same name as those without, so which one was called
     * does not show in calls.
     */
    override fun onInterstitialAdLoaded(extras: Bundle?) = call("onInterstitialAdLoaded")
    override fun onInterstitialAdLoadFailed(error: MaxAdapterError) = call("onInterstitialAdLoadFailed${error.text()}")
    override fun onInterstitialAdDisplayed() = call("onInterstitialAdDisplayed")
    override fun onInterstitialAdDisplayed(extras: Bundle?) = call("onInterstitialAdDisplayed")
    override fun onInterstitialAdClicked() = call("onInterstitialAdClicked")
    override fun onInterstitialAdClicked(extras: Bundle?) = call("onInterstitialAdClicked")
    override fun onInterstitialAdHidden() = call("onInterstitialAdHidden")
    override fun onInterstitialAdHidden(extras: Bundle?) = call("onInterstitialAdHidden")
    override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = call("onInterstitialAdDisplayFailed${error.text()}")

    override fun onRewardedAdLoaded() = call("onRewardedAdLoaded")
    override fun onRewardedAdLoaded(extras: Bundle?) = call("onRewardedAdLoaded")
    override fun onRewardedAdLoadFailed(error: MaxAdapterError) = call("onRewardedAdLoadFailed${error.text()}")
    override fun onRewardedAdDisplayed() = call("onRewardedAdDisplayed")
    override fun onRewardedAdDisplayed(extras: Bundle?) = call("onRewardedAdDisplayed")
    override fun onRewardedAdDisplayFailed(error: MaxAdapterError) = call("onRewardedAdDisplayFailed${error.text()}")
    override fun onRewardedAdClicked() = call("onRewardedAdClicked")
    override fun onRewardedAdClicked(extras: Bundle?) = call("onRewardedAdClicked")
    override fun onRewardedAdHidden() = call("onRewardedAdHidden")
    override fun onRewardedAdHidden(extras: Bundle?) = call("onRewardedAdHidden")
    override fun onRewardedAdVideoStarted() = call("onRewardedAdVideoStarted")
    override fun onRewardedAdVideoCompleted() = call("onRewardedAdVideoCompleted")
    override fun onUserRewarded(reward: MaxReward) = call("onUserRewarded")
}

/** Android starts the fullscreen activity that showAd asked [from] to start. */
fun fullscreenStartedBy(from: Activity): ActivityController<EltetorFullscreenActivity> =
    Robolectric.buildActivity(EltetorFullscreenActivity::class.java, shadowOf(from).nextStartedActivity).setup()

/** The player page of [ad], once its load has built the ad's web view. */
fun playerPageOf(ad: EltetorAd): PlayerPage {
    // Polls the private field, because the load builds the web view later rather than at once.
    idleUntil { ad.field<Any?>("webView") != null }
    return PlayerPage(ad.field("webView"))
}

/** The player page in an ad's web view, played as the page and the WebView would. */
class PlayerPage(val webView: WebView) {
    /** The URL the web view was asked to load last (a page, or a javascript: call). */
    val lastLoaded: String get() = shadowOf(webView).lastLoadedUrl

    /** The bridge the page calls, added to the web view as "PlayerJSInterface". */
    val player: PlayerJSInterface
        get() = shadowOf(webView).getJavascriptInterface("PlayerJSInterface") as PlayerJSInterface

    /** The WebView has finished loading the player page; returns the call the SDK sent to it. */
    fun finishLoading(): String {
        // The last loaded URL is passed as the page's. The SDK answers by loading a javascript:
        // call, which idle() lets run.
        webView.webViewClient.onPageFinished(webView, lastLoaded)
        shadowOf(Looper.getMainLooper()).idle()
        return lastLoaded
    }
}
