/*
 * Wraps one Android WebView shown over an activity's content as a full-screen, transparent
 * overlay. Each public method that touches the view posts its work to the activity's UI thread.
 * Init must be called before those methods, because they all post through the activity it stores.
 * Until Init's posted work has run, and again after Destroy, mWebView is null and posted calls do
 * nothing. The chrome client sends console messages to logcat, cancels script dialogs, refuses
 * geolocation, and hands new-window links to outside apps as ACTION_VIEW intents.
 */
package com.eltetor.inmenulib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.safedk.android.utils.Logger;

import java.net.URLEncoder;

/**
 * Implementation of the WebView wrapper.
 */
@SuppressWarnings("unused")
public class WebViewImpl
{
	private final String TAG_WV = "BDK-IM/WV";
	private final String TAG_JS = "BDK-IM/JS";

	/**
	 * Set by Init and used by every later post, so the view always belongs to the most recently
	 * passed activity.
	 */
	private Activity owningActivity;

	/**
	 * Written and cleared only on the UI thread. It is volatile so that IsInitialized can read it
	 * from other threads.
	 */
	private volatile WebView mWebView;
	/**
	 * Read from the new view's settings during Init, and null until that posted work runs.
	 */
	private volatile String mWebViewUA;

	@SuppressLint("SetJavaScriptEnabled")
	public void Init(Activity activity, final int apiLevel)
	{
		// Taken on the calling thread, so the first log shows how long the post waited, converted
		// from nanoseconds to milliseconds.
		final long startTime = System.nanoTime();

		owningActivity = activity;
		owningActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A repeated Init does nothing once a view exists, though owningActivity has
				// already been replaced by then.
				if (mWebView != null)
				{
					return;
				}

				final long startOnUi = System.nanoTime();
				Log.i(TAG_WV, "Init started " + (float)(startOnUi - startTime) / 1000000.0f + " ms after dispatch");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					try
					{
						// Remote debugging is turned on only for debuggable builds; the call needs
						// KitKat.
						if (0 != (owningActivity.getPackageManager().getApplicationInfo(owningActivity.getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE))
						{
							WebView.setWebContentsDebuggingEnabled(true);
						}
					}
					catch (Exception e)
					{
						Log.e(TAG_WV, "Failed enable web contents debugging! Exception: "+e.toString());
					}
				}
				else
				{
					Log.w(TAG_WV, "This device does not support web contents debugging!");
				}

				final WebView webView = new WebView(owningActivity);
				// Starts hidden; SetVisibility(true) reveals it.
				webView.setVisibility(View.GONE);
				webView.setFocusable(true);
				webView.setFocusableInTouchMode(true);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
				webView.setScrollContainer(false);

				// There is no obvious way to disable scrolling, so we basically just swallow scroll events
				webView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						// Returning true only for ACTION_MOVE consumes drags, while down and up
						// events still reach the page, so taps keep working.
						return (event.getAction() == MotionEvent.ACTION_MOVE);
					}
				});

				webView.setWebChromeClient(new WebChromeClient()
				{
					public boolean onConsoleMessage(ConsoleMessage cm)
					{
						final String msg = cm.message() + " -- line " + cm.lineNumber() + " of " + cm.sourceId();

						ConsoleMessage.MessageLevel level = cm.messageLevel();
						if (level == ConsoleMessage.MessageLevel.ERROR)
						{
							Log.e(TAG_JS, msg);
						}
						else if (level == ConsoleMessage.MessageLevel.WARNING)
						{
							Log.w(TAG_JS, msg);
						}
						else
						{
							Log.i(TAG_JS, msg);
						}

						return super.onConsoleMessage(cm);
					}
					public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
					{
						// For a link, the hit test's extra is its URL. For an image inside a link,
						// the extra is the image source, so the anchor's href is requested into
						// the message's bundle under "url".
						WebView.HitTestResult result = view.getHitTestResult();
						String data = result.getExtra();

						if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
						{
							Handler handler = new Handler(Looper.myLooper());
							Message message = handler.obtainMessage();
							webView.requestFocusNodeHref(message);
							data = message.getData().getString("url");
						}

						Log.i(TAG_WV, "Click detected, URL=" + data);
						// A window that a script opened, with no link under the tap, has no URL to
						// open.
						if (data == null)
						{
							return false;
						}
						try
						{
							// Opens the link in another app. Returning false means no new WebView
							// window is created, and resultMsg is never used.
							startActivityLogged(view.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
						}
						catch (ActivityNotFoundException e)
						{
							Log.w(TAG_WV, "No app can open URL=" + data);
						}
						return false;
					}
					public boolean onJsAlert(WebView view, String url, String message, JsResult result)
					{
						// Cancelling resolves the dialog with no UI; returning true tells the
						// WebView it has been handled. A confirm gets false and a prompt gets
						// null.
						result.cancel();
						return true;
					}
					public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
					{
						result.cancel();
						return true;
					}
					public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
					{
						result.cancel();
						return true;
					}
					//Avoid geolocation permission popup
					public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
					{
						// Both false arguments deny the request and do not keep the answer.
						callback.invoke(origin, false, false);
					}
				});
				webView.setWebViewClient(new WebViewClient()
				{
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						Log.e(TAG_WV, "onReceivedError(" + errorCode + "): " + failingUrl + "\n" + description);
						// Replaces the failed page with a blank one so no error page shows in the
						// overlay.
						webView.loadUrl("about:blank");
					}
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response)
					{
						// Only logs; the page that got the HTTP error stays loaded.
						Log.e(TAG_WV, "onReceivedHttpError(" + response.getStatusCode() + "): " + request.getUrl());
					}
				});

				WebSettings webSettings = webView.getSettings();

				// Read before any setting changes, so this is the WebView's default user agent.
				mWebViewUA = webSettings.getUserAgentString();

				webSettings.setSupportZoom(false);
				webSettings.setBuiltInZoomControls(false);
				webSettings.setDisplayZoomControls(false);

				webSettings.setLoadWithOverviewMode(true);
				// Together with overview mode, this lays the page out at its viewport width and
				// scales it to fit the view.
				webSettings.setUseWideViewPort(true);

				webSettings.setJavaScriptEnabled(true);
				// Needed so that target=_blank links and window.open reach onCreateWindow above.
				webSettings.setSupportMultipleWindows(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					webSettings.setAllowUniversalAccessFromFileURLs(false);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					// Lets page media start playing without a tap.
					webSettings.setMediaPlaybackRequiresUserGesture(false);
				}
				webSettings.setDatabaseEnabled(true);
				webSettings.setDomStorageEnabled(true);
				// Keeps database storage under the app's private data directory.
				webSettings.setDatabasePath(webView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath());
				webSettings.setAllowFileAccess(false);

				webView.setBackgroundColor(Color.TRANSPARENT); // No background

				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);

				// Adds the view on top of the existing content with full-size params; SetMargins
				// can inset it later.
				owningActivity.addContentView(webView, flp);

				// Assigned last, so other posted work sees the view only once it is fully set up
				// and attached.
				mWebView = webView;

				final long endOnUi = System.nanoTime();
				Log.i(TAG_WV, "Init work on UI thread took " + (float)(endOnUi - startOnUi) / 1000000.0f + " ms");
			}
		});
	}

	public void Destroy()
	{
		owningActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mWebView == null)
				{
					return;
				}

				// Stops loading and detaches the view from the content frame that addContentView
				// used. It then destroys the view and clears the field, so later posts do nothing
				// and Init can build a new one.
				mWebView.stopLoading();

				ViewGroup viewGroup = owningActivity.findViewById(android.R.id.content);
				viewGroup.removeView(mWebView);
				mWebView.destroy();
				mWebView = null;
			}
		});
	}

	public void LoadURL(final String url)
	{
		owningActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mWebView == null)
				{
					return;
				}
				mWebView.loadUrl(url);
			}
		});
	}

	public void LoadHTML(final String html, final String baseURL)
	{
		owningActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mWebView == null)
				{
					return;
				}
				// The HTML text is read as UTF-8, and relative links resolve against baseURL,
				// which may be null.
				mWebView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF8", null);
			}
		});
	}

	public void EvaluateJS(final String js)
	{
		owningActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mWebView == null)
				{
					return;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					// The script's result is discarded because no callback is given.
					mWebView.evaluateJavascript(js, null);
				}
				else
				{
					// fall back to old technique; URLEncoder writes a space as '+', which a
					// javascript: URL keeps, so spaces go as %20
					mWebView.loadUrl("javascript:" + URLEncoder.encode(js).replace("+", "%20"));
				}
			}
		});
	}

	public void SetMargins(final int left, final int top, final int right, final int bottom)
	{
		// Built on the calling thread and applied on the UI thread. It replaces the view's
		// full-size params, with margins in pixels.
		final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		flp.setMargins(left, top, right, bottom);

		owningActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mWebView == null)
				{
					return;
				}
				mWebView.setLayoutParams(flp);
			}
		});
	}

	public void SetVisibility(final boolean isVisible)
	{
		owningActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mWebView == null)
				{
					return;
				}
				if (isVisible)
				{
					mWebView.setVisibility(View.VISIBLE);
				}
				else
				{
					// GONE also removes the view from layout, not just from sight.
					mWebView.setVisibility(View.GONE);
				}
			}
		});
	}

	public void OnApplicationPause(final boolean isPause)
	{
		owningActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mWebView == null)
				{
					return;
				}
				if (isPause)
				{
					// Passes the app's pause and resume to the WebView so it pauses and resumes
					// its own work.
					mWebView.onPause();
				}
				else
				{
					mWebView.onResume();
				}
			}
		});
	}

	public boolean IsInitialized()
	{
		// True only after the posted Init has run, and false again once Destroy has run.
		return (null != mWebView);
	}

	public String GetWebViewUA()
	{
		return mWebViewUA;
	}

	// Logs the call, then starts the activity unless the intent is null
	private static void startActivityLogged(Context context, Intent intent)
	{
		// The log line is written before the null check, so it appears even when nothing is
		// started.
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null)
		{
			return;
		}
		context.startActivity(intent);
	}

}
