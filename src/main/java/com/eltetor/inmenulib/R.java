package com.eltetor.inmenulib;

public final class R {
    private R() {
    }
}
