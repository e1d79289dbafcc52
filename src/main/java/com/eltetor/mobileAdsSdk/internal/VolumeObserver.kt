/*
 * Tracks whether the music stream is muted and pushes changes to one callback. The stream counts
 * as muted when its volume equals the minimum on API 28 and above, or zero on older versions.
 * onChange and direct updateMuteState calls recompute the state and invoke the callback only when
 * the value flips. setMuteCallback replaces the callback and immediately delivers the cached
 * state.
 */
package com.eltetor.mobileAdsSdk.internal

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Build
import android.os.Handler

internal class VolumeObserver(private val context: Context, handler: Handler?) :
    ContentObserver(handler) {
    private var muteCallback: ((Boolean) -> Unit)? = null
    private var muted: Boolean = isDeviceMuted()
    fun setMuteCallback(muteListener: ((Boolean) -> Unit)) {
        muteCallback = muteListener
        muteListener.invoke(muted)
    }

    fun isDeviceMuted(): Boolean {
        val audioManager = context
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) ==
                    audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        }
    }

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        updateMuteState()
    }

    fun updateMuteState() {
        val mute = isDeviceMuted()
        if (muted != mute) {
            muted = mute
            muteCallback?.invoke(mute)
        }
    }
}
