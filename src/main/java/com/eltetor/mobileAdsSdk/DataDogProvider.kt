/*
 * Starts Datadog logging, tracing and crash reporting from a ContentProvider's onCreate, which
 * Android runs during app startup for a declared provider, so it happens before any other SDK code
 * runs. The provider serves no data: every query, insert, update, delete and type lookup returns
 * null or 0.
 */
package com.eltetor.mobileAdsSdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.eltetor.mobileAdsSdk.utils.BMALog
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent

class DataDogProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        try {
            // Without a context Datadog cannot start, so the elvis branch below logs a warning
            // instead.
            context?.let {
                // RUM is turned off, so only logs, traces and crash reports are collected, and
                // they are sent to the EU1 site.
                val configuration = Configuration.Builder(
                    logsEnabled = true,
                    tracesEnabled = true,
                    crashReportsEnabled = true,
                    rumEnabled = false,
                )
                    .useSite(DatadogSite.EU1)
                    .build()
                val credentials = Credentials(
                    "YOUR_DATADOG_CLIENT_TOKEN",
                    "android-mobile-ads-sdk",
                    "",
                    ""
                )
                // Consent is granted at initialization, so collected data is uploaded without
                // waiting for a later consent change.
                Datadog.initialize(
                    it,
                    credentials,
                    configuration,
                    TrackingConsent.GRANTED,
                )
                BMALog.i("BMAS", "DataDog initialized")
            } ?: BMALog.w("BMAS", "DataDog NOT initialized")
        } catch (e: Exception) {
            // Any failure during setup is logged and swallowed, so app startup continues without
            // Datadog.
            BMALog.w("BMAS", "DataDog NOT initialized", e = e)
        }
        return false
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): String? = null
}
