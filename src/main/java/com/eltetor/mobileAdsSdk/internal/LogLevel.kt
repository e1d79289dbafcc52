/*
 * Maps numeric levels 0 to 3 to named log levels, and fromValue returns INFO for any other number.
 */
package com.eltetor.mobileAdsSdk.internal

internal enum class LogLevel(val value: Int) {
    OFF(0),
    ERROR(1),
    INFO(2),
    FULL(3);

    internal companion object Lookup {
        fun fromValue(value: Int): LogLevel {
            return entries.find { it.value == value } ?: INFO
        }
    }
}
