/*
 * Keeps ad web views in memory, keyed by the ad object's hashCode, while holding the ad only
 * weakly so an entry can be dropped once its ad is garbage collected. Callers take a view back out
 * with removeWebView. trimCache runs on each insert and then every 15 minutes on the main looper
 * while entries remain, purging entries whose ads are gone.
 */
package com.eltetor.mobileAdsSdk.internal

import android.os.Handler
import android.os.Looper
import com.eltetor.mobileAdsSdk.EltetorAd
import com.eltetor.mobileAdsSdk.utils.BMALog
import java.lang.ref.WeakReference

internal object WebViewCache {

    private class WebViewEntry(val webView: AdWebView, val adObject: WeakReference<EltetorAd>)

    /**
     * Two ads with equal hashCode share one slot, so caching the second replaces the first.
     */
    private val webViewCache = mutableMapOf<Int, WebViewEntry>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val trimTask = Runnable { trimCache() }

    fun cacheWebView(adObject: EltetorAd, webView: AdWebView) {
        BMALog.d(
            "BMAS",
            "cached webView ${adObject.hashCode()}",
            "WebViewCacheService"
        )
        // Stale entries are purged once the new one is in, which also restarts the 15-minute timer.
        webViewCache[adObject.hashCode()] = WebViewEntry(webView, WeakReference(adObject))
        trimCache()
    }

    fun removeWebView(adHashCode: Int): AdWebView? {
        BMALog.d(
            "BMAS",
            "removing from cache webView $adHashCode",
            "WebViewCacheService"
        )
        // Returns null if nothing is cached under this hash or if the entry was already trimmed.
        return webViewCache.remove(adHashCode)?.webView
    }

    private fun trimCache() {
        BMALog.d(
            "BMAS",
            "trimming webView cache",
            "WebViewCacheService"
        )

        with(webViewCache.iterator()) {
            while (hasNext()) {
                // The iterator's own remove is used so entries can be deleted during the loop
                // without a ConcurrentModificationException.
                if (next().value.adObject.get() == null) remove()
            }
        }

        // While entries remain, trim the cache again after 15 minutes.
        if (webViewCache.isNotEmpty()) {
            // Removing the pending task first keeps only one trim scheduled; the delay is 15 * 60
            // * 1000 = 900,000 ms.
            mainHandler.removeCallbacks(trimTask)
            mainHandler.postDelayed(trimTask, 15 * 60 * 1000)
        }
    }
}
