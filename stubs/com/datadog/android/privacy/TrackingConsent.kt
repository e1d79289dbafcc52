// Stand-in for Datadog's v1 TrackingConsent (not served).
package com.datadog.android.privacy

/**
 * Only GRANTED exists here; Datadog's enum also has NOT_GRANTED and PENDING.
 */
enum class TrackingConsent { GRANTED }
