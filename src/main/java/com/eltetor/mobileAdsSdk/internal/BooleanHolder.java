/*
 * Mutable box for a single boolean flag, shared by reference.
 */
package com.eltetor.mobileAdsSdk.internal;

public final class BooleanHolder {

    public boolean enabled;
}
