/*
 * Reports the mobile carrier name and a coarse connection-type label for an Android context. Both
 * public methods first ask PackageManager whether the app holds ACCESS_NETWORK_STATE. Without it
 * they return an empty string or "unknown", and a static flag shared by both makes the warning log
 * only once per process. The connection type comes from NetworkCapabilities on API 23 and later,
 * and from the older NetworkInfo before that. Either result is mapped to the strings of the
 * private enum, and any exception also yields "unknown".
 */
package com.eltetor.inmenulib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Probes various connection information.
 */
public class ConnectionInfo
{
    private static String MISSING_ACCESS_NETWORK_STATE_PERMISSION = "[Eltetor In-Menu] Missing access network state permission";
    /**
     * Set on the first denied check and never cleared, so the warning is logged once even if the
     * permission is refused repeatedly.
     */
    private static boolean missingPermission = false;

    private static boolean hasPermissions(Context context) {
        // Checks the app's own package; only PERMISSION_DENIED counts as missing.
        if (context.getPackageManager()
                .checkPermission(
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        context.getPackageName()) == PackageManager.PERMISSION_DENIED)
        {
            if (!missingPermission) {
                missingPermission = true;
                Log.w("BDK-IM/CI", MISSING_ACCESS_NETWORK_STATE_PERMISSION);
            }
            return false;
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    public static String getCarrierName(Context context) {
        // The carrier lookup is gated on the network-state permission too, and without it returns
        // "" rather than null.
        if (!hasPermissions(context)) {
            return "";
        } else {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getNetworkOperatorName();
        }
    }

    public static String getConnectionType(Context context) {
        try {
            if (!hasPermissions(context)) {
                return ConnectionType.UNKNOWN.value;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));

            // getActiveNetwork needs API 23, so older devices take the NetworkInfo branch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                @SuppressLint("MissingPermission")
                Network currentNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(currentNetwork);
                // Null capabilities, as when no network is active, are reported as unknown.
                if (nc == null) {
                    return ConnectionType.UNKNOWN.value;
                }
                // Both flags are needed, so a network that is joined but not yet validated still
                // reports unknown.
                boolean hasConnection = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                        nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                if (!hasConnection) {
                    return ConnectionType.UNKNOWN.value;
                }
                // The order decides the label when several transports are present: a network
                // reporting both Wi-Fi and VPN is labelled WiFi.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return ConnectionType.WIRED.value;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return ConnectionType.WIFI.value;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return ConnectionType.VPN.value;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return ConnectionType.MOBILE.value;
                }
                else {
                    return ConnectionType.UNKNOWN.value;
                }
            }
            else {
                @SuppressLint("MissingPermission")
                NetworkInfo nc = connectivityManager.getActiveNetworkInfo();
                if (nc == null) {
                    return ConnectionType.UNKNOWN.value;
                }
                // A network that exists but is not connected, for example one still connecting, is
                // reported as unknown.
                if (!nc.isConnected()) {
                    return ConnectionType.UNKNOWN.value;
                }
                // Types not listed, such as Bluetooth, fall to unknown.
                switch(nc.getType()) {
                    case ConnectivityManager.TYPE_ETHERNET:
                        return ConnectionType.WIRED.value;
                    case ConnectivityManager.TYPE_WIFI:
                        return ConnectionType.WIFI.value;
                    case ConnectivityManager.TYPE_MOBILE:
                        return ConnectionType.MOBILE.value;
                    case ConnectivityManager.TYPE_VPN:
                        return ConnectionType.VPN.value;
                    default:
                        return ConnectionType.UNKNOWN.value;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a missing system service, is logged with its stack trace and
            // falls through to the unknown result below.
            Log.e("BDK-IM/CI", "[Eltetor In-Menu] Exception while retrieving network state: " + Log.getStackTraceString(e));
        }

        return ConnectionType.UNKNOWN.value;
    }

    /**
     * Callers get the value string, not the constant name: WIFI yields "WiFi", and UNKNOWN is the
     * only lowercase label.
     */
    private enum ConnectionType {
        UNKNOWN("unknown"),
        WIRED("Wired"),
        WIFI("WiFi"),
        MOBILE("Mobile"),
        VPN("VPN");

        private final String value;

        ConnectionType(String value) {
            this.value = value;
        }
    }
}
