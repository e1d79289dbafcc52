package com.eltetor.mobileAdsSdk.internal

/**
 * Contains data about what happened inside the IMA player.
 *
 * @constructor
 * @param code used to distinguish error inside the IMA player.
 * @param type contains what happened inside the player
 * @param data might contain some additional information for specific events
 */
class ImaEvent(
    val code: Int,
    val type: ImaEventType,
    val data: String?
) {
    /**
     * Events reported from the IMA player. The quartile entries mark 25%, 50% and 75% of video
     * progress.
     */
    enum class ImaEventType {
        AD_ERROR,
        ADS_MANAGER_LOADED,
        AD_LOADED,
        AD_STARTED,
        AD_VOLUME_CHANGE,
        AD_VIDEO_START,
        AD_IMPRESSION,
        AD_VIDEO_FIRST_QUARTILE,
        AD_VIDEO_MIDPOINT,
        AD_VIDEO_THIRD_QUARTILE,
        AD_PAUSED,
        AD_PLAYING,
        AD_VIDEO_COMPLETE,
        AD_STOPPED,
        AD_CLICK_THRU,
        ALL_ADS_COMPLETED,
        PLAYER_USER_CLOSE,
        PLAYER_VERSION,
        AD_VIDEO_URL,
    }
}
