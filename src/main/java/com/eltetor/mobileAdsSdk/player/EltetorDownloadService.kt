/*
 * Runs Media3 downloads in a service that shows no foreground notification. It takes its
 * DownloadManager from VideoCacheProvider and supplies no Scheduler.
 */
package com.eltetor.mobileAdsSdk.player

import android.app.Notification
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import com.eltetor.mobileAdsSdk.internal.VideoCacheProvider

class EltetorDownloadService : DownloadService(DownloadService.FOREGROUND_NOTIFICATION_ID_NONE) {

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification {
        // Without a foreground notification id the base class never calls this, so the throw is
        // not reached.
        throw UnsupportedOperationException()
    }

    override fun getDownloadManager(): DownloadManager {
        return VideoCacheProvider.getDownloadManager(this)
    }

    override fun getScheduler(): Scheduler? {
        // With a null Scheduler, Media3 does not ask the system to restart the service for
        // downloads that are waiting on unmet requirements.
        return null
    }
}
