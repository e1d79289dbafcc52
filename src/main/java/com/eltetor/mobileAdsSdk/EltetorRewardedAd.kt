package com.eltetor.mobileAdsSdk

import android.content.Context

/**
 * The RewardedAd allows you to show video and receive a reward callback
 *
 * @constructor
 *
 * @param adUnitId
 * @param context - used to access resources
 */
class EltetorRewardedAd(
    adUnitId: String,
    context: Context
) : EltetorAd(
    adUnitId,
    context,
    true
) {

    /**
     * Sets the listener for your app to handle specific RewardedAd events.
     *
     * @param listener an instance of [AdListener]
     */
    fun setAdListener(listener: AdListener) {
        // Exposed so callers can only pass a rewarded-specific AdListener, not any BaseAdListener.
        super.setAdListener(listener)
    }

    /**
     * Set of interfaces for handling RewardedAd events.
     */
    abstract class AdListener : BaseAdListener {

        /**
         * This function is called when the RewardedAd can been loaded and can be showed to the user.
         *
         * @param adUnitId
         */
        override fun onAdLoaded(adUnitId: String) { super.onAdLoaded(adUnitId) }

        /**
         * This function is called when the RewardedAd failed to load.
         *
         * @param adUnitId
         */
        override fun onAdLoadFailed(adUnitId: String, errorMessage: String?) { super.onAdLoadFailed(adUnitId, errorMessage) }

        /**
         * This function is called when the RewardedAd started to be showed to the user.
         *
         * @param adUnitId
         */
        override fun onAdOpened(adUnitId: String) { super.onAdOpened(adUnitId) }

        /**
         * This function is called when the RewardedAd has an impression (user viewed it)
         *
         * @param adUnitId
         */
        override fun onAdImpression(adUnitId: String) { super.onAdImpression(adUnitId) }

        /**
         * This function is called when the RewardedAd failed to show to the user due some setting or ad content issue.
         *
         * @param adUnitId
         */
        override fun onAdShowFailed(adUnitId: String, errorMessage: String?) { super.onAdShowFailed(adUnitId, errorMessage) }

        /**
         * This function is called when the RewardedAd has been clicked by the user.
         *
         * @param adUnitId
         */
        override fun onAdClicked(adUnitId: String) { super.onAdClicked(adUnitId) }

        /**
         * This function is called when the video inside the RewardedAd fired the Video Start event.
         *
         * @param adUnitId
         */
        override fun onAdVideoStarted(adUnitId: String) { super.onAdVideoStarted(adUnitId) }

        /**
         * This function is called when the video inside the RewardedAd fired the Video Completed event.
         *
         * @param adUnitId
         */
        override fun onAdVideoCompleted(adUnitId: String) { super.onAdVideoCompleted(adUnitId) }

        /**
         * This function is called when the RewardedAd has completed the play and and it's no longer showed to the user.
         *
         * @param adUnitId
         */
        override fun onAdClosed(adUnitId: String) { super.onAdClosed(adUnitId) }

        /**
         * This function is called when the RewardedAd has been showed after a user-request.
         *
         * @param adUnitId
         */
        override fun onAdStarted(adUnitId: String) { super.onAdStarted(adUnitId) }

        /**
         * This function is called when the user should be rewarded for the [EltetorRewardedAd].
         * Then you can reward the user based on your own logic.
         *
         * @param adUnitId
         */
        open fun onUserRewarded(adUnitId: String) { }

    }
}
