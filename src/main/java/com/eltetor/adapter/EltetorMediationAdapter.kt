/*
 * Adapts the Eltetor ads SDK to AppLovin MAX. MAX calls initialize with the app id, then calls
 * load and show for each ad. Each load builds a fresh Eltetor ad object in a field, attaches a
 * listener that turns each SDK callback into the matching MAX listener call, and then starts
 * loading. Show acts on whatever object the last load stored. The two ad fields are the only state
 * that load, show and onDestroy share, so a show has an effect only after a load and before
 * onDestroy.
 */
package com.eltetor.adapter

import android.app.Activity
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.eltetor.mobileAdsSdk.EltetorInterstitialAd
import com.eltetor.mobileAdsSdk.EltetorMobileAds
import com.eltetor.mobileAdsSdk.EltetorRewardedAd
import com.eltetor.mobileAdsSdk.utils.BMALog
import org.greenrobot.eventbus.EventBus

/**
 * Bridges the Eltetor SDK to AppLovin MAX for interstitial and rewarded ads. It holds at most one
 * ad of each type, and every callback is forwarded to the MAX listener given with that load.
 */
class EltetorMediationAdapter(appLovinSdk: AppLovinSdk) : MediationAdapterBase(appLovinSdk), MaxInterstitialAdapter, MaxRewardedAdapter {

    /**
     * Passed as the last argument of every BMALog call in this class, which tags each log line
     * from this adapter.
     */
    private val ADAPTER_NAME = "AppLovin Adapter"
    /**
     * Replaced on each loadInterstitialAd, read by showInterstitialAd and set to null by
     * onDestroy.
     */
    private var interstitialAd: EltetorInterstitialAd? = null
    /**
     * Replaced on each loadRewardedAd, read by showRewardedAd and set to null by onDestroy.
     */
    private var rewardedAd: EltetorRewardedAd? = null

