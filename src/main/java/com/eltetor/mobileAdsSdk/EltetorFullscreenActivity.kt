/*
 * Shows a full-screen ad in a web view taken from WebViewCache, with an optional ExoPlayer video
 * layered beneath it when a video URI arrives in the intent. Events posted on EventBus carry the
 * ad's hash code, and only events matching this activity's hash code are handled. AD_ERROR,
 * PLAYER_USER_CLOSE, AD_SHOW_FAILED or a setup error mark the ad closed, release the web view and
 * finish the activity. Lifecycle callbacks release the player and later rebuild it at the saved
 * position, and a 200 ms ticker reports playback progress to the web view. If the activity is
 * destroyed without the ad closing, the web view goes back to the cache.
 */
package com.eltetor.mobileAdsSdk

import android.app.Activity
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.eltetor.mobileAdsSdk.internal.AdEvent
import com.eltetor.mobileAdsSdk.internal.AdEvent.AdEventType
import com.eltetor.mobileAdsSdk.internal.AdWebView
import com.eltetor.mobileAdsSdk.internal.DownloadController
import com.eltetor.mobileAdsSdk.internal.ImaEvent
import com.eltetor.mobileAdsSdk.internal.VideoCacheProvider
import com.eltetor.mobileAdsSdk.internal.WebViewCache
import com.eltetor.mobileAdsSdk.utils.BMALog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Locale

class EltetorFullscreenActivity : Activity() {

  /**
   * The activity owns this web view once it is removed from WebViewCache. It is returned to the
   * cache in onDestroy unless the ad was closed.
   */
  private var adWebView: AdWebView? = null
  /**
   * Set by every path that ends the ad. It stops onDestroy from re-caching the released web view
   * and stops onCreate from calling playAd.
   */
  private var adClosed = false
  private var player: ExoPlayer? = null
  private var playerView: PlayerView? = null
  private var videoUri: Uri? = null
  /**
   * Captured together with savedMediaItemIndex just before the player is released, so startPlayer
   * can seek back to the same spot.
   */
  private var savedPosition: Long = 0
  private var adType: String? = null
  private var savedMediaItemIndex = 0
  private var dataSourceFactory: DataSource.Factory? = null
  private var downloadController: DownloadController? = null
  /**
   * Key shared with WebViewCache and EventBus events. It stays -1 when the intent lacks the extra.
   */
  private var adObjectHashCode: Int = -1
  private val mainHandler: Handler = Handler(Looper.getMainLooper())

  // VIDEO BEGIN

  private fun buildMediaItem(request: DownloadRequest): MediaItem {
    // Copies the download request's id, URI, cache key, MIME type and stream keys, so the media
    // item carries the same cache key the download used.
    return MediaItem.Builder()
      .setMediaId(request.id)
      .setUri(request.uri)
      .setCustomCacheKey(request.customCacheKey)
      .setMimeType(request.mimeType)
      .setStreamKeys(request.streamKeys)
      .build()
  }

  /**
   * Reports whole seconds every 200 ms, for example 4700 ms reports 4. It stops rescheduling once
   * player is null.
   */
  private val progressTicker: Runnable = object : Runnable {
    override fun run() {
      player?.let {
        adWebView?.reportVideoProgress(it.currentPosition.toInt() / 1000)
        mainHandler.postDelayed(this, 200)
      }
    }
  }

  // VIDEO END

