/*
 * Hosts a full-screen video ad inside a WebView. On construction it configures JavaScript, exposes
 * the player bridge, starts watching system settings for mute changes, subscribes to EventBus, and
 * loads the player page with a timestamp query. When exactly that URL finishes loading, it may
 * start a verification session and calls RequestAd in the page. After that, playAd, the report
 * methods, onPause and onResume drive the page through javascript: URLs. release must be called to
 * unregister the observers; it blanks the page at once and destroys the WebView one second later.
 */
package com.eltetor.mobileAdsSdk.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import com.eltetor.mobileAdsSdk.EltetorMobileAds
import com.eltetor.mobileAdsSdk.player.PlayerJSInterface
import com.eltetor.mobileAdsSdk.utils.BMALog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import java.util.Locale

internal class AdWebView(
    context: Context,
    playerJsInterface: PlayerJSInterface,
    vastUrl: String,
    private val rewarded: Boolean,
    private val adId: Int
) : WebView(context) {
    /**
     * Starts ad setup once the player page has loaded, sends every navigation to a Custom Tab, and
     * logs outgoing requests without altering them.
     */
    private inner class AdWebViewClient(private val vastUrl: String) : WebViewClient() {
        override fun onPageFinished(webView: WebView, url: String?) {
            super.onPageFinished(webView, url)
            BMALog.d(TAG, "onPageFinished, $url", "WebView")
            // Only the player page carrying this instance's timestamp triggers setup, for example
            // "…?ts=42" when loadTimestamp is 42. The about:blank load from releaseWebView does
            // not match, so setup is not repeated.
            if (url != null && url == "$playerUrl?ts=$loadTimestamp") {
                // Start the ad handling on the main thread
                Handler(Looper.getMainLooper()).post {
                    // The verification session is created only when the SDK is initialized and
                    // AdEligibility allows it. RequestAd is sent in every case.
                    if (EltetorMobileAds.initialized) {
                        if (AdEligibility.isEligible()) {
                            // Create and start the ad session
                            adSession = createAdSession(webView)
                            adSession?.start()
                        }
                    }

                    BMALog.d(
                        TAG,
                        "onPageFinished call javascript:RequestAd($vastUrl, $rewarded)",
                        "WebView"
                    )

                    // vastUrl goes through jsStringLiteral so that quotes or percent signs in it
                    // cannot break the script. SetIsAndroid runs before RequestAd in the same
                    // evaluation.
                    webView.loadUrl(
                        "javascript:SetIsAndroid(true); RequestAd(${jsStringLiteral(vastUrl)}, $rewarded);"
                    )
                }
            }
        }

        /**
         * Returning true cancels every in-WebView navigation. Only the first click opens a Custom
         * Tab; later clicks are swallowed while browserOpened stays true.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (!browserOpened) {
                browserOpened = true
                if (!url.isBlank()) {
                    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
                } else {
                    BMALog.e(TAG, "Click url is null or empty: $url")
                }
            }
            return true
        }

        /**
         * Applies the same one-shot rule to the request-based overload. A request whose URL is
         * Uri.EMPTY is logged instead of launched.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (!browserOpened) {
                browserOpened = true
                if (request.url != Uri.EMPTY) {
                    CustomTabsIntent.Builder().build().launchUrl(context, request.url)
                } else {
                    BMALog.e(TAG, "Click url is null or empty: $url")
                }
            }
            return true
        }

        /**
         * Logs the method, URL and each header while the view is not released, then falls back to
         * default handling, so no response is substituted.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            if (!released && request != null) {
                BMALog.d(
                    "BMAS:HTTP", "--> ${request.method} ${request.url}", "HTTP Logging"
                )
                val headers = request.requestHeaders
                for ((key, value) in headers.entries) {
                    BMALog.d("BMAS:HTTP", " $key: $value", "HTTP Logging")
                }
                BMALog.d(
                    "BMAS:HTTP", "--> END ${request.method}", "HTTP Logging"
                )
            }
            return super.shouldInterceptRequest(view, request)
        }

        @Deprecated("Deprecated in Java")
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            // The SDK check keeps this overload from logging a second time on newer systems, where
            // the default request-based overload called above delegates here.
            if (!released && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url != null) {
                BMALog.d("BMAS:HTTP", " --> $url", "HTTP Logging")
            }
            return super.shouldInterceptRequest(view, url)
        }

    }

    /**
     * Supplies a small blank bitmap as the default video poster and forwards only JavaScript
     * errors and warnings to the log.
     */
    private class ConsoleLogChromeClient : WebChromeClient() {
        override fun getDefaultVideoPoster(): Bitmap {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (consoleMessage != null) {
                val message = consoleMessage.message()
                // Messages that mention the default poster are dropped. A null message makes the
                // !! throw.
                if (!message!!.contains("android-webview-video-poster:default_video_poster")) {
                    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        BMALog.e(
                            TAG,
                            "JS " + consoleMessage.messageLevel() + " " + consoleMessage.message() + "; LineNumber: " + consoleMessage.lineNumber()
                                .toString() + "; SourceID: " + consoleMessage.sourceId(),
                            "WebView"
                        )
                    } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                        BMALog.w(
                            TAG,
                            "JS " + consoleMessage.messageLevel() + " " + consoleMessage.message() + "; LineNumber: " + consoleMessage.lineNumber()
                                .toString() + "; SourceID: " + consoleMessage.sourceId(),
                            "WebView"
                        )
                    }
                }
            }
            // The message still reaches the default WebChromeClient handling after logging.
            return super.onConsoleMessage(consoleMessage)
        }
    }

    /**
     * Set only by release. Once set, pause and resume no longer send JavaScript and request
     * logging stops.
     */
    private var released = false
    /**
     * Set by onPause and cleared by onResume, so ResumeAd is sent only after this view has paused
     * the ad.
     */
    private var pausedByApp = false
    /**
     * Public and never reset here, so it keeps suppressing clicks until outside code clears it.
     */
    var browserOpened = false

    private val playerUrl: String = "https://cdn.eltetor.com/video-player/EltetorVASTPlayer.html"
    val adType: String = if (rewarded) "Rewarded" else "Interstitial"
    /**
     * Fixed at construction; it both makes the page URL unique and lets onPageFinished recognise
     * that URL.
     */
    private val loadTimestamp: Long
    private val muteObserver: VolumeObserver
    /**
     * Non-null only from successful setup in onPageFinished until releaseWebView finishes it.
     */
    private var adSession: AdSession? = null
    /**
     * Set by onWebViewEvent when this ad's video completes; it stops onResume from sending
     * ResumeAd.
     */
    private var videoCompleted = false

    init {
        BMALog.d(TAG, "WebView Initializing ad webView...")
        webViewClient = AdWebViewClient(vastUrl)
        webChromeClient = ConsoleLogChromeClient()
        // This must be assigned before the loadUrl below, which embeds it in the page URL.
        loadTimestamp = System.currentTimeMillis()

        // Enable JavaScript and other WebView settings
        val settings = getSettings()
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowUniversalAccessFromFileURLs = true
        setVerticalScrollBarEnabled(false)
        setHorizontalScrollBarEnabled(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false

        this.setBackgroundColor(Color.TRANSPARENT)
        // Page scripts reach playerJsInterface under the name PlayerJSInterface.
        this.addJavascriptInterface(playerJsInterface, "PlayerJSInterface")
        this.requestFocus()
        val handler = Handler(Looper.getMainLooper())
        muteObserver = VolumeObserver(context, handler)
        // Watches every Settings.System entry, including descendants, so any system setting change
        // triggers a mute recheck. release unregisters it.
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            muteObserver
        )
        // The check avoids registering this view with EventBus twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        BMALog.d(TAG, "WebView load url...")
        try {
            loadUrl("$playerUrl?ts=$loadTimestamp")
        } catch (e: Exception) {
            // If loading throws, an AD_SHOW_FAILED event for this adId is posted, for example
            // "Failed to load rewarded ad HTML".
            EventBus.getDefault().post(
                AdEvent(
                    this.adId,
                    AdEvent.AdEventType.AD_SHOW_FAILED,
                    "Failed to load " + adType.lowercase(Locale.getDefault()) + " ad HTML"
                )
            )
        }
    }

    /**
     * Creates and registers an AdSession for verifying the current WebView ad.
     *
     * @param view The WebView to register for session verification.
     * @return The created AdSession.
     */
    private fun createAdSession(view: WebView): AdSessionImpl {
        val adPartner = AdPartner.create()
        val adSessionContext = AdSessionContext.create(MediaOwnerProvider.create(), view)

        val adSession = AdSession.create(adPartner, adSessionContext)
        adSession.registerView(view)
        return adSession
    }

    /**
     * Reports the total duration of the video ad.
     *
     * @param duration The total duration of the video ad.
     */
    fun reportVideoDuration(duration: Int) {
        BMALog.d(TAG, "Reporting $adType video duration: $duration", "WebView")
        // The duration is inserted into the script unquoted, as a JavaScript number.
        loadUrl("javascript:OnAdVideoDuration($duration);")
    }

    /**
     * Reports the current progress of the video playback.
     *
     * @param progress The current progress of the video.
     */
    fun reportVideoProgress(progress: Int) {
        loadUrl("javascript:OnAdVideoProgress($progress);")
    }

    /**
     * Starts ad playback.
     */
    fun playAd() {
        BMALog.i(TAG, "Attempting $adType ad playback", "WebView")
        loadUrl("javascript:PlayAd();")
        // The mute callback is installed only here. setMuteCallback calls it immediately, so the
        // page gets Mute or UnMute right after PlayAd.
        muteObserver.setMuteCallback { isMuted: Boolean ->
            BMALog.d(TAG, "isMuted: $isMuted", "WebView")
            if (isMuted) {
                loadUrl("javascript:Mute();")
            } else {
                loadUrl("javascript:UnMute();")
            }
        }
    }

    /**
     * Pauses ad playback unless the view has been released.
     */
    override fun onPause() {
        BMALog.d(TAG, "Pausing $adType ad playback", "WebView")
        // After release, only the WebView's own pause runs.
        if (!released) {
            pausedByApp = true
            loadUrl("javascript:PauseAd();")
        }
        super.onPause()
    }

    /**
     * Resumes ad playback if it was paused and has not completed, and refreshes the mute state.
     */
    override fun onResume() {
        BMALog.d(TAG, "Resuming $adType ad playback", "WebView")
        // ResumeAd is sent only if this view paused the ad and the video has not completed. The
        // mute state is refreshed in every case, so a change made during the pause still reaches
        // the page.
        if (!released && !videoCompleted && pausedByApp) {
            pausedByApp = false
            loadUrl("javascript:ResumeAd();")
        }
        muteObserver.updateMuteState()
        requestFocus()
        super.onResume()
    }

    // Marks the video as completed when this ad's completion event arrives
    @Subscribe
    fun onWebViewEvent(event: ImaEvent) {
        // Events for every ad share the bus, so only those whose code equals this adId are
        // handled.
        if (event.code != adId) {
            return
        }
        if (event.type == ImaEvent.ImaEventType.AD_VIDEO_COMPLETE) {
            videoCompleted = true
        }
    }

    /**
     * Releases the WebView's resources.
     */
    fun release() {
        // The flag is set first so that requests or pause and resume calls arriving during
        // teardown stop sending JavaScript.
        released = true
        context.contentResolver.unregisterContentObserver(muteObserver)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // The blank page is posted first and destroy follows 1000 ms later, so releaseWebView runs
        // before the WebView is destroyed.
        Handler(Looper.getMainLooper()).post {
            releaseWebView()
        }

        Handler(Looper.getMainLooper()).postDelayed({
            destroyWebView()
        }, 1000)
    }

    private fun releaseWebView() {
        // The session is finished only under the same conditions that allowed it to be created.
        if (EltetorMobileAds.initialized) {
            if (AdEligibility.isEligible()) {
                adSession?.finish()
                adSession = null
            }
        }
        BMALog.d(TAG, "Destroying WebView", "WebView")
        loadUrl("about:blank")
    }

    private fun destroyWebView() {
        destroy()
    }

    private fun jsStringLiteral(value: String): String {
        return JSONObject.quote(value).replace("%", "\\u0025")
    }

    companion object {
        private const val TAG = "BMAS"
    }
}
