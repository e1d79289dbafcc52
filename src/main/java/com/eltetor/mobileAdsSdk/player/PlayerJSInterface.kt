/*
 * Receives callbacks from JavaScript in a WebView player and logs each one under a "PlayerEvents"
 * sub-tag. Apart from latencyLog, which only logs, every method then posts an ImaEvent on the
 * default EventBus. Each ImaEvent carries adObjectHashCode, so subscribers can match the event to
 * the ad object that created this interface. The payload is null for plain events and a string for
 * events that carry data. Every method wraps its work in a try/catch that only logs a warning, so
 * a failing log or post does not propagate back into the JavaScript call.
 */
package com.eltetor.mobileAdsSdk.player

import android.webkit.JavascriptInterface
import com.eltetor.mobileAdsSdk.internal.ImaEvent
import com.eltetor.mobileAdsSdk.utils.BMALog
import com.eltetor.mobileAdsSdk.utils.LOG_TAG
import org.greenrobot.eventbus.EventBus

/**
 * JavaScript interface through which the WebView player reports its events.
 */
class PlayerJSInterface(val adObjectHashCode: Int) {

    @JavascriptInterface
    fun latencyLog(latency: Long, message: String, url: String){
        try {
            // "%5d" left-pads the latency with spaces to five digits. The \G anchor makes the
            // regex match only spaces that run unbroken from the start, so only the padding
            // becomes dashes. For example, 42 becomes "   42 ms" and then "---42 ms", and the
            // space before "ms" stays. 123456 needs no padding and stays "123456 ms".
            BMALog.d(LOG_TAG+":HTTP", String.format("%5d ms", latency).replace(Regex( "\\G "),"-") + " " + message + "; Url: " + url, "HTTP Logging")
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "latencyLog error", e = e)
        }
    }

    @JavascriptInterface
    fun onAdClickThru(url: String?) {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdClickThru($url)", "Player Events")
            // The click-through url may be null, and it is forwarded unchanged as the payload.
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_CLICK_THRU, url))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdClickThru", e = e)
        }
    }

    @JavascriptInterface
    fun onAdError(message: String, stackTrace: String) {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdError: $message; StackTrace:\n $stackTrace", "Player Events")
            // Only the message reaches subscribers; the JavaScript stack trace goes to the debug
            // log alone.
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_ERROR, message))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdError", e = e)
        }
    }

    @JavascriptInterface
    fun onAdImpression() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdImpression", "Player Events")
            // Impression, loaded, paused, playing, started and stopped events carry no data, so
            // their payload is null.
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_IMPRESSION, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdImpression", e = e)
        }
    }

    @JavascriptInterface
    fun onAdLoaded() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdLoaded", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_LOADED, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdLoaded", e = e)
        }
    }

    @JavascriptInterface
    fun onAdPaused() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "onAdPaused", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_PAUSED, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdPaused", e = e)
        }
    }

    @JavascriptInterface
    fun onAdPlaying() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "onAdPlaying", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_PLAYING, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdPlaying", e = e)
        }
    }

    @JavascriptInterface
    fun onAdStarted() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdStarted", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_STARTED, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdStarted", e = e)
        }
    }

    @JavascriptInterface
    fun onAdStopped() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdStopped", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_STOPPED, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdStopped", e = e)
        }
    }

    @JavascriptInterface
    fun onAdVideoComplete() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdVideoComplete", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_VIDEO_COMPLETE, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoComplete", e = e)
        }
    }

    @JavascriptInterface
    fun onAdVideoFirstQuartile() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdVideoFirstQuartile", "Player Events")
            // The quartile, midpoint, start and complete progress events below follow the same
            // pattern: log, then post with a null payload.
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_VIDEO_FIRST_QUARTILE, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoFirstQuartile", e = e)
        }
    }

    @JavascriptInterface
    fun onAdVideoMidpoint() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdVideoMidpoint", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_VIDEO_MIDPOINT, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoMidpoint", e = e)
        }
    }

    @JavascriptInterface
    fun onAdVideoStart() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdVideoStart", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_VIDEO_START, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoStart", e = e)
        }
    }

    @JavascriptInterface
    fun onAdVideoThirdQuartile() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdVideoThirdQuartile", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_VIDEO_THIRD_QUARTILE, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoThirdQuartile", e = e)
        }
    }

    @JavascriptInterface
    fun onAdVideoUrl(videoUrl: String) {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "onAdVideoUrl: $videoUrl", "Player Events")
            // The video url is passed as the payload so subscribers receive the media address the
            // player chose.
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_VIDEO_URL, videoUrl))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoUrl error", e = e)
        }
    }

    @JavascriptInterface
    fun onAdVolumeChange(volume: Int) {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "onAdVolumeChange volume: $volume", "Player Events")
            // The payload field holds a String, so the volume integer is sent as its decimal text.
            // For example, 75 becomes "75".
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.AD_VOLUME_CHANGE, volume.toString()))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVolumeChange", e = e)
        }
    }

    @JavascriptInterface
    fun onAdsManagerLoaded() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AdsManagerLoaded", "Player Events")
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.ADS_MANAGER_LOADED, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdsManagerLoaded", e = e)
        }
    }

    @JavascriptInterface
    fun onAllAdsCompleted() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "AllAdsCompleted", "Player Events")
            // Posted once the player reports it has finished all its ads; subscribers use the
            // event type, not a payload, to react.
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.ALL_ADS_COMPLETED, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAllAdsCompleted", e = e)
        }
    }

    @JavascriptInterface
    fun onPlayerUserClose() {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "PlayerUserClose", "Player Events")
            // Tells subscribers that the user closed the player rather than the ad ending by
            // itself.
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.PLAYER_USER_CLOSE, null))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onPlayerUserClose", e = e)
        }
    }

    @JavascriptInterface
    fun onPlayerVersion(version: String) {
        try {
            BMALog.d(LOG_TAG+":PlayerEvents", "onPlayerVersion: $version", "Player Events")
            // The player version string is the only payload of this event.
            EventBus.getDefault().post(ImaEvent(adObjectHashCode, ImaEvent.ImaEventType.PLAYER_VERSION, version))
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onPlayerVersion error", e = e)
        }
    }

    init {
        // Runs once for each new instance, so the log shows when an interface is created for an
        // ad.
        BMALog.d(LOG_TAG, "Initialize ad Player JS Interface. Listening for Player Events")
    }

}
