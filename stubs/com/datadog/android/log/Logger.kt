// Stand-in for Datadog's v1 Logger (not served): an entry reaches the intake file only once
// Datadog is initialized with logs enabled and this logger sends to Datadog.
package com.datadog.android.log

import android.util.Log
import com.datadog.android.Datadog
import org.json.JSONObject

class Logger private constructor(
    private val serviceName: String,
    private val loggerName: String,
    private val datadogLogsEnabled: Boolean,
    private val logcatLogsEnabled: Boolean,
) {
    fun log(priority: Int, message: String, throwable: Throwable? = null) {
        if (logcatLogsEnabled) {
            Log.println(priority, serviceName, message)
        }
        val intake = Datadog.intake ?: return
        if (!datadogLogsEnabled) {
            return
        }
        val entry = JSONObject()
            .put("status", STATUS[priority] ?: "info")
            .put("service", serviceName)
            .put("logger_name", loggerName)
            .put("message", message)
        if (throwable != null) {
            entry.put("error", Log.getStackTraceString(throwable))
        }
        synchronized(Datadog) {
            intake.appendText(entry.toString() + "\n")
        }
    }

    class Builder {
        private var serviceName = ""
        private var loggerName = ""
        private var datadogLogsEnabled = true
        private var logcatLogsEnabled = false

        /**
         * Ignores its argument, unlike Datadog's builder, which adds network info to each entry
         * when enabled.
         */
        fun setNetworkInfoEnabled(enabled: Boolean) = this
        /**
         * Ignores its argument; Datadog's builder bundles entries with the active trace when
         * enabled.
         */
        fun setBundleWithTraceEnabled(enabled: Boolean) = this
        fun setLogcatLogsEnabled(enabled: Boolean) = apply { logcatLogsEnabled = enabled }
        fun setDatadogLogsEnabled(enabled: Boolean) = apply { datadogLogsEnabled = enabled }
        fun setServiceName(name: String) = apply { serviceName = name }
        fun setLoggerName(name: String) = apply { loggerName = name }
        fun build() = Logger(serviceName, loggerName, datadogLogsEnabled, logcatLogsEnabled)
    }

    private companion object {
        val STATUS = mapOf(
            Log.VERBOSE to "trace",
            Log.DEBUG to "debug",
            Log.INFO to "info",
            Log.WARN to "warn",
            Log.ERROR to "error",
        )
    }
}
