package com.eltetor.mobileAdsSdk.internal

import android.content.Context
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UserAgentProvider {
    suspend fun fetchUserAgent(context: Context): String {
        // A WebView must be created on the main thread. A throwaway instance supplies the default
        // user agent, then is destroyed.
        return withContext(Dispatchers.Main) {
            val webView = WebView(context)
            val userAgent = webView.settings.userAgentString
            webView.destroy()
            userAgent
        }
    }
}
