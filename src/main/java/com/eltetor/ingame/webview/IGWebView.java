/*
 * Hosts up to sixteen WebViews in numbered slots and turns each one's page into bitmaps for native
 * code. Native code calls the public static t-methods, which post the work to the UI thread, where
 * the matching x-methods run on the view in that slot. Pages are loaded by URL or as HTML. Every
 * HTML document fetched on the way is intercepted, re-fetched and has a script injected before the
 * WebView sees it. Load, error, crash and kill events reach native code as changeState bit flags.
 * A shared TimeAnimator visits the slots in turn and paints a view into a write bitmap, then swaps
 * it with the read bitmap that updateBitmap hands out under a lock.
 */
package com.eltetor.ingame.webview;

import android.animation.TimeAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class IGWebView extends WebView {
    static final String TAG = "Eltetor/IGWV";

    /**
     * Read only by each instance's field initializer, so a value set in globalInit applies to
     * views built afterwards; it is zero until then, and zero turns off automatic frames.
     */
    static int sDefaultAutoUpdateInterval_ms;
    /**
     * Applied separately as the connect and the read timeout of every intercepted fetch.
     */
    static int sTimeout_ms = 10000;
    static final int NUM_LAST_FRAME_RENDER_TIMES = 5;

    /**
     * Atomic because setAutoUpdateInterval writes it on the caller's thread without posting, while
     * the scheduler reads it on the UI thread; a value of zero or less stops scheduled frames for
     * this view only.
     */
    AtomicInteger autoUpdateInterval_ms = new AtomicInteger(sDefaultAutoUpdateInterval_ms);
    
    /**
     * Reset to 0 on every load, so the first frame after a load never waits out the interval.
     */
    long lastUpdateTime_ms = 0;
    int totalFramesRendered = 0;
    /**
     * Ring of recent render durations, indexed by the frame count modulo its length.
     */
    final int[] lastFrameRenderTime_ms = new int[NUM_LAST_FRAME_RENDER_TIMES];

    /**
     * Set once a load failed, crashed, was unloaded or killed, so a later onPageFinished can't
     * report it as loaded; cleared by each new load.
     */
    boolean mDoNotFinish = false;
    /**
     * Index into sWebViews and the id passed to every native callback.
     */
    int mSlot;
    boolean mRender = true;
    /**
     * Set by every onDraw and cleared by each rendered frame, so only views that redrew since
     * their last frame get painted again.
     */
    boolean mViewUpdated = false;
    boolean mLoaded = false;
    /**
     * Like mViewUpdated but set only once mLoaded is true; the scheduler requires it, so scheduled
     * frames begin only after the page has loaded.
     */
    boolean mViewUpdatedPostLoad = false;
    String mCreativeID = "<unset>";
    String mLastUsedContentID;
    /**
     * Double buffer: the W pair is painted into and the R pair is what native code reads;
     * xRenderFrame swaps the pairs after every frame.
     */
    Canvas mCanvasW;
    Canvas mCanvasR;
    Bitmap mBitmapW;
    Bitmap mBitmapR;
    
    /**
     * One scheduler for all slots; null means not running.
     */
    static TimeAnimator sTimeAnim;
    /**
     * Counter that gives each HTML load its own base URL, so a finish event can be matched to the
     * load that caused it.
     */
    static long sHTMLReqAlloc;
    static Activity sActivity;
    static final int MAX_WEBVIEWS = 16;
    /**
     * Bit flags for changeState; the low three describe the view and bitmap, the rest describe the
     * ad.
     */
    static final int STATE_FLAG_WEBVIEW_LOADING = 0x01;
    static final int STATE_FLAG_WEBVIEW_READY = 0x02;
    static final int STATE_FLAG_BITMAP_READY = 0x04;
    static final int STATE_FLAG_AD_LOADED = 0x10;
    static final int STATE_FLAG_AD_CHANGE_DETECTED = 0x80;
    static final int STATE_FLAG_AD_LOAD_FAILED = 0x100;
    static final int STATE_FLAG_AD_CRASHED = 0x200;
    static final int STATE_FLAG_AD_KILLED = 0x400;
    /**
     * Covers bits 0x08 through 0x400, so clearing it drops every ad flag (0x10, 0x80, 0x100,
     * 0x200, 0x400) and keeps the 0x01, 0x02 and 0x04 view bits.
     */
    static final int STATE_MASK_AD = 0x7F8;
    static IGWebView sWebViews[] = new IGWebView[MAX_WEBVIEWS];
    /**
     * Round-robin cursor kept across ticks, so each tick resumes after the slot the previous one
     * stopped at.
     */
    static int sLastUpdatedWebViewID;

    static native void reportError(String error);
    static native void setUserAgent(String userAgent);
    static native void onRenderFrame(int slot);
    static native void onUpdateBitmap(int slot, Bitmap bitmap, boolean unloadedForRender);
    static native void onInvalidate(int slot);
    static native void changeState(int slot, int clear, int flags, boolean alwaysSendEvent);
    static native void mainThreadInit();
    /**
     * Every timed section pairs scopeEnter with scopeExit in a finally block, so the scopes stay
     * balanced when the section throws.
     */
    static native void scopeEnter(String name);
    static native void scopeExit();

    static {
        // Runs when the class is initialised, before any native method can be called.
        System.loadLibrary("eltetor-sdk-ingame-webview");
    }
    
    /**
     * Does nothing when a scheduler already exists; it is started on the UI thread, so its ticks
     * and every render they trigger run there too.
     */
    static void initRenderScheduler() {
        if (sTimeAnim != null) {
            return;
        }

        sTimeAnim = new TimeAnimator();
        sTimeAnim.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                long now = System.currentTimeMillis();
                
                // Checks each slot at most once per tick, starting after the cursor, and stops at
                // the first view that renders, so one tick paints at most one frame. Example: the
                // cursor is at 15, so slot 0 is checked first; if slot 3 renders, the next tick
                // starts at slot 4.
                for (int i = 0; i < MAX_WEBVIEWS; i++) {
                    sLastUpdatedWebViewID = (sLastUpdatedWebViewID + 1) % MAX_WEBVIEWS;
                    IGWebView wv = sWebViews[sLastUpdatedWebViewID];
                    if (wv == null) {
                        continue;
                    }
                    int interval = wv.autoUpdateInterval_ms.get();
                    if (interval > 0 && (now - wv.lastUpdateTime_ms) >= interval && wv.mViewUpdatedPostLoad) {
                        if (wv.xRenderFrame()) {
                            break;
                        }
                    }
                }
            }
        });
        // A duration of Long.MAX_VALUE keeps the animator ticking until globalFree cancels it.
        sTimeAnim.setDuration(Long.MAX_VALUE);
        sTimeAnim.start();
    }
    
    /**
     * The statics are set at once on the caller's thread; the scheduler and the user-agent probe
     * run later, on the UI thread.
     */
    public static void globalInit(final Activity activity, final int updateInterval_ms, final int timeout_ms) {
        IGWebView.sActivity = activity;
        IGWebView.sDefaultAutoUpdateInterval_ms = updateInterval_ms;
        IGWebView.sTimeout_ms = timeout_ms;
        postToUIThread(new Runnable(){
            @Override
            public void run() {
                initRenderScheduler();

                try {
                    // A throwaway WebView is built only to read the platform's default user agent,
                    // then destroyed. If that fails, an empty string is passed so native code still
                    // gets a value.
                    WebView probe = new WebView(IGWebView.sActivity);
                    String userAgent = probe.getSettings().getUserAgentString();
                    probe.destroy();
                    IGWebView.setUserAgent(userAgent);
                } catch (Exception e) {
                    IGWebView.setUserAgent("");
                }
            }
        });
    }

    /**
     * Defaults: a 250 ms update interval and a 10000 ms network timeout.
     */
    public static void globalInit(final Activity activity) {
        globalInit(activity, 250, 10000);
    }

    public static void globalFree() {
        IGWebView.sActivity = null;
        // The scheduler and the slots go too, so nothing keeps the views or the old activity. The
        // next globalInit starts a new scheduler.
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                if (sTimeAnim != null) {
                    sTimeAnim.cancel();
                    sTimeAnim = null;
                }
                Arrays.fill(sWebViews, null);
            }
        });
    }


    /** View override: disable touch events. **/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean performClick() {
        return false;
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks until read returns -1; closing the stream
     * is left to the caller.
     */
    static byte[] readStream(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int numRead;
        byte[] buf = new byte[4096];

        while (true) {
            try {
                // A read error fails the whole read, so a page cut short is never served as loaded.
                numRead = is.read(buf);
            } catch (IOException e) {
                Log.e(TAG, "failed to read input stream to array:");
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            if (numRead < 0) {
                break;
            }

            bos.write(buf, 0, numRead);
        }

        return bos.toByteArray();
    }

    /**
     * Splits on ';' and matches the "charset=" prefix in any case; if several parts match, the
     * last one wins, and null means none was given. Example: "text/html; Charset=UTF-8" gives
     * "UTF-8".
     */
    static String detectCharset(String contentType) {
        // return a character set string suitable for e.g. `new String(byte_array, charset)`
        String result = null;

        for (String part : contentType.split(";")) {
            String trim = part.trim();

            if (trim.toUpperCase().startsWith("CHARSET=")) {
                result = trim.substring("CHARSET=".length());
            }
        }

        return result;
    }

    /**
     * Replaces every occurrence of "</head" and checks the length to see whether anything changed;
     * with no head it tries "</body", and with neither it appends the script after a document
     * containing "DOCTYPE" and prepends it otherwise. Matching is case-sensitive. Example:
     * "<html><body>x</body></html>" gets the script just before "</body".
     */
    static String patchHTML(String data) {
        scopeEnter("patchHTML");
        try {
            String js = WebViewEnv.get();
            String result = data.replace("</head", js + "</head");

            if (result.length() == data.length()) {
                result = data.replace("</body", js + "</body");
            }

            if (result.length() == data.length()) {
                result = (data.contains("DOCTYPE") ? data + js : js + data);
            }

            return result;
        } finally {
            scopeExit();
        }
    }
    
    /**
     * Always queues the runnable on the main looper, even when called there, so work posted in
     * order runs in that order and never inline.
     */
    static void postToUIThread(final Runnable v) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(v);
    }

    /**
     * Runs on the UI thread. The view is built, set up, attached to the activity, and only then
     * put in its slot and reported, passing LOADING as the clear argument and READY as the flags.
     */
    static void createWebView(final int slot, final long startTime) {
        long report0_ctorStart = System.currentTimeMillis();
        IGWebView wv;

        scopeEnter("ctor");
        try {
            wv = new IGWebView(IGWebView.sActivity);
            wv.mSlot = slot;
        } finally {
            scopeExit();
        }

        long report1_initStart = System.currentTimeMillis();

        scopeEnter("init");
        try {
            wv.init();
        } finally {
            scopeExit();
        }

        long report2_addContentViewStart = System.currentTimeMillis();

        // Starts at 300x250; resize sets the real size on each load.
        IGWebView.sActivity.addContentView(wv, new FrameLayout.LayoutParams(300, 250));

        long report3_end = System.currentTimeMillis();

        IGWebView.sWebViews[slot] = wv;
        IGWebView.changeState(slot, STATE_FLAG_WEBVIEW_LOADING, STATE_FLAG_WEBVIEW_READY, false);

        // The wait time is how long the request sat in the main queue before it ran.
        Log.d(TAG, String.format("OpenWebView wait time: %d ms, createWebView took %d ms", report0_ctorStart - startTime, report3_end - report0_ctorStart));
        Log.d(TAG, String.format("OpenWebView metrics (ms): ctor=%d init=%d acv=%d",  report1_initStart - report0_ctorStart, report2_addContentViewStart - report1_initStart, report3_end - report2_addContentViewStart));
    }

    /**
     * The start time is taken on the caller's thread, so the logged wait covers the queueing
     * delay.
     */
    public static void tCreateWebView(final int slot) {
        final long start = System.currentTimeMillis();

        postToUIThread(new Runnable() {
            @Override
            public void run() {
                mainThreadInit();

                scopeEnter("createWebView(IGWV/Java)");
                try {
                    createWebView(slot, start);
                } finally {
                    scopeExit();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and returns with nothing before the first resize has made a
     * bitmap. It locks the read bitmap, which after the next swap becomes the write bitmap that
     * xRenderFrame locks while painting, so native reading and painting never overlap on the same
     * bitmap.
     */
    static public void updateBitmap(int slot, boolean unloadedForRender) {
        IGWebView wv = sWebViews[slot];

        Bitmap b = wv.mBitmapR;

        if (b == null) return;

        synchronized (b) {
            onUpdateBitmap(slot, b, unloadedForRender);
        }
    }

    void onPageFinished(String url) {
        Log.d(TAG, "onPageFinished:" + (mDoNotFinish ? "dnf:" : "") + url);
        // Only the load that was asked for counts: its URL, or the one the view now holds after the
        // platform normalised or redirected it. Finishes for other URLs, such as subframes or a
        // page replaced by a newer load, are ignored. mDoNotFinish also blocks a load that already
        // failed, crashed or was unloaded from being reported as loaded.
        if (!mDoNotFinish && (url.equals(mLastUsedContentID) || url.equals(getUrl()))) {
            onLoaded();
        }
    }

    /**
     * Clears all ad flags and sets LOADED. invalidate makes the view draw again, and that onDraw,
     * now seeing mLoaded, sets mViewUpdatedPostLoad and lets scheduled frames begin.
     */
    void onLoaded() {
        IGWebView.changeState(mSlot, IGWebView.STATE_MASK_AD, IGWebView.STATE_FLAG_AD_LOADED, false);
        mLoaded = true;
        this.invalidate();
    }

    void onLoadError(String url) {
        // Errors count only when they belong to the main URL, as asked for or as the view now holds
        // it. Failed subresources leave the ad's state as it is.
        if (url.equals(mLastUsedContentID) || url.equals(getUrl())) {
            // Stops a later finish event for the same URL from replacing the FAILED state with
            // LOADED.
            mDoNotFinish = true;
            IGWebView.changeState(mSlot, IGWebView.STATE_MASK_AD, IGWebView.STATE_FLAG_AD_LOAD_FAILED, false);
        }
    }

    /**
     * Applies to any render-process loss, whatever URL was loading.
     */
    void onAdCrash() {
        mDoNotFinish = true;
        IGWebView.changeState(mSlot, IGWebView.STATE_MASK_AD, IGWebView.STATE_FLAG_AD_CRASHED, false);
    }

    @SuppressLint({ "ClickableViewAccessibility", "SetJavaScriptEnabled" })
    public void init() {
        this.setClickable(false);
        this.setFocusable(false);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setPadding(0, 0, 0, 0);

        WebSettings webSettings = this.getSettings();
        webSettings.setUseWideViewPort(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        // The chrome client keeps the default onCreateWindow, so window.open requests create no
        // window and the page stays where it is.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(false);

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // A new bitmap starts fully transparent, so a video without a poster shows one
                // clear pixel rather than the platform's default image.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        });

        // Inside the anonymous client `this` is the client, so the view is captured here for the
        // callbacks.
        final IGWebView me = this;

        this.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                scopeEnter("shouldInterceptRequest");
                try {
                    if (url != null) {
                        WebResourceResponse result = this.shouldInterceptImpl(url, null);
                        if (result != null) {
                            return result;
                        }
                    }
                    return super.shouldInterceptRequest(view, url);
                } finally {
                    scopeExit();
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                scopeEnter("shouldInterceptRequest");
                try {
                    // Only a GET can be fetched again here: a request's body can't be read, so a
                    // POST or any other method is left to the WebView.
                    if (!"GET".equalsIgnoreCase(request.getMethod())) {
                        return null;
                    }
                    String url = request.getUrl().toString();
                    WebResourceResponse result = this.shouldInterceptImpl(url, request.getRequestHeaders());
                    if (result != null) {
                        return result;
                    }
                    return super.shouldInterceptRequest(view, request);
                } finally {
                    scopeExit();
                }
            }

            // Returns null to let the WebView fetch the URL itself, or a response built from its
            // own fetch. HTML bodies are decoded, patched and re-encoded; any other type streams
            // through untouched.
            WebResourceResponse shouldInterceptImpl(String url, Map<String, String> requestHeaders) {
                if (url.startsWith("data:")) {
                    return null;
                }

                // An empty image body answers every favicon request without touching the network.
                if (url.endsWith("/favicon.ico")) {
                    // tell webview we have favicon but the image is broken.
                    return new WebResourceResponse("image/png", null, new ByteArrayInputStream(new byte[0]));
                }

                try {
                    String mimeType;
                    String contentType;
                    String contentCharset;
                    String contentEncoding;

                    // A malformed URL throws and ends in the catch below; a protocol other than
                    // http or https is left to the WebView.
                    URL parsedUrl = new URL(url);
                    String protocol = parsedUrl.getProtocol();
                    if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                        return null;
                    }
                    URLConnection conn = parsedUrl.openConnection();

                    conn.setConnectTimeout(IGWebView.sTimeout_ms);
                    conn.setReadTimeout(IGWebView.sTimeout_ms);

                    conn.setUseCaches(false);
                    conn.setDefaultUseCaches(false);

                    // The page's own request headers go with the fetch. The legacy callback has none.
                    if (requestHeaders != null) {
                        for (Entry<String, String> h : requestHeaders.entrySet()) {
                            conn.setRequestProperty(h.getKey(), h.getValue());
                        }
                    }

                    InputStream is;

                    // HttpURLConnection reports a 404 or 410 as FileNotFoundException; an empty
                    // body is served instead, and on Lollipop the real status code still goes back
                    // with it. Other I/O errors reach the catch.
                    try {
                        is = conn.getInputStream();
                    } catch (FileNotFoundException e) {
                        is = new ByteArrayInputStream(new byte[0]);
                    }

                    contentType = conn.getContentType();

                    // Example: "text/html; charset=UTF-8" gives the MIME type "text/html" and the
                    // charset "UTF-8".
                    mimeType = (contentType != null ? contentType.split(";")[0].trim() : null);
                    contentCharset = (contentType != null ? detectCharset(contentType) : null);
                    contentEncoding = conn.getContentEncoding();

                    if (contentType != null && contentType.startsWith("text/html")) {
                        // A gzip or deflate body is unwrapped so its text can be patched; deflate
                        // is read as a raw stream with no zlib header (nowrap is true).
                        if (contentEncoding != null) {
                            if (contentEncoding.equals("gzip")) {
                                is = new GZIPInputStream(is);
                            } else if (contentEncoding.equals("deflate")) {
                                is = new InflaterInputStream(is, new Inflater(true));
                            }
                        }

                        byte[] data = readStream(is);
                        is.close();
                        // The same charset decodes and re-encodes the page, so its bytes agree with
                        // the contentCharset given to the WebView. When the server names none,
                        // ISO-8859-1 keeps every byte as it was, and the WebView reads the charset
                        // that the page's markup declares.
                        String charset = (contentCharset != null ? contentCharset.toUpperCase() : "ISO-8859-1");
                        String patched = patchHTML(new String(data, Charset.forName(charset)));

                        is = new ByteArrayInputStream(patched.getBytes(charset));
                    }

                    // From Lollipop on, the response carries the server's status line and headers.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        Map<String, List<String>> origHeaders = conn.getHeaderFields();

                        // The null key holds the HTTP status line and is skipped. A header with
                        // several values keeps only its last one, because put overwrites: two
                        // Set-Cookie lines leave the second.
                        for (Entry<String, List<String>> h : origHeaders.entrySet()) {
                            if (h.getKey() != null && h.getValue() != null) {
                                for (String v : h.getValue()) {
                                    headers.put(h.getKey(), v);
                                }
                            }
                        }

                        return new WebResourceResponse(mimeType, contentCharset, conn instanceof HttpURLConnection ? ((HttpURLConnection) conn).getResponseCode() : 200, conn instanceof HttpURLConnection ? ((HttpURLConnection) conn).getResponseMessage() : "OK", headers, is);
                    } else {
                        return new WebResourceResponse(mimeType, contentCharset, is);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "failed to intercept request:");
                    e.printStackTrace();
                    IGWebView.reportError("[IGWV exception] [cid=" + mCreativeID + "] failed to intercept request: " + Log.getStackTraceString(e));
                }

                return null;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String url = error.getUrl();
                Log.d(TAG, "onReceivedSslError url=" + url);
                me.onLoadError(url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError(old) url=" + failingUrl);
                me.onLoadError(failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.d(TAG, "onReceivedHttpError url=" + request.getUrl().toString());
                me.onLoadError(request.getUrl().toString());
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String url = request.getUrl().toString();
                Log.d(TAG, "onReceivedError(new) url=" + url);
                me.onLoadError(url);
            }

            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                me.onAdCrash();
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                me.onPageFinished(url);
            }
        });

        // Fixes the initial zoom at 100 percent; with wide viewport off, the page lays out at the
        // view's own width.
        this.setInitialScale(100);
    }

    /**
     * Both bitmaps are recreated only when the size changes, so a reload at the same size reuses
     * them; BITMAP_READY is sent every time.
     */
    void resize(int width, int height) {
        this.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        if (mBitmapR == null || mBitmapR.getWidth() != width || mBitmapR.getHeight() != height) {
            mBitmapR = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvasR = new Canvas(mBitmapR);
            mBitmapW = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvasW = new Canvas(mBitmapW);
        }

        IGWebView.changeState(mSlot, 0, STATE_FLAG_BITMAP_READY, false);
    }

    /**
     * Resizes first, then resets the per-load state so the new load can report LOADED; the URL is
     * kept for onPageFinished and onLoadError to match against.
     */
    void xLoadURL(int width, int height, String url, String cid) {
        long t0 = System.nanoTime();

        this.resize(width, height);

        long t1 = System.nanoTime();

        mCreativeID = cid;
        mLastUsedContentID = url;
        mDoNotFinish = false;
        mLoaded = false;
        mRender = true;
        lastUpdateTime_ms = 0;
        this.loadUrl(url);

        Log.i(TAG, String.format("LoadURL (main) took %.2f ms (resize=%.2f ms)", (System.nanoTime() - t0) / 1e6, (t1 - t0) / 1e6));
    }

    /**
     * Posted behind earlier work on the main looper, so a load sent after tCreateWebView for the
     * same slot finds the view already in place.
     */
    public static void tLoadURL(final int slot, final int width, final int height, final String url, final String cid) {
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                scopeEnter("loadURL(IGWV/Java)");
                try {
                    IGWebView wv = sWebViews[slot];
                    wv.xLoadURL(width, height, url, cid);
                } finally {
                    scopeExit();
                }
            }
        });
    }

    /**
     * The HTML is patched here because loadDataWithBaseURL content is not intercepted. Its base
     * URL is a fixed https address plus '#' and the counter, so loads 0 and 1 get fragments #0 and
     * #1, and only this load's finish event matches it.
     */
    void xLoadHTML(int width, int height, String content, String cid) {
        long t0 = System.nanoTime();

        String patchedContent = patchHTML(content);

        long t1 = System.nanoTime();

        this.resize(width, height);

        long t2 = System.nanoTime();

        mCreativeID = cid;
        mLastUsedContentID = "https://ingame.eltetor.com/#" + (sHTMLReqAlloc++);
        mDoNotFinish = false;
        mLoaded = false;
        mRender = true;
        lastUpdateTime_ms = 0;
        this.loadDataWithBaseURL(mLastUsedContentID, patchedContent, "text/html", "utf-8", null);

        Log.i(TAG, String.format("LoadHTML (main) took %.2f ms (patchHTML=%.2f ms, resize=%.2f ms)", (System.nanoTime() - t0) / 1e6, (t1 - t0) / 1e6, (t2 - t1) / 1e6));
    }

    public static void tLoadHTML(final int slot, final int width, final int height, final String content, final String cid) {
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                scopeEnter("loadHTML(IGWV/Java)");
                try {
                    IGWebView wv = sWebViews[slot];
                    wv.xLoadHTML(width, height, content, cid);
                } finally {
                    scopeExit();
                }
            }
        });
    }

    /**
     * Clears every ad flag and stops rendering; mDoNotFinish keeps the about:blank load from being
     * reported as loaded.
     */
    void xUnload() {
        mCreativeID = "<unloaded>";
        mLastUsedContentID = "about:blank";
        mDoNotFinish = true;
        mLoaded = true;
        mRender = false;
        IGWebView.changeState(mSlot, IGWebView.STATE_MASK_AD, 0, false);
        this.loadUrl(mLastUsedContentID);
    }

    public static void tUnload(final int slot) {
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                scopeEnter("unload(IGWV/Java)");
                try {
                    IGWebView wv = sWebViews[slot];
                    wv.xUnload();
                } finally {
                    scopeExit();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mViewUpdated = true;
        if (mLoaded) {
            mViewUpdatedPostLoad = true;
        }
        onInvalidate(mSlot);
    }

    /**
     * Returns false when it skips (rendering stopped, no redraw since the last frame, or no bitmap
     * yet) and true once it has attempted a frame, even one that threw; the scheduler stops its
     * slot scan on true.
     */
    boolean xRenderFrame() {
        if (!mRender || !mViewUpdated || mBitmapW == null) {
            return false;
        }

        scopeEnter("renderFrame(IGWV/Java)");
        try {
            // Clears the change-detected flag with alwaysSendEvent set, so native code gets an
            // event for every frame.
            IGWebView.changeState(mSlot, IGWebView.STATE_FLAG_AD_CHANGE_DETECTED, 0, true);
            
            // Taken before painting, so the measured render time covers painting, the swap and the
            // native callback.
            final long now = lastUpdateTime_ms = System.currentTimeMillis();
            
            mViewUpdated = false;
            mViewUpdatedPostLoad = false;

            scopeEnter("PaintToCanvas");
            try {
                synchronized (mBitmapW) {
                    // Clearing to transparent stops pixels left from the frame two swaps ago from
                    // showing through transparent parts of the page.
                    mCanvasW.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mCanvasW.save();
                    // Shifting by the scroll offset puts the visible part of the page at the
                    // bitmap's origin.
                    mCanvasW.translate(-this.getScrollX(), -this.getScrollY());
                    super.onDraw(mCanvasW);
                    mCanvasW.restore();
                }
            } finally {
                scopeExit();
            }
            
            // After the swap the just-painted frame is the read bitmap that onRenderFrame
            // announces and updateBitmap hands out.
            Canvas swCanvas = mCanvasW;
            Bitmap swBitmap = mBitmapW;
            
            mCanvasW = mCanvasR;
            mBitmapW = mBitmapR;
            mCanvasR = swCanvas;
            mBitmapR = swBitmap;
                
            onRenderFrame(mSlot);
            
            int tfr = totalFramesRendered++;
            if (tfr > NUM_LAST_FRAME_RENDER_TIMES) {
                // We keep a sliding sum of the time taken to render the last NUM_LAST_FRAME_RENDER_TIMES frames, 
                // to avoid blocking the GUI for too long when the ad takes too long to render.
                // If this condition is met, we unload the ad and mark it as killed.
                int renderTime = (int)(System.currentTimeMillis() - now);
                // Frames 0 to 5 are never timed. Example: frame 6 writes slot 1. Five frames
                // totalling 165 ms or more (33 ms each on average) kill the ad. The count is not
                // reset, so after a kill the next ad is timed from its first frame.
                int renderTimeSum = 0;
                int track = tfr % NUM_LAST_FRAME_RENDER_TIMES;
                lastFrameRenderTime_ms[track] = renderTime;
                for (int i = 0; i < NUM_LAST_FRAME_RENDER_TIMES; i++) {
                    renderTimeSum += lastFrameRenderTime_ms[i];
                }
                if (renderTimeSum >= 165) {
                    Log.e(TAG, String.format("killing current ad (cid=%s) on slot %d since it's taking too long to render (last %d frame sum): %d (actual) >= %d (threshold)", mCreativeID, mSlot, NUM_LAST_FRAME_RENDER_TIMES, renderTimeSum, 165));
                    mRender = false;
                    mDoNotFinish = true;
                    
                    for (int i = 0; i < NUM_LAST_FRAME_RENDER_TIMES; i++) {
                        lastFrameRenderTime_ms[i] = 0;
                    }
                    // Loads a blank page and adds KILLED without clearing the other flags.
                    this.loadUrl("about:blank");
                    IGWebView.changeState(mSlot, 0, IGWebView.STATE_FLAG_AD_KILLED, false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in xRenderFrame:");
            e.printStackTrace();
            IGWebView.reportError("[IGWV exception] [cid=" + mCreativeID + "] " + Log.getStackTraceString(e));
        } finally {
            scopeExit();
        }

        return true;
    }

    /**
     * Forces a frame on demand, ignoring the interval and the post-load flag; the skip checks in
     * xRenderFrame still apply.
     */
    public static void tRenderFrame(final int slot) {
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                IGWebView wv = sWebViews[slot];
                wv.xRenderFrame();
            }
        });
    }

    /**
     * Runs on the caller's thread without posting; the atomic field makes the new value visible to
     * the scheduler.
     */
    public static void setAutoUpdateInterval(int slot, int intervalInMS) {
        IGWebView wv = sWebViews[slot];
        wv.autoUpdateInterval_ms.set(intervalInMS);
    }

    public IGWebView(Context context) {
        super(context);
    }

    public IGWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IGWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
