/*
 * Tests IGWebView, whose slots are addressed by number through static t-prefixed calls and whose
 * results reach the engine as flags, frame counts and bitmaps that IngameNative records. Before
 * each test, freshSlots pauses the choreographer, frees every slot, resets IngameNative and runs
 * globalInit again, so no slot state carries over. Some tests go through the static calls followed
 * by a frame. Others call a slot view's x-prefixed methods and its WebViewClient callbacks
 * directly, to produce finishes, errors, redirects and slow frames on demand.
 */
package com.eltetor.ingame.webview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.eltetor.examples.choreographerWaitsForTheClock
import com.eltetor.stubs.AdServerStub
import com.eltetor.stubs.IngameNative
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class IGWebViewTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = AdServerStub.start()
        @AfterClass @JvmStatic fun stopServer() = AdServerStub.stop()
        /**
         * The served page has a </head> tag, so the script is expected right before it.
         */
        const val PAGE = "https://cdn.eltetor.com/ingame/creative.html"
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * assertPatched compares against this without ever printing it.
     */
    private val js: String get() = WebViewEnv.get()

    @Before
    fun freshSlots() {
        choreographerWaitsForTheClock()
        // globalFree drops any slots an earlier test left behind, and reset clears IngameNative's
        // recorded flags and counts to match.
        IGWebView.globalFree()
        IngameNative.reset()
        IGWebView.globalInit(activity)
        idle()
    }

    /** Lets a frame pass: a new view's layout holds posted work back until the next frame. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * The view exists in sWebViews only once the main looper has run the creation, hence the frame
     * before it is read.
     */
    private fun slot(slot: Int): IGWebView {
        IGWebView.tCreateWebView(slot)
        idle()
        return IGWebView.sWebViews[slot]
    }

    /** Compares without printing WebViewEnv's script, which the code keeps from a reader. */
    private fun assertPatched(expected: String, actual: String) =
        assertTrue("script at ${actual.indexOf(js)} of ${actual.length}, expected ${expected.indexOf(js)} of ${expected.length}", expected == actual)

    /**
     * This is true only when every bit of flag is set in the slot's state.
     */
    private fun has(slot: Int, flag: Int) = IngameNative.state(slot) and flag == flag

    /** The WebView reports an error for [url], then its finish: the slot's ad failed, not loaded. */
    private fun assertAnErrorFailsTheLoad(view: IGWebView, slot: Int, url: String) {
        // The error is reported before the finish, as a WebView would, and the finish must not
        // turn the failure into a load.
        @Suppress("DEPRECATION")
        view.webViewClient.onReceivedError(view, -2, "net::ERR_FAILED", url)
        view.webViewClient.onPageFinished(view, url)
        assertTrue(has(slot, IngameNative.AD_LOAD_FAILED))
        assertFalse(has(slot, IngameNative.AD_LOADED))
    }

    /**
     * Drawing into a 1×1 bitmap is enough to count as the redraw that rendering waits for.
     */
    private fun redraw(view: WebView) = view.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))

    @Test
    fun aSlotLoadsRendersAndUnloadsForTheEngine() {
        // The engine receives the platform WebView's default user agent.
        assertEquals(WebView(activity).settings.userAgentString, IngameNative.userAgent())
        val view = slot(0)
        // A new slot reports WEBVIEW_READY and no other flag.
        assertEquals(IngameNative.WEBVIEW_READY, IngameNative.state(0))

        val html = "<html><head><title>ad</title></head><body>ad</body></html>"
        IGWebView.tLoadHTML(0, 320, 50, html, "creative-1")
        idle()
        val loaded = shadowOf(view).lastLoadDataWithBaseURL
        // The expected text is the creative with the script inserted once, right before </head.
        assertPatched(html.replace("</head", "$js</head"), loaded.data)
        assertTrue(has(0, IngameNative.BITMAP_READY))
        view.webViewClient.onPageFinished(view, loaded.baseUrl)
        assertTrue(has(0, IngameNative.AD_LOADED))

        // One redraw followed by one render gives exactly one frame and one bitmap, sized 320 by
        // 50 as passed to tLoadHTML.
        redraw(view)
        IGWebView.tRenderFrame(0)
        idle()
        IGWebView.updateBitmap(0, false)
        assertEquals(1, IngameNative.frames(0))
        assertEquals(1, IngameNative.bitmaps(0))
        assertEquals(320 to 50, IngameNative.bitmapWidth(0) to IngameNative.bitmapHeight(0))

        // With a 50 ms interval, the 80 ms sleep holds one interval, so exactly one more frame
        // renders when the looper runs, two in all; a redraw is still needed first.
        IGWebView.setAutoUpdateInterval(0, 50)
        redraw(view)
        Thread.sleep(80)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(2, IngameNative.frames(0))

        // Unload clears the ad flags but keeps the view and its bitmap, and sends the view to
        // about:blank.
        IGWebView.tUnload(0)
        idle()
        assertEquals(IngameNative.WEBVIEW_READY or IngameNative.BITMAP_READY, IngameNative.state(0))
        assertEquals("about:blank", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun aUrlIsFetchedPatchedAndLoadedOrFails() {
        val view = slot(1)
        IGWebView.tLoadURL(1, 300, 250, PAGE, "creative-2")
        idle()
        assertEquals(PAGE, shadowOf(view).lastLoadedUrl)
        @Suppress("DEPRECATION")
        val response = view.webViewClient.shouldInterceptRequest(view, PAGE)!!
        assertEquals("text/html", response.mimeType)
        assertEquals(200, response.statusCode)
        val page = response.data.readBytes().toString(Charsets.UTF_8)
        assertTrue(page.contains("$js</head>"))
        view.webViewClient.onPageFinished(view, PAGE)
        assertTrue(has(1, IngameNative.AD_LOADED))

        val missing = "https://cdn.eltetor.com/ingame/missing.html"
        IGWebView.tLoadURL(1, 300, 250, missing, "creative-3")
        idle()
        assertAnErrorFailsTheLoad(view, 1, missing)
    }

    @Test
    fun patchHtmlPutsTheScriptBeforeHeadElseBodyElseAfterADoctypeElseFirst() {
        // The cases in order of preference: before </head>, else before </body>. With a doctype
        // but neither tag, the script goes at the very end; with none of these, it goes first.
        assertPatched("<html><head>$js</head><body></body></html>", IGWebView.patchHTML("<html><head></head><body></body></html>"))
        assertPatched("<body>x$js</body>", IGWebView.patchHTML("<body>x</body>"))
        assertPatched("<!DOCTYPE html><p>x</p>$js", IGWebView.patchHTML("<!DOCTYPE html><p>x</p>"))
        assertPatched("$js<p>x</p>", IGWebView.patchHTML("<p>x</p>"))
        // scopeDepth must be back at 0 once the patching calls return.
        assertEquals(0, IngameNative.scopeDepth())
    }

    @Test
    fun detectCharsetReadsTheLastCharsetParameter() {
        // The parameter name matches in any case, the value's case is kept, the last charset wins,
        // and a content type with none gives null.
        assertEquals("ISO-8859-1", IGWebView.detectCharset("text/html; charset=ISO-8859-1"))
        assertEquals("utf-8", IGWebView.detectCharset("text/html;CHARSET=utf-8"))
        assertEquals("b", IGWebView.detectCharset("text/html; charset=a; charset=b"))
        assertNull(IGWebView.detectCharset("text/html"))
    }

    @Test
    fun onlyTheRequestedUrlFinishesAndNotAfterAnErrorOrUnload() {
        val view = slot(2)
        view.xLoadURL(100, 100, PAGE, "c")
        // A finish or error for a URL other than the requested one is ignored, so neither flag is
        // set.
        view.onPageFinished("https://cdn.eltetor.com/other.html")
        view.onLoadError("https://cdn.eltetor.com/other.html")
        assertFalse(has(2, IngameNative.AD_LOADED) || has(2, IngameNative.AD_LOAD_FAILED))
        // An error followed by a finish for the requested URL leaves the load failed, not loaded.
        view.onLoadError(PAGE)
        view.onPageFinished(PAGE)
        assertTrue(has(2, IngameNative.AD_LOAD_FAILED))
        assertFalse(has(2, IngameNative.AD_LOADED))

        view.xLoadURL(100, 100, PAGE, "c")
        // After xUnload, neither about:blank's finish nor a late finish for the old URL may mark
        // the ad loaded.
        view.xUnload()
        view.onPageFinished("about:blank")
        view.onPageFinished(PAGE)
        assertFalse(has(2, IngameNative.AD_LOADED))
    }

    @Test
    fun aPageThePlatformNormalisedOrRedirectedStillLoadsOrFails() {
        val view = slot(5)
        // The WebView lands on the URL with the slash it adds, and reports that.
        view.xLoadURL(100, 100, "https://cdn.eltetor.com", "c")
        // The view's history now ends at the slashed URL, and a finish for that URL must still
        // count as the requested page.
        shadowOf(view).pushEntryToHistory("https://cdn.eltetor.com/")
        view.webViewClient.onPageFinished(view, "https://cdn.eltetor.com/")
        assertTrue(has(5, IngameNative.AD_LOADED))

        // The page was redirected, and the page it was sent to fails.
        val moved = "https://cdn.eltetor.com/ingame/moved.html"
        view.xLoadURL(100, 100, PAGE, "c")
        // History now ends at the redirect target, and an error and finish for it must count as
        // the requested load failing.
        shadowOf(view).pushEntryToHistory(moved)
        assertAnErrorFailsTheLoad(view, 5, moved)
    }

    @Test
    fun aPagesPostIsLeftToTheWebViewAndItsHeadersGoWithAFetch() {
        val view = slot(6)
        fun request(url: String, method: String, headers: Map<String, String>) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        }
        // A POST is not intercepted (null), so the WebView sends it itself.
        assertNull(view.webViewClient.shouldInterceptRequest(view, request(PAGE, "POST", emptyMap())))
        // The ad server answers only a request that carries the page's bearer key.
        val withKey = request("https://server.eltetor.com/vast/ad", "GET", mapOf("Authorization" to "Bearer test-app-key"))
        // A GET is fetched with the page's request headers, and the server's status comes back in
        // the response.
        assertEquals(204, view.webViewClient.shouldInterceptRequest(view, withKey)!!.statusCode)
    }

    @Test
    fun framesRenderOnlyAfterARedrawAndSlowFramesKillTheAd() {
        val view = slot(3)
        view.xLoadHTML(20, 20, "<p>ad</p>", "slow")
        // A frame renders only after a redraw, and only once per redraw: none before, one after,
        // none again.
        assertFalse(view.xRenderFrame())
        redraw(view)
        assertTrue(view.xRenderFrame())
        assertFalse(view.xRenderFrame())

        // An ad that takes 40 ms a frame: the last five timed frames pass 165 ms.
        for (canvas in listOf("mCanvasW", "mCanvasR")) {
            // Both canvases are replaced, so every render is slowed by 40 ms whichever canvas it
            // draws on.
            val bitmap = if (canvas == "mCanvasW") view.mBitmapW else view.mBitmapR
            val slow = object : Canvas(bitmap) {
                override fun drawColor(color: Int, mode: PorterDuff.Mode) {
                    Thread.sleep(40)
                    super.drawColor(color, mode)
                }
            }
            if (canvas == "mCanvasW") view.mCanvasW = slow else view.mCanvasR = slow
        }
        while (!has(3, IngameNative.AD_KILLED)) {
            // The 12-frame guard makes the test fail instead of looping forever if the kill never
            // comes.
            assertTrue(view.totalFramesRendered < 12)
            redraw(view)
            view.xRenderFrame()
        }
        // A killed ad stops rendering, and its view is sent to about:blank.
        assertFalse(view.mRender)
        assertEquals("about:blank", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun interceptingLeavesDataAndOtherSchemesAloneAndAnswersFavicons() {
        val view = slot(4)
        @Suppress("DEPRECATION")
        fun intercept(url: String) = view.webViewClient.shouldInterceptRequest(view, url)
        // data:, file: and about: URLs are left to the WebView (null), while a favicon request
        // gets an empty image/png reply.
        assertNull(intercept("data:text/html,<p>x</p>"))
        assertNull(intercept("file:///android_asset/ad.html"))
        val favicon = intercept("https://cdn.eltetor.com/favicon.ico")!!
        assertEquals("image/png", favicon.mimeType)
        assertEquals(0, favicon.data.available())
        assertNull(intercept("about:blank"))
        // An exception caught while intercepting one of these requests was logged; no creative id
        // is set on this slot, hence cid=<unset>.
        assertTrue(IngameNative.lastError().startsWith("[IGWV exception] [cid=<unset>] failed to intercept request"))
    }
}
