package com.eltetor.mobileAdsSdk.internal

import android.content.Context
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UserAgentProvider {
    suspend fun fetchUserAgent(context: Context): String {
        // A WebView must be created on the main thread. A throwaway instance supplies the default
        // user agent.
        return withContext(Dispatchers.Main) {
            val webView = WebView(context)
            webView.settings.userAgentString
        }
    }
}
