// Stand-in for the measurement service's session classes that AdWebView and EltetorMobileAds name:
// plain session state (eligibility, registered view, started, finished), logged through BMALog.
package com.eltetor.mobileAdsSdk.internal

import android.content.Context
import android.view.View
import android.webkit.WebView
import com.eltetor.mobileAdsSdk.utils.BMALog

internal object AdEligibility {
    private var initialized = false

    fun initialize(context: Context) {
        initialized = true
        BMALog.d("BMAS", "Measurement initialized for ${context.packageName}", "AdSession")
    }

    fun isEligible(): Boolean = initialized
}

internal class AdPartner private constructor() {
    companion object {
        fun create() = AdPartner()
    }
}

internal class MediaOwnerProvider private constructor() {
    companion object {
        fun create() = MediaOwnerProvider()
    }
}

internal class AdSessionContext private constructor(
    val provider: MediaOwnerProvider,
    val webView: WebView,
) {
    companion object {
        fun create(provider: MediaOwnerProvider, webView: WebView) = AdSessionContext(provider, webView)
    }
}

internal abstract class AdSession {
    var registeredView: View? = null
        private set
    var started = false
        private set
    var finished = false
        private set

    fun registerView(view: View) {
        registeredView = view
        BMALog.d("BMAS", "Measurement view registered", "AdSession")
    }

    fun start() {
        started = true
        BMALog.d("BMAS", "Measurement session started", "AdSession")
    }

    fun finish() {
        finished = true
        registeredView = null
        BMALog.d("BMAS", "Measurement session finished", "AdSession")
    }

    companion object {
        fun create(partner: AdPartner, context: AdSessionContext) = AdSessionImpl(partner, context)
    }
}

internal class AdSessionImpl(val partner: AdPartner, val context: AdSessionContext) : AdSession()
