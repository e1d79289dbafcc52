/*
 * Reports initialization failure with the stored message to the listener, or does nothing when the
 * listener is null.
 */
package com.eltetor.mobileAdsSdk.internal

import com.eltetor.mobileAdsSdk.EltetorMobileAds

internal class InitFailureNotifier(
    private val listener: EltetorMobileAds.OnCompletionListener?,
    private val message: String
) {
    fun notifyFailure() {
        listener?.onComplete(EltetorMobileAds.InitializationStatus.INITIALIZED_FAILURE, message)
    }
}