  @Subscribe(threadMode = ThreadMode.MAIN)
  @Suppress("unused")
  fun onAdEvent(event: AdEvent) {
    // Ignores failures that belong to other ad instances.
    if (event.code != adObjectHashCode) return
    if (event.type == AdEventType.AD_SHOW_FAILED) {
      adClosed = true
      adWebView?.release()
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    BMALog.i("BMAS", "Starting FullScreen Ad Activity")
    // Must run before setContentView, or the framework rejects the request.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.decorView.setBackgroundColor(Color.BLACK)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Draws edge to edge with the system bars hidden, and a swipe shows them only briefly.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
    windowInsetsController?.systemBarsBehavior =
      WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    windowInsetsController?.hide(WindowInsetsCompat.Type.systemBars())

    adType = intent.getStringExtra("AD_TYPE")

    adObjectHashCode =
      intent.getIntExtra("AD_OBJECT_HASH_CODE", -1)

    // The class-typed getParcelableExtra exists only from API 33, so older versions use the
    // untyped call.
    videoUri =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        intent.getParcelableExtra("VIDEO_URI", Uri::class.java)
      else
        intent.getParcelableExtra("VIDEO_URI")

    val webViewLayoutParams =
      ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT)

    // Removing the view, rather than peeking at it, gives this activity sole ownership of it.
    adWebView = WebViewCache.removeWebView(adObjectHashCode)
    adWebView?.layoutParams = webViewLayoutParams

    val adWebView = this.adWebView
    // Without a web view nothing can be shown, so finishWithError posts AD_SHOW_FAILED and the
    // activity closes.
    if (adWebView == null) {
      val message = "Cannot show ${adType?.lowercase(Locale.getDefault())} ad, WebView is null"
      finishWithError(message)
      adClosed = true
      this.adWebView?.release()
      finish()
      return
    }

    dataSourceFactory = VideoCacheProvider.getCacheDataSourceFactory(this)
    downloadController = VideoCacheProvider.getDownloadController(this)

    val rootLayout = RelativeLayout(this)
    rootLayout.layoutParams = webViewLayoutParams

    // The player view is added before the web view, so the web view is drawn on top of the video.
    if (videoUri != null) {
      // VIDEO
      val cachedPlayerView = PlayerView(this)
      cachedPlayerView.setUseController(false)
      cachedPlayerView.layoutParams = webViewLayoutParams
      playerView = cachedPlayerView
      rootLayout.addView(playerView)
    }

    rootLayout.addView(adWebView)
    setContentView(rootLayout)
    ViewCompat.setOnApplyWindowInsetsListener(rootLayout, ::applySystemBarInsets)

    // EventBus throws if the same subscriber registers twice, so registration is guarded.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }

    // Runs only on a fresh start, so a recreated activity does not post AD_OPENED or start the ad
    // again.
    if (savedInstanceState == null && !adClosed) {
      EventBus.getDefault().post(AdEvent(adObjectHashCode, AdEventType.AD_OPENED))
      adWebView.playAd()
    }
  }

