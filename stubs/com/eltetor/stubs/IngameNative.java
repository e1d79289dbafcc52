// Reads back what the stand-in for the engine's native plug-in (stubs/native) kept. Its library is
// the one IGWebView loads, so IGWebView must be loaded first.
package com.eltetor.stubs;

public final class IngameNative {
    public static final int WEBVIEW_LOADING = 0x01;
    public static final int WEBVIEW_READY = 0x02;
    public static final int BITMAP_READY = 0x04;
    public static final int AD_LOADED = 0x10;
    public static final int AD_LOAD_FAILED = 0x100;
    public static final int AD_KILLED = 0x400;

    private IngameNative() {
    }

    public static native int state(int slot);
    public static native int invalidations(int slot);
    public static native int frames(int slot);
    public static native int bitmaps(int slot);
    public static native int bitmapWidth(int slot);
    public static native int bitmapHeight(int slot);
    public static native int scopeDepth();
    public static native String userAgent();
    public static native String lastError();
    public static native void reset();
}
