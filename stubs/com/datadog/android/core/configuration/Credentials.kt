// Stand-in for Datadog's v1 Credentials (not served).
package com.datadog.android.core.configuration

class Credentials(
    val clientToken: String,
    val envName: String,
    val variant: String,
    val rumApplicationId: String,
)
