/*
 * Immutable holder pairing a value with an integer code and a message.
 */
package com.eltetor.mobileAdsSdk.internal

internal class ResultWrapper<T>(
    val code: Int,
    val message: String,
    val value: T
)