  override fun onDestroy() {
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this)
    }
    val ad = currentAd?.get()
    // An ad that is still open keeps its web view. The view is detached from its parent first,
    // because a view can have only one parent, and is then cached under currentAd.
    if (!adClosed) {
      val webView = adWebView
      if (webView != null && ad != null) {
        // hand the still open web view back to the cache
        (webView.parent as ViewGroup).removeView(adWebView)
        WebViewCache.cacheWebView(ad, adWebView!!)
      }
    }
    super.onDestroy()
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  @Suppress("unused")
  fun onWebViewEvent(event: ImaEvent) {
    if (event.code != adObjectHashCode) return
    when (event.type) {
      // events that close the ad
      ImaEvent.ImaEventType.AD_ERROR, ImaEvent.ImaEventType.PLAYER_USER_CLOSE -> {
        adClosed = true
        adWebView?.release()
        finish()
      }

      // click-through
      ImaEvent.ImaEventType.AD_CLICK_THRU -> {
        adWebView?.let {
          // browserOpened stops repeated click-through events from opening several custom tabs.
          // onResume clears it.
          if (!it.browserOpened) {
            it.browserOpened = true
            val clickUrl = event.data
            if (!clickUrl.isNullOrBlank()) {
              CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(clickUrl))
            } else {
              BMALog.e("BMAS", "Click url is null or empty: $clickUrl")
            }
          }
        }
      }

      // volume change, "0" mutes
      ImaEvent.ImaEventType.AD_VOLUME_CHANGE -> {
        // "0" sets volume 0f. Any other number, such as "50", restores 1f, but only if the player
        // is currently muted.
        val mutedValue = event.data?.toInt() == 0
        if (mutedValue) {
          if (player?.volume != 0f) {
            player?.volume = 0f
          }
        } else if (event.data?.toInt() != 0) {
          if (player?.volume == 0f) {
            player?.volume = 1f
          }
        }
      }

      else -> {}
    }
  }

  /**
   * Insets become margins on the root layout, and the top inset is left unapplied.
   */
  private fun applySystemBarInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
    val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
    // Apply the insets as a margin to the view. This sets only the
    // bottom, left, and right dimensions.
    val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
    mlp.leftMargin = insets.left
    mlp.rightMargin = insets.right
    mlp.bottomMargin = insets.bottom
    v.layoutParams = mlp
    // CONSUMED keeps the window insets from passing
    // down to descendant views.
    return WindowInsetsCompat.CONSUMED
  }

  private fun finishWithError(
    message: String? = null,
    exception: Exception? = null,
    level: Int = Log.ERROR
  ) {
    // The passed message wins. Otherwise the exception's class name and message are used, for
    // example "java.io.IOException: timeout", and if neither is given the message is empty.
    val errorMessage =
      message
        ?: (if (exception != null) "${exception.javaClass.canonicalName}: ${exception.message}"
          else "")
    mainHandler.removeCallbacks(progressTicker)
    adWebView?.let {
      BMALog.d("BMAS", "Reporting ${it.adType} adError: $errorMessage", "WebView")
      // JSONObject.quote escapes the message into a valid JavaScript string literal.
      it.loadUrl("javascript:OnAdError(300, ${JSONObject.quote(errorMessage)});")
    }
    EventBus.getDefault().post(AdEvent(adObjectHashCode, AdEventType.AD_SHOW_FAILED, errorMessage, level))
    adClosed = true
    adWebView?.release()
    finish()
  }

  override fun onPause() {
    super.onPause()
    // Up to API 23 the player is released here. Later versions release it in onStop, because an
    // activity can stay visible while paused in multi-window mode.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
      playerView?.onPause()
      try {
        if (playerView != null) {
          videoUri?.let {
            mainHandler.removeCallbacks(progressTicker)
            player?.also { exoPlayer ->
              savedPosition = exoPlayer.currentPosition
              savedMediaItemIndex = exoPlayer.currentMediaItemIndex
              exoPlayer.release()
            }
            player = null
          }
        }
      } catch (e: Exception) {
        finishWithError(exception = e)
      }
    }
    adWebView?.onPause()
  }

  override fun onResume() {
    super.onResume()
    // Rebuilds the player on old API levels, or on newer ones when onStart has not created one.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null) {
      startPlayer()
      playerView?.onResume()
    }
    // Returning from a custom tab re-enables click-through.
    adWebView?.browserOpened = false
    // Hardware volume keys adjust the media stream while the ad is in front.
    volumeControlStream = AudioManager.STREAM_MUSIC
    adWebView?.onResume()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    adWebView?.saveState(outState)
    super.onSaveInstanceState(outState)
  }

  /**
   * From API 24 the player is started here, mirroring its release in onStop.
   */
  public override fun onStart() {
    super.onStart()
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      startPlayer()
      playerView?.onResume()
    }
  }

  public override fun onStop() {
    super.onStop()
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      playerView?.onPause()
      try {
        if (playerView != null) {
          videoUri?.let {
            mainHandler.removeCallbacks(progressTicker)
            player?.also { exoPlayer ->
              savedPosition = exoPlayer.currentPosition
              savedMediaItemIndex = exoPlayer.currentMediaItemIndex
              exoPlayer.release()
            }
            player = null
          }
        }
      } catch (e: Exception) {
        finishWithError(exception = e)
      }
    }
  }

  /**
   * Does nothing without both a player view and a video URI. Otherwise it builds the player once,
   * using the cache data source factory, then seeks, loads the media item, listens for events,
   * prepares and starts the ticker. Any exception ends the ad through finishWithError.
   */
  private fun startPlayer() {
    try {
      if (playerView == null || videoUri == null) {
        return
      }
      if (player == null) {
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
        mediaSourceFactory.setDataSourceFactory(dataSourceFactory!!)
        val builder = ExoPlayer.Builder(this)
        builder.setMediaSourceFactory(mediaSourceFactory)
        val newPlayer = builder.build()
        playerView?.setPlayer(newPlayer)
        player = newPlayer
      }

      player?.run {
        playWhenReady = true
        // The seek is issued before setMediaItem. Because setMediaItem is called with
        // resetPosition false, the saved index and position survive, so 0 and 0 on the first start
        // begin at the beginning.
        seekTo(savedMediaItemIndex, savedPosition)

        downloadController?.getDownloadRequest(videoUri!!).also {
          val mediaItem = buildMediaItem(it!!)
          setMediaItem(mediaItem, false)
        }

        addListener(
          object : Player.Listener {

            override fun onPlayerError(error: PlaybackException) {
              finishWithError(exception = error)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
              when (playbackState) {
                // On end, the full duration is sent as the final progress. On ready, the duration
                // is sent in whole seconds.
                Player.STATE_ENDED ->
                  adWebView?.reportVideoProgress(this@run.duration.toInt() / 1000)

                Player.STATE_READY ->
                  adWebView?.reportVideoDuration(this@run.duration.toInt() / 1000)
              }
            }
          })
        prepare()
        // The ticker starts only after prepare. Stopping it is handled by removeCallbacks or by
        // player becoming null.
        mainHandler.postDelayed(progressTicker, 200)
      }
    } catch (e: Exception) {
      finishWithError(exception = e)
    }
  }

  // make sure this does not finish
  override fun onBackPressed() {}

  companion object {
    @JvmField
    var currentAd: WeakReference<EltetorAd>? = null
  }
}
