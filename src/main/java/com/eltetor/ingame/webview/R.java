package com.eltetor.ingame.webview;

public final class R {
    private R() {}
}
