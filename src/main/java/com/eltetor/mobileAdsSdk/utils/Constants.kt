/*
 * Holds the shared logcat tag that callers extend with sub-tags such as ":PlayerEvents".
 */
package com.eltetor.mobileAdsSdk.utils

const val LOG_TAG: String = "BMAS"
