/*
 * Empty final class that declares no fields or methods.
 */
package com.eltetor.mobileAdsSdk.internal;

public final class Placeholder {
}
