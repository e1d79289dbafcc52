/*
 * Loads and shows one full-screen video ad, interstitial or rewarded, for a single ad unit. loadAd
 * registers the object on the default EventBus, arms a timeout and requests a VAST URL. It then
 * builds an AdWebView that is cached under the object's hash code. The player answers with
 * ImaEvents, which onWebViewEvent turns into AdEvents, downloading the ad video first when it is
 * not cached yet. onAdEvent picks out the AdEvents meant for this object and forwards each to the
 * listener. The loading, adReady, showing and started flags are shared by all these paths, and
 * showAd needs adReady before it starts the fullscreen activity with the prepared intent.
 */
package com.eltetor.mobileAdsSdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.MainThread
import androidx.media3.common.MediaItem
import com.eltetor.mobileAdsSdk.internal.AdEvent
import com.eltetor.mobileAdsSdk.internal.AdRequestPayload
import com.eltetor.mobileAdsSdk.internal.AdWebView
import com.eltetor.mobileAdsSdk.internal.DownloadController
import com.eltetor.mobileAdsSdk.internal.ImaEvent
import com.eltetor.mobileAdsSdk.internal.TimeoutSettings
import com.eltetor.mobileAdsSdk.internal.VideoCacheProvider
import com.eltetor.mobileAdsSdk.internal.WebViewCache
import com.eltetor.mobileAdsSdk.player.PlayerJSInterface
import com.eltetor.mobileAdsSdk.utils.BMALog
import com.safedk.android.utils.Logger
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * The object's hashCode is the key that every AdEvent, ImaEvent, PlayerJSInterface and
 * WebViewCache entry is matched by, and fullscreenIntent stores it during construction; a subclass
 * that overrode hashCode would change which events reach which ad.
 */
