/*
 * Writes SDK messages to logcat and, separately, forwards selected ones to a Datadog logger. Each
 * level helper calls log, which filters by logLevel, and then postDataDogLog, which filters by
 * dataDogLogLevel, so the two outputs have independent thresholds. Nothing reaches Datadog until
 * initializeDDLogger has built a logger. Each forwarded message is prefixed with sessionId, which
 * is chosen once when the object is initialized.
 */
package com.eltetor.mobileAdsSdk.utils

import android.util.Log
import com.eltetor.mobileAdsSdk.EltetorMobileAds
import com.eltetor.mobileAdsSdk.internal.LogLevel
import com.datadog.android.log.Logger
import java.util.UUID

object BMALog {

    private var logLevel: Int = Log.INFO
    private var datadogLogger: Logger? = null

    /**
     * The first five characters of a random UUID tag every Datadog line from this process, so
     * lines from one run can be grouped.
     */
    private var sessionId: String = UUID.randomUUID().toString().substring(0,5)
    internal var dataDogLogLevel: LogLevel = LogLevel.INFO

    fun log(level: Int, tag: String, message: String, prefix: String? = null, e: Throwable? = null) {
        // Android priorities rise from VERBOSE (2) to ERROR (6), so a message prints only at or
        // above logLevel. With the default INFO (4), DEBUG (3) messages are dropped.
        if (logLevel <= level) {
            // With the prefix "Player Events" and the message "AdLoaded", the output is "[Player
            // Events] AdLoaded".
            val logString = prefix?.let { "[$it] $message" } ?: message
            if (e != null) {
                Log.println(level, tag, logString+" "+Log.getStackTraceString(e))
            } else {
                Log.println(level, tag, logString)
            }
        }
    }

    @JvmStatic
    fun setBMALogLevel(lvl: Int) {
        logLevel = lvl
        // This confirmation is logged at INFO, so it is suppressed when lvl is WARN or higher.
        log(Log.INFO, LOG_TAG, "Setting log level to $lvl")
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, message: String, prefix: String? = null, e: Throwable? = null) {
        log(Log.DEBUG, tag, message, prefix, e)
        postDataDogLog(Log.DEBUG, message, prefix, e)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, message: String, prefix: String? = null, e: Throwable? = null) {
        log(Log.ERROR, tag, message, prefix, e)
        postDataDogLog(Log.ERROR, message, prefix, e)
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, message: String, prefix: String? = null, e: Throwable? = null) {
        log(Log.INFO, tag, message, prefix, e)
        postDataDogLog(Log.INFO, message, prefix, e)
    }

    @JvmStatic
    @JvmOverloads
    fun v(tag: String, message: String, prefix: String? = null, e: Throwable? = null) {
        log(Log.VERBOSE, tag, message, prefix, e)
        postDataDogLog(Log.VERBOSE, message, prefix, e)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, message: String, prefix: String? = null, e: Throwable? = null) {
        log(Log.WARN, tag, message, prefix, e)
        postDataDogLog(Log.WARN, message, prefix, e)
    }

    fun initializeDDLogger(adapterName: String) {
        try {
            datadogLogger = Logger.Builder()
                .setNetworkInfoEnabled(true)
                .setLogcatLogsEnabled(false)
                .setDatadogLogsEnabled(true)
                .setBundleWithTraceEnabled(true)
                .setServiceName("BMAS $adapterName ${EltetorMobileAds.appName}")
                .setLoggerName(EltetorMobileAds.getVersion())
                .build()
        } catch (e: Exception) {
            // On failure, datadogLogger keeps its previous value, so forwarding remains off if no
            // logger was built before.
            w(LOG_TAG, "DataDog Logger not initialized", e = e)
        }
    }

    private fun postDataDogLog(level: Int, message: String, prefix: String? = null, e: Throwable? = null) {
        // The first matching branch wins, and there is no else, so any other level combination
        // forwards nothing. Under INFO, ERROR and INFO messages are sent, but WARN and DEBUG are
        // not. WARN reaches Datadog only under FULL.
        when {
            // ERROR Log Level -> all errors
            dataDogLogLevel == LogLevel.ERROR && level == Log.ERROR -> {
                datadogLogger?.log(level, "[$sessionId] ${prefix?.let { "[$it] $message" } ?: message}", e)
            }

            // INFO Log Level -> all errors & infos
            dataDogLogLevel == LogLevel.INFO && (level == Log.ERROR || level == Log.INFO) -> {
                datadogLogger?.log(level, "[$sessionId] ${prefix?.let { "[$it] $message" } ?: message}", e)
            }

            // FULL Log Level -> all levels
            dataDogLogLevel == LogLevel.FULL -> {
                datadogLogger?.log(level, "[$sessionId] ${prefix?.let { "[$it] $message" } ?: message}", e)
            }
        }
    }
}
