/*
 * Reports the active network as an int code (0 unknown, 1 wired, 2 Wi-Fi, 3 mobile) and gives the
 * carrier name. Both methods first check ACCESS_NETWORK_STATE. Without it they return the unknown
 * code or an empty string and log a warning once per process. On API 23 and later the network type
 * comes from the active network's NetworkCapabilities. Older versions read the legacy NetworkInfo
 * type instead.
 */
package com.eltetor.unitysdklib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ConnectionInfo {
    private enum ConnectionType {
        UNKNOWN(0),
        WIRED(1),
        WIFI(2),
        MOBILE(3);

        private final int value;

        ConnectionType(int value) {
            this.value = value;
        }
    }

    /**
     * Static and never reset, so after one denial the warning stays silenced even if the
     * permission is later granted.
     */
    private static boolean missingPermission;
    private static String MISSING_ACCESS_NETWORK_STATE_PERMISSION = "[Eltetor SDK] Missing access network state permission?";

    private static boolean checkPermissions(Context context) {
        if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            if (!missingPermission) {
                missingPermission = true;
                Log.w("Unity", MISSING_ACCESS_NETWORK_STATE_PERMISSION);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the enum's int value because ConnectionType is private. Any failure yields 0.
     */
    public static int getConnectionType(Context context) {
        try {
            if (!checkPermissions(context)) {
                return ConnectionType.UNKNOWN.value;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

                // No capabilities for the active network means the type cannot be determined.
                if (nc == null) return ConnectionType.UNKNOWN.value;
                //ignore connections that are not validated or not internet capable
                if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return ConnectionType.UNKNOWN.value;
                }
                // Transports are checked in the order ethernet, Wi-Fi, cellular, so a network with
                // several gets the first match. For example, ethernet plus Wi-Fi returns 1.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return ConnectionType.WIRED.value;
                }
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return ConnectionType.WIFI.value;
                }
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return ConnectionType.MOBILE.value;
                }
                return ConnectionType.UNKNOWN.value;
            } else {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null) {
                    return ConnectionType.UNKNOWN.value;
                }

                // A network that exists but is not connected falls through to the final unknown
                // return.
                if (networkInfo.isConnected()) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            return ConnectionType.MOBILE.value;
                        case ConnectivityManager.TYPE_WIFI:
                            return ConnectionType.WIFI.value;
                        case ConnectivityManager.TYPE_ETHERNET:
                            return ConnectionType.WIRED.value;
                        default:
                            return ConnectionType.UNKNOWN.value;
                    }
                }
            }
        } catch (Exception e) {
            // The full stack trace is logged, and control then falls through to return unknown.
            Log.e("Unity", "[Eltetor SDK] Exception while retrieving network state: " + Log.getStackTraceString(e));
        }
        return ConnectionType.UNKNOWN.value;
    }

    /**
     * Gated on the network-state permission rather than a telephony one. An empty string means
     * that permission is missing.
     */
    public static String getCarrierName(Context context) {
        if (!checkPermissions(context)) {
            return "";
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }
}
