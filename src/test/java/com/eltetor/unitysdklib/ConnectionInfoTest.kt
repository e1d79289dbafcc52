/*
 * Robolectric tests that feed both ConnectionInfo classes the same faked device state and check
 * that they agree. The carrier name comes from the shadowed TelephonyManager, and the connection
 * type comes from the network that activeNetwork sets up. With no permissions granted, both
 * classes must fall back to empty or unknown results and log one warning each.
 */
package com.eltetor.unitysdklib

import android.content.Context
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.eltetor.examples.activeNetwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLog
import com.eltetor.inmenulib.ConnectionInfo as MenuConnectionInfo

/** Both ConnectionInfo classes: inmenulib's labels and unitysdklib's codes. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ConnectionInfoTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Pairs the label with the code, so each assertion checks both classes against one network
     * state.
     */
    private fun both() = MenuConnectionInfo.getConnectionType(app) to ConnectionInfo.getConnectionType(app)

    @Test
    fun carrierAndConnectionType() {
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkOperatorName("Eltetor Mobile")
        assertEquals("Eltetor Mobile", MenuConnectionInfo.getCarrierName(app))
        assertEquals("Eltetor Mobile", ConnectionInfo.getCarrierName(app))

        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("WiFi" to 2, both())
        activeNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals("Mobile" to 3, both())
        // An unvalidated network gives unknown and 0 even though its transport is Wi-Fi.
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI, validated = false)
        assertEquals("unknown" to 0, both())
    }

    @Test
    fun transportsAreTakenInOrder() {
        // The first transport listed decides the result. With VPN ahead of cellular, the label is
        // VPN while the code is 3, the same code as cellular.
        activeNetwork(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("Wired" to 1, both())
        activeNetwork(NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals("VPN" to 3, both())
    }

    @Test
    fun withoutThePermissionEachWarnsOnce() {
        for (type in listOf(MenuConnectionInfo::class.java, ConnectionInfo::class.java)) {
            // The field is static, hence the null receiver; clearing it lets the first warning be
            // logged whatever test ran earlier.
            type.getDeclaredField("missingPermission").apply { isAccessible = true }.setBoolean(null, false)
        }
        // No requested permissions, so both classes take their missing-permission path.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf()
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI)

        // The second round shows the fallback results hold while no further warning is logged.
        repeat(2) {
            assertEquals("unknown" to 0, both())
            assertEquals("", MenuConnectionInfo.getCarrierName(app))
            assertEquals("", ConnectionInfo.getCarrierName(app))
        }
        assertEquals(1, ShadowLog.getLogsForTag("BDK-IM/CI").size)
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size)
    }
}
