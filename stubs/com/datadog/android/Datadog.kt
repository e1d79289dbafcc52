// Stand-in for Datadog's v1 Android SDK (not served): Datadog.initialize keeps the settings that
// decide whether a Logger's entries reach the intake, a JSON-lines file in the app's files folder.
package com.datadog.android

import android.content.Context
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent
import java.io.File

enum class DatadogSite { EU1 }

object Datadog {
    @Volatile
    internal var intake: File? = null
        private set

    fun initialize(
        context: Context,
        credentials: Credentials,
        configuration: Configuration,
        trackingConsent: TrackingConsent,
    ) {
        intake = if (configuration.logsEnabled && trackingConsent == TrackingConsent.GRANTED) {
            File(context.filesDir, "datadog-intake.jsonl")
        } else {
            null
        }
    }
}