@Suppress("LeakingThis")
open class EltetorAd(
    private val adUnitId: String,
    private val context: Context,
    private val isRewarded: Boolean
) {
    /**
     * Also sent as the AD_TYPE extra, so the fullscreen activity gets one of exactly these two
     * strings.
     */
    private val adType = if(isRewarded) "Rewarded" else "Interstitial"
    private val unitLabel = "(UnitID: $adUnitId)"

    /**
     * Set by loadAd and cleared when a load succeeds or reportError runs; while it is true a
     * second loadAd call returns at once.
     */
    private var loading = false
    /**
     * Set only when a load finishes and cleared by reportError or consumed by showAd, so each
     * successful load allows one show.
     */
    private var adReady = false
    /**
     * True from showAd until close or show failure; player events that need it and arrive while it
     * is false are treated as background autoplay, and the ad is killed.
     */
    private var showing = false

    /** If true, ad started playing, but has not finished or errored. */
    private var started = false

    /**
     * Stays null until setAdListener is called; events before then are logged but reach nobody.
     */
    private var adListener: BaseAdListener? = null

    /**
     * Posts on the main looper, so the timeout's reportError runs on the same thread as the
     * subscribers and the load coroutine.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fires only if no successful load or error removes it first; every path that ends a load
     * calls removeCallbacks with this exact Runnable.
     */
    private val timeoutTask = Runnable {
        reportError(
            this,
            "Loading timed out after: ${TimeoutSettings.maxTimeout}ms"
        )
    }

    /** The WebView instance employed to display the ad. */
    private var webView: AdWebView? = null

    /** Intent employed to launch [EltetorFullscreenActivity]. */
    private val fullscreenIntent: Intent =
        Intent(context, EltetorFullscreenActivity::class.java).apply {
            // The activity receives only this hash code, not the ad itself; showAd passes the
            // object separately through a weak reference.
            putExtra("AD_OBJECT_HASH_CODE", this@EltetorAd.hashCode())
            putExtra("AD_TYPE", adType)
        }

    /** Waits for the ad video download to finish before reporting the ad as loaded. */
    private class EltetorAdListener(
        private val downloadController: DownloadController,
        private val uri: Uri,
        private val ad: EltetorAd,
        private val item: MediaItem
    ) : DownloadController.DownloadListener {
        /**
         * Called on every change in the controller, so it does nothing until this particular uri
         * is downloaded and ignores other downloads finishing.
         */
        override fun onDownloadsChanged() {
            if (downloadController.isDownloaded(uri)) {
                // item was built with MediaItem.fromUri(uri), so this URI is the same one the
                // download was started for.
                val returnedUri = item.localConfiguration?.uri
                onVideoLoaded(ad, returnedUri!!)
                // Done once the video is ready or has failed: the listener removes itself.
                downloadController.removeListener(this)
            }
        }

        /**
         * Any download error fails the whole load at ERROR priority, and the listener detaches
         * itself just as on success.
         */
        override fun onError(e: Exception) {
            reportError(ad, e = e, priority = Log.ERROR)
            downloadController.removeListener(this)
        }
    }

    companion object {
        /**
         * A null intent is skipped quietly; otherwise the activity is started from the context
         * given to the ad's constructor.
         */
        private fun startFullscreenActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }

        /**
         * Shares its steps with the cached-video branch of onWebViewEvent: it stores the URI as
         * VIDEO_URI, tells the player through OnAdVideoLoaded and, if the load is still in flight,
         * completes it.
         */
        private fun onVideoLoaded(ad: EltetorAd, uri: Uri) {
            ad.fullscreenIntent.putExtra("VIDEO_URI", uri)
            val webView = ad.webView
            if (webView != null) {
                BMALog.d(
                    "BMAS",
                    "Reporting ${webView.adType} video loaded",
                    "WebView"
                )
                webView.loadUrl("javascript:OnAdVideoLoaded()")
            }
            // Guards against a second AD_LOADED, because the player's AD_LOADED event and the
            // finished video download can each complete the same load; only the first one still
            // sees loading as true.
            if (ad.loading) {
                ad.adReady = true
                ad.loading = false
                ad.mainHandler.removeCallbacks(ad.timeoutTask)
                EventBus.getDefault()
                    .post(AdEvent(ad.hashCode(), AdEvent.AdEventType.AD_LOADED))
            }
        }

        /** Reports a load failure to the player and listeners, and releases the WebView. */
        private fun reportError(
            ad: EltetorAd,
            message: String? = null,
            e: Exception? = null,
            priority: Int = Log.INFO
        ) {
            // Removed first, so a pending timeout cannot report a second failure for the same
            // load.
            ad.mainHandler.removeCallbacks(ad.timeoutTask)

            // The message wins if given; otherwise an IOException with message "timeout" becomes
            // "java.io.IOException: timeout"; with neither, the text is empty.
            val errorMessage = message
                ?: e?.let { "${it.javaClass.canonicalName}: ${it.message}" }
                ?: ""

            val webView = ad.webView
            if (webView != null) {
                BMALog.d(
                    "BMAS",
                    "Reporting ${webView.adType} adError: $errorMessage",
                    "WebView"
                )
                // JSONObject.quote adds the surrounding quotes and escapes the text, so a message
                // that contains quotes or newlines still forms a valid JavaScript string argument.
                webView.loadUrl("javascript:OnAdError(300, ${JSONObject.quote(errorMessage)});")
            }
            ad.loading = false
            ad.adReady = false
            // The cache entry goes and the view is released, but the webView field keeps its
            // reference until a later load creates a new view.
            WebViewCache.removeWebView(ad.hashCode())
            ad.webView?.release()

            // The listener hears of the failure only through this posted event, which onAdEvent
            // receives on the main thread.
            EventBus.getDefault().post(
                AdEvent(
                    ad.hashCode(),
                    AdEvent.AdEventType.AD_LOAD_FAILED,
                    errorMessage,
                    priority
                )
            )
        }

        /**
         * Builds the text used when a player event arrives while the ad is not showing, for
         * example "Ad started autoplaying in the background (received AdImpression event), killing
         * the ad".
         */
        fun autoplayKillMessage(eventName: String): String {
            return "Ad started autoplaying in the background (received $eventName event), " +
                    "killing the ad"
        }
    }

    /**
     * True only between a finished load and the next showAd or reportError.
     */
    fun isAvailable(): Boolean {
        return adReady
    }

    @MainThread
    fun loadAd() {
        // Registration comes before the loading check, so any call ensures this object gets its
        // events; isRegistered keeps it from registering twice.
        BMALog.d("BMAS", "loadAd() adUnitId: $adUnitId HashCode: ${this.hashCode()}")

        if (!(EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().register(this)
        }

        // Only a load in flight is refused; calling this on an ad that is already ready starts a
        // fresh load.
        if (loading) {
            BMALog.i("BMAS", "$unitLabel $adType ad is already loading")
            return
        }
        // Set before the checks below, because reportError is what clears it again when a check
        // fails.
        loading = true

        if (!EltetorMobileAds.initialized) {
            reportError(
                this,
                "Eltetor Mobile Ads is not initialized. Cannot load ${adType.lowercase(Locale.getDefault())} ad."
            )
            return
        }
        // LOLLIPOP is API 21, the minimum named in the message.
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            reportError(
                this,
                "Android API $sdkInt is not supported. "+
                        "Minimum supported API level is 21"
            )
            return
        }

        // Invalidate any existing timeout requests, then time this load
        mainHandler.removeCallbacks(timeoutTask)
        // The timeout covers the whole load: the VAST request, the WebView, the player and any
        // video download.
        mainHandler.postDelayed(timeoutTask, TimeoutSettings.maxTimeout.toLong())

        BMALog.i("BMAS", "$unitLabel Loading ${adType.lowercase(Locale.getDefault())} ad")

        // Use the adUnitId to get the corresponding VAST URL
        val payload = AdRequestPayload(
            adUnitId,
            EltetorMobileAds.adapterVersion!!,
            EltetorMobileAds.adapterName!!,
            EltetorMobileAds.getAppVersion(context),
            EltetorMobileAds.packageName!!,
            EltetorMobileAds.deviceInfo!!
        )
        // Only the request runs on the IO dispatcher. The rest of this block, reportError and its
        // WebView calls included, runs on Main, as do the flags it sets.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Exceptions from the request are rethrown by withContext into this coroutine and
                // land in the catch below.
                val response = withContext(Dispatchers.IO) { EltetorMobileAds.httpClient.requestVast(payload) }

                if (response.code != 200) {
                    if (response.code == 204) {
                        reportError(
                            this@EltetorAd,
                            "No ads available. " +
                                    "Response code: ${response.code}; Message: ${response.message}"
                        )
                        return@launch
                    }
                    // For example "Response code: 500; Message: Internal Server Error".
                    val errorMessage = "Response code: ${response.code}; " + "Message: ${response.message}"

                    // Codes outside 1xx-3xx, such as 404 or 500, are logged as warnings; other
                    // non-200 codes, such as a 3xx redirect, stay at the default INFO. 204 is handled
                    // above as "no ads".
                    if (response.code / 100 < 1 || response.code / 100 > 3) {
                        reportError(this@EltetorAd, errorMessage, priority = Log.WARN)
                    } else {
                        reportError(this@EltetorAd, errorMessage)
                    }
                    return@launch
                }

                // A 200 response can still carry no value or no vastUrl; both cases end up here.
                val url = response.value?.vastUrl
                if (url == null) {
                    reportError(this@EltetorAd, "VAST URL is null", priority = Log.ERROR)
                    return@launch
                }

                BMALog.i("BMAS", "$unitLabel $adType ad" +
                        " VAST URL request succeed, VAST URL: $url"
                )

                // AdWebView must be created on the main thread, where this block runs; caching it
                // under this ad lets the fullscreen activity find it by hash code later.
                val webView = AdWebView(
                    context,
                    PlayerJSInterface(this@EltetorAd.hashCode()),
                    url,
                    isRewarded,
                    this@EltetorAd.hashCode()
                )
                // The load is not finished yet; it ends when the player reports AD_LOADED or
                // AD_VIDEO_URL, or when the timeout fires.
                this@EltetorAd.webView = webView
                WebViewCache.cacheWebView(this@EltetorAd, webView)

            } catch (e: Exception) {
                // Also catches failures while building AdWebView or PlayerJSInterface.
                reportError(this@EltetorAd, e = e, priority = Log.ERROR)
            }
        }
    }

    /**
     * Every EltetorAd registered on the default bus receives every AdEvent, so the hash-code check
     * keeps each ad to its own events.
     */
    @MainThread
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAdEvent(event: AdEvent) {
        if (event.code != this.hashCode()) {
            return
        }
        when (event.type) {
            AdEvent.AdEventType.AD_LOADED -> {
                BMALog.i("BMAS", "$unitLabel $adType ad loaded")
                adListener?.onAdLoaded(adUnitId)
            }
            AdEvent.AdEventType.AD_LOAD_FAILED -> {
                BMALog.log(event.priority, "BMAS", "$unitLabel $adType ad load failed. ${event.message}")
                adListener?.onAdLoadFailed(adUnitId, event.message)
            }
            AdEvent.AdEventType.AD_OPENED -> {
                BMALog.i("BMAS", "$unitLabel $adType ad opened")
                adListener?.onAdOpened(adUnitId)
            }
            AdEvent.AdEventType.AD_CLOSED -> {
                // Resets the show flags so another load and show cycle can run; adReady was
                // already cleared by showAd.
                showing = false
                started = false
                BMALog.i("BMAS", "$unitLabel $adType ad closed")
                adListener?.onAdClosed(adUnitId)
            }
            AdEvent.AdEventType.AD_STARTED -> {
                BMALog.i("BMAS", "$unitLabel $adType ad started")
                adListener?.onAdStarted(adUnitId)
            }
            AdEvent.AdEventType.AD_IMPRESSION -> {
                BMALog.i("BMAS", "$unitLabel $adType ad impression")
                adListener?.onAdImpression(adUnitId)
            }
            AdEvent.AdEventType.AD_CLICKED -> {
                BMALog.i("BMAS", "$unitLabel $adType ad clicked")
                adListener?.onAdClicked(adUnitId)
            }
            AdEvent.AdEventType.AD_SHOW_FAILED -> {
                showing = false
                started = false
                BMALog.e("BMAS", "$unitLabel $adType ad show failed. ${event.message}")
                adListener?.onAdShowFailed(adUnitId, event.message)
            }
            AdEvent.AdEventType.AD_USER_REWARDED -> {
                (adListener as? EltetorRewardedAd.AdListener)?.let {
                    BMALog.i("BMAS", "$unitLabel $adType ad user rewarded")
                    it.onUserRewarded(adUnitId)
                }
            }
            AdEvent.AdEventType.AD_VIDEO_STARTED -> {
                BMALog.i("BMAS", "$unitLabel $adType ad video started")
                adListener?.onAdVideoStarted(adUnitId)
            }
            AdEvent.AdEventType.AD_VIDEO_COMPLETED -> {
                BMALog.i("BMAS", "$unitLabel $adType ad video completed")
                adListener?.onAdVideoCompleted(adUnitId)
            }
            else -> {}
        }
    }

    /**
     * Turns player events into AdEvents posted back on the bus rather than calling the listener
     * directly, so they pass through onAdEvent's filtering and logging.
     */
    @MainThread
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWebViewEvent(event: ImaEvent) {
        if (event.code != this.hashCode()) {
            return
        }
        when (event.type) {
            // Posts video completed and then user rewarded for either ad type; onAdEvent alone
            // decides whether a reward reaches the listener.
            ImaEvent.ImaEventType.ALL_ADS_COMPLETED -> {
                EventBus.getDefault().post(AdEvent(hashCode(), AdEvent.AdEventType.AD_VIDEO_COMPLETED))
                EventBus.getDefault().post(AdEvent(hashCode(), AdEvent.AdEventType.AD_USER_REWARDED))
            }
            ImaEvent.ImaEventType.PLAYER_USER_CLOSE -> {
                EventBus.getDefault().post(AdEvent(hashCode(), AdEvent.AdEventType.AD_CLOSED))
            }
            ImaEvent.ImaEventType.AD_VIDEO_URL -> {
                try {
                    val uri = Uri.parse(event.data)
                    val downloadController = VideoCacheProvider.getDownloadController(context)
                    // If the video is already cached, the ad is marked loaded at once; otherwise a
                    // download starts and EltetorAdListener finishes the load.
                    if (downloadController.isDownloaded(uri)) {
                        // Same steps as onVideoLoaded, done inline for a video that is already
                        // cached.
                        fullscreenIntent.putExtra("VIDEO_URI", uri)
                        val webView = webView
                        if (webView != null) {
                            BMALog.d(
                                "BMAS",
                                "Reporting ${webView.adType} video loaded",
                                "WebView"
                            )
                            webView.loadUrl("javascript:OnAdVideoLoaded()")
                        }
                        if (loading) {
                            adReady = true
                            loading = false
                            mainHandler.removeCallbacks(timeoutTask)
                            EventBus.getDefault()
                                .post(AdEvent(hashCode(), AdEvent.AdEventType.AD_LOADED))
                        }
                    } else {
                        // Each uncached URL adds its own listener, which removes itself once the
                        // download finishes or fails.
                        val item = MediaItem.fromUri(uri)
                        downloadController.addListener(
                            EltetorAdListener(downloadController, uri, this, item)
                        )
                        downloadController.startDownload(item)
                    }
                } catch (e: Exception) {
                    reportError(this, e = e, priority = Log.ERROR)
                }
            }
            // The player can finish the load before the video download does; the loading check
            // lets whichever comes first post AD_LOADED.
            ImaEvent.ImaEventType.AD_LOADED -> {
                if (loading) {
                    adReady = true
                    loading = false
                    mainHandler.removeCallbacks(timeoutTask)
                    EventBus.getDefault().post(AdEvent(hashCode(), AdEvent.AdEventType.AD_LOADED))
                }
            }
            ImaEvent.ImaEventType.AD_STARTED -> {
                if (showing) {
                    // Recorded only while showing; AD_STOPPED reads it to tell a stop after
                    // playback from one before it.
                    started = true
                    EventBus.getDefault().post(AdEvent(hashCode(), AdEvent.AdEventType.AD_STARTED))
                } else {
                    reportError(
                        this,
                        autoplayKillMessage("AdStarted"),
                        priority = Log.ERROR
                    )
                }
            }
            ImaEvent.ImaEventType.AD_VIDEO_START -> {
                EventBus.getDefault().post(AdEvent(hashCode(), AdEvent.AdEventType.AD_VIDEO_STARTED))
            }
            ImaEvent.ImaEventType.AD_CLICK_THRU -> {
                if (showing) {
                    EventBus.getDefault().post(AdEvent(hashCode(), AdEvent.AdEventType.AD_CLICKED))
                } else {
                    reportError(
                        this,
                        autoplayKillMessage("AdClickThru"),
                        priority = Log.ERROR
                    )
                }
            }
            ImaEvent.ImaEventType.AD_IMPRESSION -> {
                if (showing) {
                    EventBus.getDefault().post(AdEvent(hashCode(), AdEvent.AdEventType.AD_IMPRESSION))
                } else {
                    reportError(
                        this,
                        autoplayKillMessage("AdImpression"),
                        priority = Log.ERROR
                    )
                }
            }
            ImaEvent.ImaEventType.AD_STOPPED -> {
                if (showing) {
                    // A stop after AdStarted posts nothing here; closing is reported by
                    // PLAYER_USER_CLOSE.
                    if (!started) {
                        showing = false
                        started = false
                        EventBus.getDefault().post(
                            AdEvent(
                                hashCode(),
                                AdEvent.AdEventType.AD_SHOW_FAILED,
                                "Ad stopped without emitting AdStarted event"
                            )
                        )
                    }
                } else {
                    reportError(
                        this,
                        autoplayKillMessage("AdStarted"),
                        priority = Log.ERROR
                    )
                }
            }
            ImaEvent.ImaEventType.AD_ERROR -> {
                // Both branches can run for one error: a load error goes through reportError and
                // releases the view, while a show error only posts AD_SHOW_FAILED.
                if (loading) {
                    reportError(this, "Error message: ${event.data}", priority = Log.ERROR)
                }
                if (showing) {
                    val errorMessage = "Error message: ${event.data}"
                    showing = false
                    started = false
                    EventBus.getDefault().post(
                        AdEvent(
                            hashCode(),
                            AdEvent.AdEventType.AD_SHOW_FAILED,
                            errorMessage
                        )
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Replaces any earlier listener; events that arrive later go to the new one.
     */
    fun setAdListener(listener: BaseAdListener) {
        adListener = listener
    }

    /**
     * Every method has an empty default body, so an implementation overrides only the callbacks it
     * needs.
     */
    interface BaseAdListener {
        fun onAdLoaded(adUnitId: String) {}
        fun onAdLoadFailed(adUnitId: String, message: String?) {}
        fun onAdOpened(adUnitId: String) {}
        fun onAdClosed(adUnitId: String) {}
        fun onAdStarted(adUnitId: String) {}
        fun onAdImpression(adUnitId: String) {}
        fun onAdClicked(adUnitId: String) {}
        fun onAdShowFailed(adUnitId: String, message: String?) {}
        fun onAdVideoStarted(adUnitId: String) {}
        fun onAdVideoCompleted(adUnitId: String) {}
    }

    /** Shows the loaded ad; reports a show failure if no ad has been loaded. */
    @MainThread
    fun showAd() {
        BMALog.d("BMAS", "showAd() adUnitId: $adUnitId HashCode: ${this.hashCode()}")

        // adReady is used up before the activity starts, so a second showAd call without a new
        // load fails with "Ad was not loaded".
        if(adReady) {
            adReady = false
        }
        else {
            // The failure still goes out as an AdEvent, so the listener hears of it through
            // onAdEvent like every other event.
            showing = false
            started = false
            EventBus.getDefault().post(
                AdEvent(
                    this.hashCode(),
                    AdEvent.AdEventType.AD_SHOW_FAILED,
                    "Ad was not loaded"
                )
            )
            return
        }

        BMALog.i(
            "BMAS", "$unitLabel $adType ad available. Attempting to show ad"
        )
        // Set before the activity starts, so the player's start, impression and click events that
        // follow are accepted rather than treated as autoplay.
        showing = true
        BMALog.i("BMAS", "$unitLabel Showing $adType ad")
        // Held weakly, so the activity reference alone does not keep this ad in memory.
        EltetorFullscreenActivity.currentAd = WeakReference(this)
        startFullscreenActivity(context, fullscreenIntent)
    }

}
