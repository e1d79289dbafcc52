/*
 * Weak reference to a WebView, so holding it here does not keep the view from being
 * garbage-collected.
 */
package com.eltetor.mobileAdsSdk.internal;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public final class WebViewReference extends WeakReference<WebView> {
    public WebViewReference(WebView referent) {
        super(referent);
    }
}
