/*
 * Drives the Unity-facing plug-ins under Robolectric in one run and prints what each returns:
 * IGWebView's numbered slots, the in-menu WebViewImpl, both ConnectionInfo classes and
 * AdsLoadingManager. The sections run in order inside one try, so AdServerStub stays up for all of
 * them and stops even if one throws. IGWebView's static calls take a slot number and their work
 * only completes once the main looper runs, so each is followed by frame() before its result is
 * read. IngameNative's state flags and frame counts show what each slot reported back.
 */
package com.eltetor.examples

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Message
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import com.eltetor.ingame.webview.IGWebView
import com.eltetor.ingame.webview.WebViewEnv
import com.eltetor.inmenulib.WebViewImpl
import com.eltetor.mobileAdsSdk.AdsLoadingManager
import com.eltetor.mobileAdsSdk.EltetorInterstitialAd
import com.eltetor.mobileAdsSdk.EltetorRewardedAd
import com.eltetor.stubs.AdServerStub
import com.eltetor.stubs.IngameNative
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import com.eltetor.inmenulib.ConnectionInfo as MenuConnectionInfo
import com.eltetor.unitysdklib.ConnectionInfo as SdkConnectionInfo

/**
 * Plays Unity's part for the plug-ins, with the ad server stand-in up and the stand-in for the
 * engine's native side (whose lines start with [native]), and prints what comes back. It asserts
 * nothing: run it with `mvn -B -q test -Dtest=UnityExample`.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UnityExample {

    /**
     * globalInit receives this activity, and the slot views are later found among the children of
     * its content view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Lets a frame pass: a new view's layout holds posted work back until the next frame. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun run() {
        AdServerStub.start()
        try {
            inGameWebView()
            inMenuWebView()
            connectionInfo()
            adsLoadingManager()
        } finally {
            AdServerStub.stop()
        }
    }

    private fun inGameWebView() {
        println("== IGWebView")
        // This is set before globalInit, so the render scheduler it starts runs by the clock and
        // frame() can return.
        choreographerWaitsForTheClock()
        IGWebView.globalInit(activity)
        frame()
        IGWebView.tCreateWebView(0)
        IGWebView.tCreateWebView(1)
        frame()
        // Slot 0 was created before slot 1, so the first IGWebView child is taken as slot 0 (html)
        // and the second as slot 1 (page); this relies on the children being in creation order.
        val (html, page) = activity.findViewById<ViewGroup>(android.R.id.content)!!.children.filterIsInstance<IGWebView>().toList()

        val creative = "<html><head><title>ad</title></head><body>ad</body></html>"
        // tLoadHTML patches the creative with WebViewEnv's script. The printed index of the script
        // should equal the index of </head in the creative, and the data should be longer by the
        // script's length.
        IGWebView.tLoadHTML(0, 320, 50, creative, "creative-html")
        frame()
        val sent = shadowOf(html).lastLoadDataWithBaseURL
        println("slot 0 got ${sent.data.length} chars for a ${creative.length}-char creative: " +
            "the script (${WebViewEnv.get().length} chars) went in at ${sent.data.indexOf(WebViewEnv.get())}, " +
            "where </head was at ${creative.indexOf("</head")}")
        // The finish is reported for the base URL the load used, which is what marks slot 0's ad
        // loaded.
        html.webViewClient.onPageFinished(html, sent.baseUrl)

        val url = "https://cdn.eltetor.com/ingame/creative.html"
        IGWebView.tLoadURL(1, 300, 250, url, "creative-url")
        frame()
        @Suppress("DEPRECATION")
        val response = page.webViewClient.shouldInterceptRequest(page, url)!!
        val body = response.data.readBytes().toString(Charsets.UTF_8)
        println("slot 1 fetched $url: ${response.statusCode} ${response.mimeType}, ${body.length} chars, script at ${body.indexOf(WebViewEnv.get())}")
        page.webViewClient.onPageFinished(page, url)

        // A slot renders only after its view has been drawn, so the draw comes before
        // tRenderFrame; updateBitmap then hands the frame over.
        html.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        IGWebView.tRenderFrame(0)
        frame()
        IGWebView.updateBitmap(0, false)
        // With a 50 ms interval, slot 1 renders on its own. The 60 ms sleep lets one interval pass
        // in real time before the frame runs the posted render.
        IGWebView.setAutoUpdateInterval(1, 50)
        page.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        Thread.sleep(60)
        frame()
        IGWebView.updateBitmap(1, false)
        // Unloading slot 0 clears its ad flags and leaves WEBVIEW_READY and BITMAP_READY, which
        // shows in the state printed below.
        IGWebView.tUnload(0)
        frame()

        val missing = "https://cdn.eltetor.com/ingame/missing.html"
        IGWebView.tLoadURL(1, 300, 250, missing, "creative-missing")
        frame()
        // No finish follows this error, so the printed state of slot 1 is its state after the
        // error alone.
        @Suppress("DEPRECATION")
        page.webViewClient.onReceivedError(page, -2, "net::ERR_FAILED", missing)
        // The states are printed as three hex digits, so each flag bit can be read off directly.
        println("slot 0 state 0x%03x, slot 1 state 0x%03x, frames %d and %d".format(
            IngameNative.state(0), IngameNative.state(1), IngameNative.frames(0), IngameNative.frames(1)))
    }

    private fun inMenuWebView() {
        println("== WebViewImpl")
        val menu = WebViewImpl()
        menu.Init(activity, 35)
        // IsInitialized is printed here and again after Destroy, so both of its states show.
        println("IsInitialized: ${menu.IsInitialized()}; GetWebViewUA: ${menu.GetWebViewUA()}")
        // The menu's WebView is read from its private field, so its shadow can report what each
        // call sent to it.
        val view = menu.field<WebView>("mWebView")
        menu.LoadHTML("<p>menu</p>", "https://menu.eltetor.com/")
        println("LoadHTML -> ${shadowOf(view).lastLoadDataWithBaseURL.data}")
        menu.LoadURL("https://menu.eltetor.com/index.html")
        println("LoadURL -> ${shadowOf(view).lastLoadedUrl}")
        menu.EvaluateJS("showMenu()")
        println("EvaluateJS -> ${shadowOf(view).lastEvaluatedJavascript}")
        menu.SetMargins(10, 20, 10, 20)
        menu.SetVisibility(true)
        // Pause is followed by resume, so both wasOnPauseCalled and wasOnResumeCalled can read
        // true in the print below.
        menu.OnApplicationPause(true)
        menu.OnApplicationPause(false)
        println("margins ${(view.layoutParams as ViewGroup.MarginLayoutParams).let { "${it.leftMargin},${it.topMargin},${it.rightMargin},${it.bottomMargin}" }}; " +
            "visibility ${view.visibility}; paused ${shadowOf(view).wasOnPauseCalled()}, resumed ${shadowOf(view).wasOnResumeCalled()}")
        // A link tap is played as the WebView would: the hit test names an anchor, and
        // onCreateWindow is called as a user gesture. The next started activity shows what the
        // chrome client opened for it.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://www.eltetor.com/"))
        view.webChromeClient!!.onCreateWindow(view, false, true, Message.obtain())
        shadowOf(activity).nextStartedActivity.let { println("clicked link opened: ${it.action} ${it.dataString}") }
        menu.Destroy()
        println("after Destroy, IsInitialized: ${menu.IsInitialized()}")
    }

    private fun connectionInfo() {
        println("== ConnectionInfo (inmenulib label / unitysdklib code)")
        val app = activity.application
        // The operator name is set once, so both classes' carrier names can be compared on every
        // network that follows.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("Eltetor Mobile")
        fun show(network: String) = println("$network: ${MenuConnectionInfo.getConnectionType(app)} / ${SdkConnectionInfo.getConnectionType(app)}; " +
            "carrier '${MenuConnectionInfo.getCarrierName(app)}' / '${SdkConnectionInfo.getCarrierName(app)}'")
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        show("WiFi")
        activeNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        show("cellular")
        // The active network keeps the internet capability but lacks validation.
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI, validated = false)
        show("no validated network")
        // Cutting the requested permissions to INTERNET alone removes ACCESS_NETWORK_STATE. show
        // then runs twice, and the logs printed after it show what each class logged across both
        // calls.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.INTERNET)
        show("without ACCESS_NETWORK_STATE")
        show("without ACCESS_NETWORK_STATE, again")
        (ShadowLog.getLogsForTag("BDK-IM/CI") + ShadowLog.getLogsForTag("Unity")).forEach { println("warned once: ${it.msg}") }
    }

    private fun adsLoadingManager() {
        println("== AdsLoadingManager")
        val interstitial = EltetorInterstitialAd("interstitial-unit", activity)
        val rewarded = EltetorRewardedAd("rewarded-unit", activity)
        // Ads are stored by unit id, and removeAd returns the removed ad. The print after it shows
        // what getAd gives for the removed unit and which keys loadedAds still holds.
        AdsLoadingManager.addAd(interstitial, "interstitial-unit")
        AdsLoadingManager.addAd(rewarded, "rewarded-unit")
        println("get(rewarded-unit) is the rewarded ad: ${AdsLoadingManager.getAd("rewarded-unit") === rewarded}")
        println("remove(rewarded-unit) returned it: ${AdsLoadingManager.removeAd("rewarded-unit") === rewarded}; " +
            "now ${AdsLoadingManager.getAd("rewarded-unit")}; kept ${AdsLoadingManager.loadedAds.keys}")
    }
}
