package com.eltetor.mobileAdsSdk.internal

import android.util.Log

/**
 * This event notifies an ad lifecycle status change.
 *
 * @constructor
 * @param code This is used to distinguish events in case of errors.
 * @param type Enum used to distinguish what happened.
 * @param message Optional data that could be added to the event.
 * @param priority Log priority of the event.
 */
class AdEvent(
    val code: Int,
    val type: AdEventType,
    val message: String? = null,
    val priority: Int = Log.INFO,
) {

    /**
     * Names the lifecycle stages that map onto the listener callbacks; AD_USER_REWARDED only
     * matters to rewarded ads.
     */
    enum class AdEventType {
        AD_OPENED,
        AD_CLOSED,
        AD_STARTED,
        AD_IMPRESSION,
        AD_CLICKED,
        AD_SHOW_FAILED,
        AD_LOADED,
        AD_LOAD_FAILED,
        AD_USER_REWARDED,
        AD_VIDEO_STARTED,
        AD_VIDEO_COMPLETED,
    }

}
