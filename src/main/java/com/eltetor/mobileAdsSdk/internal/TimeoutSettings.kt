package com.eltetor.mobileAdsSdk.internal

object TimeoutSettings {
    var loadTimeout: Int = 15_000
        set(value) {
            field = when {
                // Normalises timeouts: -1 means no limit, while 0 and other negatives mean 15000
                // ms. For example, -5 becomes 15000 and 3000 stays 3000.
                value < -1 -> 15_000 // Fall back to the default for negative values other than -1
                value == -1 -> Int.MAX_VALUE // -1 means effectively no timeout
                value == 0 -> 15_000 // Default to 15_000 if set to zero
                else -> value // Use the provided value for any other case
            }
        }
    /**
     * The same rules as loadTimeout apply here.
     */
    var readTimeout: Int = 15_000
        set(value) {
            field = when {
                value < -1 -> 15_000 // Fall back to the default for negative values other than -1
                value == -1 -> Int.MAX_VALUE // -1 means effectively no timeout
                value == 0 -> 15_000 // Default to 15_000 if set to zero
                else -> value // Use the provided value for any other case
            }
        }
    /**
     * The same rules as loadTimeout apply here.
     */
    var maxTimeout: Int = 15_000
        set(value) {
            field = when {
                value < -1 -> 15_000 // Fall back to the default for negative values other than -1
                value == -1 -> Int.MAX_VALUE // -1 means effectively no timeout
                value == 0 -> 15_000 // Default to 15_000 if set to zero
                else -> value // Use the provided value for any other case
            }
        }
}