    override fun initialize(parameters: MaxAdapterInitializationParameters, activity: Activity, onCompletionListener: MaxAdapter.OnCompletionListener) {
        BMALog.d("BMAS", "Initializing Eltetor AppLovin adapter " + adapterVersion, ADAPTER_NAME)
        // The app id is read from the MAX server parameters under the key app_id. The cast to
        // String requires that key to be present, because a missing key yields null and the cast
        // would then throw.
        val appId = parameters.serverParameters.getString("app_id") as String
        // Three SDK statuses map onto the MAX statuses of the same name: INITIALIZED_SUCCESS,
        // INITIALIZED_FAILURE and INITIALIZING. Any other status falls into the empty else branch,
        // so MAX hears nothing for it.
        EltetorMobileAds.initialize(activity, appId, adapterVersion, "AppLovin") { status: EltetorMobileAds.InitializationStatus, message: String? ->
            when(status) {
                EltetorMobileAds.InitializationStatus.INITIALIZED_SUCCESS -> {
                    BMALog.d("BMAS", "Eltetor AppLovin adapter initialization successful", ADAPTER_NAME)
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
                }
                EltetorMobileAds.InitializationStatus.INITIALIZED_FAILURE -> {
                    BMALog.d("BMAS", "Eltetor AppLovin adapter initialization failed: $message", ADAPTER_NAME)
                    // Only the failure case forwards the SDK message to MAX; the other two cases
                    // pass null.
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, message)
                }
                EltetorMobileAds.InitializationStatus.INITIALIZING -> {
                    BMALog.d("BMAS", "Eltetor AppLovin adapter initializing", ADAPTER_NAME)
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZING, null)
                }
                else -> {}
            }
        }
    }

    override fun getSdkVersion(): String {
        // Comes straight from the Eltetor SDK, unlike getAdapterVersion, whose value is fixed in
        // this class.
        return EltetorMobileAds.getVersion()
    }

    /**
     * This value is also handed to EltetorMobileAds.initialize, so changing it changes what the
     * SDK is told at startup.
     */
    override fun getAdapterVersion(): String {
        return "1.8.0"
    }

    override fun loadInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, maxInterstitialAdapterListener: MaxInterstitialAdapterListener) {
        BMALog.d("BMAS", "Loading Interstitial ad", ADAPTER_NAME)
        // The placement id that MAX supplies for this network is used as the Eltetor placement.
        // The ad object is created, its listener is set, and only then is loadAd called, so every
        // loading outcome reaches the listener.
        val placementId = parameters.thirdPartyAdPlacementId
        // Overwriting the field drops any earlier interstitial, so showInterstitialAd always
        // targets the most recent load.
        interstitialAd = EltetorInterstitialAd(placementId, activity)
        interstitialAd?.setAdListener(object : EltetorInterstitialAd.AdListener() {
            override fun onAdLoaded(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad loaded", ADAPTER_NAME)
                maxInterstitialAdapterListener.onInterstitialAdLoaded()
            }

            override fun onAdLoadFailed(adUnitId: String, message: String?) {
                BMALog.d("BMAS", "$adUnitId ad load failed: $message", ADAPTER_NAME)
                // A load failure becomes INTERNAL_ERROR with third-party code 2 and the SDK
                // message. Interstitial show failures use 1, rewarded show failures use 3 and
                // rewarded load failures use 4, so the code identifies which path reported the
                // error.
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(
                    MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, 2, message)
                )
            }

            override fun onAdImpression(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad impression", ADAPTER_NAME)
                // The SDK impression is reported to MAX as the ad being displayed; nothing else
                // triggers onInterstitialAdDisplayed.
                maxInterstitialAdapterListener.onInterstitialAdDisplayed()
            }

            override fun onAdClicked(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad clicked", ADAPTER_NAME)
                maxInterstitialAdapterListener.onInterstitialAdClicked()
            }

            override fun onAdShowFailed(adUnitId: String, message: String?) {
                BMALog.d("BMAS", "$adUnitId ad show failed: $message", ADAPTER_NAME)
                maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(
                    MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, 1, message)
                )
            }

            override fun onAdClosed(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad closed", ADAPTER_NAME)
                // Closing maps to hidden, which is how MAX learns that the interstitial display
                // has ended.
                maxInterstitialAdapterListener.onInterstitialAdHidden()
            }
        })
        interstitialAd?.loadAd()
    }

    override fun showInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, maxInterstitialAdapterListener: MaxInterstitialAdapterListener) {
        BMALog.d("BMAS", "Show Interstitial ad", ADAPTER_NAME)
        // The listener passed to this method is unused, because display events go to the listener
        // captured at load. Without a prior load, or after onDestroy, the ?. call skips showAd and
        // MAX receives no callback.
        interstitialAd?.showAd()
    }

    override fun loadRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, maxRewardedAdapterListener: MaxRewardedAdapterListener) {
        BMALog.d("BMAS", "Loading Rewarded ad", ADAPTER_NAME)
        val placementId = parameters.thirdPartyAdPlacementId
        // As with interstitials, each load replaces the previous rewarded ad, and show uses only
        // the latest one.
        rewardedAd = EltetorRewardedAd(placementId, activity)
        rewardedAd?.setAdListener(object : EltetorRewardedAd.AdListener() {
            override fun onAdLoaded(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad loaded", ADAPTER_NAME)
                maxRewardedAdapterListener.onRewardedAdLoaded()
            }

            override fun onAdLoadFailed(adUnitId: String, message: String?) {
                BMALog.d("BMAS", "$adUnitId ad load failed: $message", ADAPTER_NAME)
                // Code 4 marks a rewarded load failure, which keeps it distinct from the
                // interstitial codes 1 and 2.
                maxRewardedAdapterListener.onRewardedAdLoadFailed(
                    MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, 4, message)
                )
            }

            override fun onAdImpression(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad impression", ADAPTER_NAME)
                // As with interstitials, the SDK impression serves as the displayed signal for
                // MAX.
                maxRewardedAdapterListener.onRewardedAdDisplayed()
            }

            override fun onAdClicked(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad clicked", ADAPTER_NAME)
                maxRewardedAdapterListener.onRewardedAdClicked()
            }

            override fun onAdShowFailed(adUnitId: String, message: String?) {
                BMALog.d("BMAS", "$adUnitId ad show failed: $message", ADAPTER_NAME)
                maxRewardedAdapterListener.onRewardedAdDisplayFailed(
                    MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, 3, message)
                )
            }

            override fun onAdClosed(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad closed", ADAPTER_NAME)
                maxRewardedAdapterListener.onRewardedAdHidden()
            }

            override fun onAdVideoStarted(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad video started", ADAPTER_NAME)
                // Video start and completion exist only in the rewarded listener; the interstitial
                // path has no such callbacks to forward.
                maxRewardedAdapterListener.onRewardedAdVideoStarted()
            }

            override fun onAdVideoCompleted(adUnitId: String) {
                BMALog.d("BMAS", "$adUnitId ad video completed", ADAPTER_NAME)
                maxRewardedAdapterListener.onRewardedAdVideoCompleted()
            }

            override fun onUserRewarded(adUnitId: String) {
                // The reward is reported through the listener given to loadRewardedAd, the same
                // one that receives the other events from that load.
                BMALog.d("BMAS", "$adUnitId user rewarded", ADAPTER_NAME)
                // The SDK reports no reward details, so an empty reward is passed on
                maxRewardedAdapterListener.onUserRewarded(object : MaxReward {
                    override fun getLabel() = ""
                    override fun getAmount() = 0
                })
            }
        })
        // loadAd runs after setAdListener, so each load outcome reaches the listener above.
        rewardedAd?.loadAd()
    }

    override fun showRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, maxRewardedAdapterListener: MaxRewardedAdapterListener) {
        BMALog.d("BMAS", "Show Rewarded ad", ADAPTER_NAME)
        // As with interstitials, this method's listener is unused. Without a loaded rewarded ad,
        // the call does nothing and MAX gets no callback.
        rewardedAd?.showAd()
    }

    public override fun onDestroy() {
        BMALog.d("BMAS", "Eltetor AppLovin adapter destroyed", ADAPTER_NAME)
        // The event bus lets go of both ads and the references are cleared, so neither the ads nor
        // their activity stay reachable. A later show does nothing until the next load.
        for (ad in listOf(interstitialAd, rewardedAd)) {
            // The isRegistered check skips ads that EventBus does not hold, so unregister is
            // called only for ads that are currently registered.
            if (ad != null && EventBus.getDefault().isRegistered(ad)) EventBus.getDefault().unregister(ad)
        }
        // The fields are cleared only after the loop, because the loop reads them to find which
        // ads to unregister.
        interstitialAd = null
        rewardedAd = null
    }
}
