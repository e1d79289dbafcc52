/*
 * Robolectric tests drive WebViewImpl through the calls its host makes and check the effects on
 * its WebView through Robolectric's shadow. Every test instance gets a freshly set-up Activity to
 * host the view and a new impl. The first test walks the life cycle from Init to Destroy. The
 * second checks when a new window opens an outside activity. The third checks that Init called
 * from another thread takes effect only once the main looper runs, and that calls made after
 * Destroy complete without throwing.
 */
package com.eltetor.inmenulib

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.eltetor.examples.field
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WebViewImplTest {

    /**
     * setup drives the Activity to its resumed state; JUnit builds a new test instance, and so a
     * new Activity and impl, for every test method.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val impl = WebViewImpl()

    @Test
    fun theMenuWebViewDoesWhatUnityAsks() {
        impl.Init(activity, 35)
        assertTrue(impl.IsInitialized())
        val view = impl.field<WebView>("mWebView")
        assertEquals(view.settings.userAgentString, impl.GetWebViewUA())
        // Init leaves the view hidden; only SetVisibility(true) makes it VISIBLE.
        assertEquals(View.GONE, view.visibility)

        impl.LoadHTML("<p>menu</p>", "https://menu.eltetor.com/")
        // The shadow keeps just the latest load, URL and script, so each assertion checks the call
        // made right before it.
        assertEquals("<p>menu</p>", shadowOf(view).lastLoadDataWithBaseURL.data)
        impl.LoadURL("https://menu.eltetor.com/index.html")
        assertEquals("https://menu.eltetor.com/index.html", shadowOf(view).lastLoadedUrl)
        impl.EvaluateJS("show()")
        assertEquals("show()", shadowOf(view).lastEvaluatedJavascript)
        impl.SetMargins(1, 2, 3, 4)
        val margins = view.layoutParams as FrameLayout.LayoutParams
        // The arguments map in order to left, top, right and bottom, e.g. SetMargins(1, 2, 3, 4)
        // gives leftMargin 1 and bottomMargin 4.
        assertEquals(listOf(1, 2, 3, 4), listOf(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin))
        impl.SetVisibility(true)
        assertEquals(View.VISIBLE, view.visibility)
        impl.OnApplicationPause(true)
        assertTrue(shadowOf(view).wasOnPauseCalled())
        impl.OnApplicationPause(false)
        assertTrue(shadowOf(view).wasOnResumeCalled())

        // A clicked link opens outside the view.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://www.eltetor.com/"))
        // Returning false means no new WebView window is created; the anchor URL from the hit test
        // result goes into an ACTION_VIEW intent started from the activity.
        assertFalse(view.webChromeClient!!.onCreateWindow(view, false, true, Message.obtain()))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.eltetor.com/", opened.dataString)

        impl.Destroy()
        assertFalse(impl.IsInitialized())
        // Destroy removes the view from its parent as well as clearing the initialized state.
        assertNull(view.parent)
    }

    @Test
    fun aWindowWithoutALinkOrWithoutAnAppForItsLinkOpensNothing() {
        impl.Init(activity, 35)
        val view = impl.field<WebView>("mWebView")
        // A script opened the window: no link was tapped.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        assertFalse(view.webChromeClient!!.onCreateWindow(view, false, false, Message.obtain()))
        // No installed app views the link's scheme.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "eltetor-offer://menu"))
        assertFalse(view.webChromeClient!!.onCreateWindow(view, false, true, Message.obtain()))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun callsBeforeInitsViewExistsDoNothing() {
        // Unity calls from its own thread: Init's work waits for the UI thread.
        val fromUnity = Thread { impl.Init(activity, 35) }
        fromUnity.start()
        fromUnity.join()
        // join has returned, so Init has run on the other thread, yet the impl is not initialized
        // until the main looper is idled.
        assertFalse(impl.IsInitialized())
        assertNull(impl.GetWebViewUA())
        ShadowLooper.idleMainLooper()
        assertTrue(impl.IsInitialized())

        impl.Destroy()
        // A second Destroy on an impl that is already destroyed must also pass without error.
        impl.Destroy()
        impl.LoadURL("https://menu.eltetor.com/")
        impl.LoadHTML("<p/>", null)
        impl.EvaluateJS("x()")
        impl.SetMargins(0, 0, 0, 0)
        impl.SetVisibility(true)
        impl.OnApplicationPause(true)
        assertFalse(impl.IsInitialized())
        // GetWebViewUA still returns a value after Destroy, unlike before Init's work ran on the
        // main thread.
        assertNotNull(impl.GetWebViewUA())
    }
}
