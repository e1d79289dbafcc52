/*
 * Holds process-wide ad video caching objects: one SimpleCache over the EltetorAdVideoCache
 * folder, its database provider, and one HTTP data source factory. These are created lazily and
 * shared by a read-only CacheDataSource factory and a media3 DownloadManager with its
 * DownloadController. Every getter locks on this object, so the first caller builds the shared
 * pieces and later callers get the same instances, whichever getter they use. Sharing is required
 * because SimpleCache allows only one instance per folder, and it lets playback read what
 * downloads wrote.
 */
package com.eltetor.mobileAdsSdk.internal

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import java.io.File
import java.util.concurrent.Executors

internal object VideoCacheProvider {

    /**
     * Set together with downloadController by either download getter, so a non-null value means
     * both exist.
     */
    var downloadManager: DownloadManager? = null
    var downloadController: DownloadController? = null

    /**
     * Created by whichever getter runs first and reused by the others afterward.
     */
    private var databaseProvider: StandaloneDatabaseProvider? = null
    private var simpleCache: SimpleCache? = null
    private var httpDataSourceFactory: DefaultHttpDataSource.Factory? = null
    private var cacheDataSourceFactory: CacheDataSource.Factory? = null

    @OptIn(UnstableApi::class)
    fun getCacheDataSourceFactory(context: Context): DataSource.Factory = synchronized(this){
        // Built only once; later calls return the same factory even if they pass a different
        // context.
        if (cacheDataSourceFactory == null) {
            val dataSourceFactory: DataSource.Factory = DefaultDataSource.Factory(
                context,
                httpDataSourceFactory ?: DefaultHttpDataSource.Factory()
                    .also { httpDataSourceFactory = it }
            )

            // With a null write sink, this factory only reads from the cache and never stores
            // fetched bytes, so the cache is filled only by the downloads that share this
            // SimpleCache. FLAG_IGNORE_CACHE_ON_ERROR sends reads upstream after a cache error.
            // The evictor drops least recently used content once the cache exceeds 300,000,000
            // bytes.
            cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(
                    simpleCache ?: SimpleCache(
                        File(context.filesDir, "EltetorAdVideoCache"),
                        LeastRecentlyUsedCacheEvictor(300_000_000L),
                        databaseProvider ?: StandaloneDatabaseProvider(context)
                            .also { databaseProvider = it }
                    ).also { simpleCache = it }
                )
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
        cacheDataSourceFactory!!
    }

    fun getDownloadManager(context: Context): DownloadManager = synchronized(this) {
        if (downloadManager == null) {
            // Arguments are evaluated left to right. If no database provider exists yet, the first
            // argument creates and stores it, and the nested SimpleCache call then reuses that
            // same instance. Downloads run on a pool of 6 threads.
            downloadManager = DownloadManager(
                context,
                databaseProvider ?: StandaloneDatabaseProvider(context)
                    .also { databaseProvider = it },
                simpleCache ?: SimpleCache(
                    File(context.filesDir, "EltetorAdVideoCache"),
                    LeastRecentlyUsedCacheEvictor(300_000_000L),
                    databaseProvider ?: StandaloneDatabaseProvider(context)
                        .also { databaseProvider = it }
                ).also { simpleCache = it },
                httpDataSourceFactory ?: DefaultHttpDataSource.Factory()
                    .also { httpDataSourceFactory = it },
                Executors.newFixedThreadPool(6)
            )
            // The controller is created in the same step, so it always wraps this manager.
            downloadController = DownloadController(
                context,
                httpDataSourceFactory ?: DefaultHttpDataSource.Factory()
                    .also { httpDataSourceFactory = it },
                downloadManager!!
            )
        }
        downloadManager!!
    }

    fun getDownloadController(context: Context): DownloadController = synchronized(this) {
        // Uses the same lazy setup as getDownloadManager, keyed on downloadManager, so the
        // controller exists exactly when the manager does.
        if (downloadManager == null) {
            downloadManager = DownloadManager(
                context,
                databaseProvider ?: StandaloneDatabaseProvider(context)
                    .also { databaseProvider = it },
                simpleCache ?: SimpleCache(
                    File(context.filesDir, "EltetorAdVideoCache"),
                    LeastRecentlyUsedCacheEvictor(300_000_000L),
                    databaseProvider ?: StandaloneDatabaseProvider(context)
                        .also { databaseProvider = it }
                ).also { simpleCache = it },
                httpDataSourceFactory ?: DefaultHttpDataSource.Factory()
                    .also { httpDataSourceFactory = it },
                Executors.newFixedThreadPool(6)
            )
            downloadController = DownloadController(
                context,
                httpDataSourceFactory ?: DefaultHttpDataSource.Factory()
                    .also { httpDataSourceFactory = it },
                downloadManager!!
            )
        }
        downloadController!!
    }

}
