/*
 * Robolectric tests check how initializing against AdServerStub sets the SDK's shared state. That
 * state covers the timeouts in TimeoutSettings, the remote log level in BMALog, and the
 * initialized, enabled, eligibility and package name values on EltetorMobileAds. The result of
 * initializeSdk is read as a list of status and message pairs: success gives INITIALIZING then
 * INITIALIZED_SUCCESS, and failure puts INITIALIZED_FAILURE second. Separate tests parse SdkConfig
 * from JSON and check how TimeoutSettings normalises the values assigned to it.
 */
package com.eltetor.mobileAdsSdk

import com.eltetor.initializeSdk
import com.eltetor.mobileAdsSdk.EltetorMobileAds.InitializationStatus.INITIALIZED_FAILURE
import com.eltetor.mobileAdsSdk.EltetorMobileAds.InitializationStatus.INITIALIZED_SUCCESS
import com.eltetor.mobileAdsSdk.EltetorMobileAds.InitializationStatus.INITIALIZING
import com.eltetor.mobileAdsSdk.internal.AdEligibility
import com.eltetor.mobileAdsSdk.internal.LogLevel
import com.eltetor.mobileAdsSdk.internal.SdkConfig
import com.eltetor.mobileAdsSdk.internal.TimeoutSettings
import com.eltetor.mobileAdsSdk.utils.BMALog
import com.eltetor.examples.startDataDogProvider
import com.eltetor.stubs.AdServerStub
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class InitializeTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = AdServerStub.start()
        @AfterClass @JvmStatic fun stopServer() = AdServerStub.stop()
    }

    @Test
    fun initializesWithTheServersSettings() {
        // The provider is started before initializing, so the intake file read at the end receives
        // the logs sent during initialization.
        startDataDogProvider()
        val statuses = initializeSdk("test-app-key")

        assertEquals(listOf(INITIALIZING to null, INITIALIZED_SUCCESS to null), statuses)
        assertTrue(EltetorMobileAds.initialized)
        // The stub's answer for test-app-key gives load 8000, read 9000 and max 10000 ms, all
        // different from the 15000 defaults.
        assertEquals(8000, TimeoutSettings.loadTimeout)
        assertEquals(9000, TimeoutSettings.readTimeout)
        assertEquals(10000, TimeoutSettings.maxTimeout)
        assertEquals(LogLevel.FULL, BMALog.dataDogLogLevel)
        assertTrue(EltetorMobileAds.enabled)
        assertTrue(AdEligibility.isEligible())
        assertEquals("fgs.com.simulation", EltetorMobileAds.packageName)

        val intake = File(RuntimeEnvironment.getApplication().filesDir, "datadog-intake.jsonl")
        assertEquals("BMAS AppLovin Simulation", JSONObject(intake.readLines().last()).getString("service"))
    }

    @Test
    fun aFailedInitializePutsTheDefaultsBack() {
        // Initializing successfully first shows that the failure resets changed values, e.g.
        // maxTimeout goes from 10000 back to 15000 and the log level from FULL to INFO.
        initializeSdk("test-app-key")

        val unknown = initializeSdk("no-such-key")
        assertEquals(INITIALIZED_FAILURE, unknown[1].first)
        assertEquals("Initialization failed. Response code: 401; Message: Unauthorized;", unknown[1].second)
        assertFalse(EltetorMobileAds.initialized)
        assertEquals(15000, TimeoutSettings.loadTimeout)
        assertEquals(15000, TimeoutSettings.readTimeout)
        assertEquals(15000, TimeoutSettings.maxTimeout)
        assertEquals(LogLevel.INFO, BMALog.dataDogLogLevel)

        initializeSdk("test-app-key")
        // Here the failure message ends with CanContinue: false, and the same defaults come back
        // as after the 401.
        val suspended = initializeSdk("suspended-app-key")
        assertEquals(INITIALIZED_FAILURE, suspended[1].first)
        assertTrue(suspended[1].second!!.endsWith("CanContinue: false"))
        assertFalse(EltetorMobileAds.initialized)
        assertEquals(15000, TimeoutSettings.maxTimeout)
        assertEquals(LogLevel.INFO, BMALog.dataDogLogLevel)
    }

    @Test
    fun sdkConfigParsesTheServersAnswerWithDefaults() {
        // With no keys, can_continue is false, the level is INFO, each timeout is 15000 and omsdk
        // is true.
        val empty = SdkConfig("{}")
        assertFalse(empty.canContinue)
        assertEquals(LogLevel.INFO, empty.logLevel)
        assertEquals(15000, empty.loadTimeout)
        assertEquals(15000, empty.readTimeout)
        assertEquals(15000, empty.maxTimeout)
        assertTrue(empty.omsdkEnabled)

        // Keys that are present override the defaults one by one: datadog 1 maps to ERROR, while
        // the missing read timeout stays 15000.
        val full = SdkConfig("""{"can_continue":true,"datadog":1,"timeouts":{"load":1,"max":3},"omsdk":false}""")
        assertTrue(full.canContinue)
        assertEquals(LogLevel.ERROR, full.logLevel)
        assertEquals(1, full.loadTimeout)
        assertEquals(15000, full.readTimeout)
        assertEquals(3, full.maxTimeout)
        assertFalse(full.omsdkEnabled)

        // Unknown levels fall back to INFO.
        assertEquals(LogLevel.INFO, LogLevel.fromValue(7))
        assertEquals(LogLevel.INFO, LogLevel.fromValue(-1))
        // 0 is a known level and maps to OFF rather than falling back.
        assertEquals(LogLevel.OFF, LogLevel.fromValue(0))
    }

    @Test
    fun timeoutSettingsNormaliseMinusOneZeroAndNegatives() {
        // On assignment, -1 becomes Int.MAX_VALUE, while 0 and other negatives become 15000; e.g.
        // maxTimeout = -5 reads back 15000.
        TimeoutSettings.loadTimeout = -1
        TimeoutSettings.readTimeout = 0
        TimeoutSettings.maxTimeout = -5
        assertEquals(Int.MAX_VALUE, TimeoutSettings.loadTimeout)
        assertEquals(15000, TimeoutSettings.readTimeout)
        assertEquals(15000, TimeoutSettings.maxTimeout)
        // The second round swaps the inputs between fields, showing that each field follows the
        // same rule.
        TimeoutSettings.maxTimeout = -1
        TimeoutSettings.readTimeout = -1
        TimeoutSettings.loadTimeout = 0
        assertEquals(Int.MAX_VALUE, TimeoutSettings.maxTimeout)
        assertEquals(Int.MAX_VALUE, TimeoutSettings.readTimeout)
        assertEquals(15000, TimeoutSettings.loadTimeout)
        // TimeoutSettings is shared state, so the values go back to 15000 for the tests that run
        // later.
        TimeoutSettings.loadTimeout = 15000
        TimeoutSettings.readTimeout = 15000
        TimeoutSettings.maxTimeout = 15000
    }
}
