/*
 * A Robolectric test checks which BMALog calls reach the intake file at each remote log level.
 * sentAt deletes the file, sets the level and logs one line each at error, info, warn and debug.
 * It then returns the status of every line written, or an empty list when nothing was written.
 * After each test the level goes back to INFO.
 */
package com.eltetor.mobileAdsSdk

import com.eltetor.examples.startDataDogProvider
import com.eltetor.mobileAdsSdk.internal.LogLevel
import com.eltetor.mobileAdsSdk.utils.BMALog
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteLoggingTest {

    private val intake = File(RuntimeEnvironment.getApplication().filesDir, "datadog-intake.jsonl")

    @After
    fun resetLevel() {
        BMALog.dataDogLogLevel = LogLevel.INFO
    }

    private fun sentAt(level: LogLevel): List<String> {
        intake.delete()
        BMALog.dataDogLogLevel = level
        BMALog.e("BMAS", "an error")
        BMALog.i("BMAS", "an info", "Prefix")
        BMALog.w("BMAS", "a warning")
        BMALog.d("BMAS", "a debug line")
        // The file is absent when no line was sent, as at OFF.
        if (!intake.exists()) return emptyList()
        return intake.readLines().map { JSONObject(it).getString("status") }
    }

    @Test
    fun theServerLevelDecidesWhatReachesTheIntake() {
        startDataDogProvider()
        BMALog.initializeDDLogger("AppLovin")
        assertEquals(listOf("error"), sentAt(LogLevel.ERROR))
        assertEquals(listOf("error", "info"), sentAt(LogLevel.INFO))
        // The levels are not a plain threshold: ERROR sends only error, INFO adds info but not
        // warn, and FULL sends all four.
        assertEquals(listOf("error", "info", "warn", "debug"), sentAt(LogLevel.FULL))
        assertEquals(emptyList<String>(), sentAt(LogLevel.OFF))

        sentAt(LogLevel.INFO)
        // The second line is the info call, which carries the SDK version as logger name and its
        // prefix in brackets before the text.
        val entry = JSONObject(intake.readLines()[1])
        assertEquals(EltetorMobileAds.getVersion(), entry.getString("logger_name"))
        assertEquals(true, entry.getString("message").endsWith("[Prefix] an info"))
    }
}
