package com.eltetor.mobileAdsSdk.internal

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import com.eltetor.mobileAdsSdk.player.EltetorDownloadService
import com.eltetor.mobileAdsSdk.utils.BMALog
import java.io.IOException

@UnstableApi
class DownloadController(
    context: Context,
    private val dataSourceFactory: DataSource.Factory,
    downloadManager: DownloadManager,
) : DownloadHelper.Callback {
    private val downloadIndex: DownloadIndex
    private val context: Context
    private val downloads = LinkedHashMap<Uri, Download>()
    private val listeners: MutableList<DownloadListener>

    interface DownloadListener {
        fun onDownloadsChanged()
        fun onError(exception: Exception)
    }

    init {
        listeners = ArrayList<DownloadListener>()
        downloadIndex = downloadManager.downloadIndex
        this.context = context.applicationContext
        loadDownloads()

        downloadManager.addListener(DownloadEventListener())
    }


    /** Keeps `downloads` in sync with the download manager and notifies the listeners. */
    private inner class DownloadEventListener : DownloadManager.Listener {
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?,
        ) {

            // Keyed by request URI, so a later update for the same URI replaces the earlier entry.
            // Listeners may remove themselves, so each loop runs over a copy.
            downloads[download.request.uri] = download
            for (listener: DownloadListener in listeners.toList()) {
                listener.onDownloadsChanged()
                if (finalException != null) listener.onError(finalException)
            }
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {

            downloads.remove(download.request.uri)
            for (listener: DownloadListener in listeners.toList()) {
                listener.onDownloadsChanged()
            }
        }
    }

    /** Retrieves all the downloads command from the DownloadIndex and put it into `downloads`. */
    fun loadDownloads() {
        try {
            // `use` closes the cursor even if reading throws. An IOException leaves whatever
            // entries were loaded before it.
            downloadIndex.getDownloads().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download = loadedDownloads.download
                    downloads[download.request.uri] = download
                }
            }
        } catch (e: IOException) {
            BMALog.w("BMAS", "Failed to query downloads", e = e)
        }
    }

    @OptIn(UnstableApi::class)
    fun startDownload(mediaItem: MediaItem) {
        val uri = mediaItem.localConfiguration?.uri
        // A media item without a local configuration has no URI to look up and is always treated
        // as not yet downloaded.
        val download = if (uri == null) null else downloads[uri]
        // Start a download only if there is none yet or the previous one failed.
        if (download == null || download.state == Download.STATE_FAILED) {
            // Each helper is handed back to its own callback, so a second call before preparation
            // finishes loses neither request.
            DownloadHelper.forMediaItem(
                context,
                mediaItem,
                DefaultRenderersFactory(context),
                dataSourceFactory,
            ).prepare(this)
        }
    }

    @UnstableApi
    override fun onPrepared(helper: DownloadHelper) {
        // The request is read from the helper that prepared, which is then released.
        val downloadRequest: DownloadRequest? = helper.getDownloadRequest(Util.getUtf8Bytes("Eltetor"))
        // The final false sends the request without requiring the service to run in the
        // foreground.
        DownloadService.sendAddDownload(context, EltetorDownloadService::class.java, downloadRequest!!, false)
        helper.release()
    }

    @UnstableApi
    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
        for (listener: DownloadListener in listeners.toList()) {
            listener.onError(e)
        }
        helper.release()
    }

    /** Returns the request of the download for [uri], or null if there is none or it failed. */
    fun getDownloadRequest(uri: Uri): DownloadRequest? {
        val download = downloads[uri]
        // A failed download reports no request, so callers treat it like a missing one.
        return if (download != null && download.state != Download.STATE_FAILED) download.request
        else null
    }

    fun isDownloaded(uri: Uri): Boolean {
        val download = downloads[uri]
        // Queued or in-progress downloads count as not downloaded.
        return download != null && download.state == Download.STATE_COMPLETED
    }

    fun addListener(listener: DownloadListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: DownloadListener) {
        listeners.remove(listener)
    }
}
