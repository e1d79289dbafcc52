/*
 * Sets up the SDK process-wide. It records app details and logging settings, then reports
 * INITIALIZING on the caller's thread. Next it builds device data and sends an init request on an
 * IO coroutine, and it reports the outcome on the Main dispatcher. A successful response sets the
 * initialized flag, the timeouts, the remote log level and the enabled flag. Any failed response
 * or exception goes through handleInitFailure, which reports the failure and resets those values.
 * All state lives in this singleton object, and every initialize call overwrites it.
 */
package com.eltetor.mobileAdsSdk

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.media3.exoplayer.offline.DownloadService
import com.eltetor.mobileAdsSdk.internal.AdEligibility
import com.eltetor.mobileAdsSdk.internal.AdvertisingIdFetcher
import com.eltetor.mobileAdsSdk.internal.EltetorApiClient
import com.eltetor.mobileAdsSdk.internal.InitRequest
import com.eltetor.mobileAdsSdk.internal.DebugLogFlag
import com.eltetor.mobileAdsSdk.internal.DeviceInfo
import com.eltetor.mobileAdsSdk.internal.LogLevel
import com.eltetor.mobileAdsSdk.internal.ScreenSize
import com.eltetor.mobileAdsSdk.internal.TimeoutSettings
import com.eltetor.mobileAdsSdk.internal.UserAgentProvider
import com.eltetor.mobileAdsSdk.player.EltetorDownloadService
import com.eltetor.mobileAdsSdk.utils.BMALog
import com.eltetor.inmenulib.ConnectionInfo
import com.google.android.gms.security.ProviderInstaller
import java.util.Locale
import javax.net.ssl.SSLContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object EltetorMobileAds {

    /**
     * Becomes true only through postInitSuccess. handleInitFailure sets it back to false.
     */
    var initialized = false
        private set
    /**
     * Assigned only inside the init coroutine, with a new client for each initialize call. It is
     * therefore set only once the coroutine reaches that point.
     */
    internal lateinit var httpClient: EltetorApiClient
    var adapterVersion: String? = null
        private set
    var adapterName: String? = null
        private set
    /**
     * Ensures the debug-flag system property is read only on the first initialize call in the
     * process.
     */
    private var loggingConfigured = false
    /**
     * True until a successful response supplies omsdkEnabled. It decides whether AdEligibility is
     * initialized.
     */
    var enabled = true
        private set
    /**
     * The init coroutine replaces this value, including any value given earlier to
     * setDeviceInfoValue.
     */
    var deviceInfo: DeviceInfo? = null
        private set
    var packageName: String? = null
        private set
    var appName: String? = null
        private set

    /**
     * Any exception is printed and swallowed, so initialization goes on even if the provider
     * update or TLS setup fails.
     */
    private fun configureTls(applicationContext: Context) {
        try {
            // Update the security provider before setting up TLS 1.2.
            ProviderInstaller.installIfNeeded(applicationContext)
            val sslContext: SSLContext = SSLContext.getInstance("TLSv1.2")
            sslContext.init(null, null, null)
            sslContext.createSSLEngine()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setDeviceInfoValue(deviceInfo: DeviceInfo) {
        this.deviceInfo = deviceInfo
    }
    /**
     * Public. It sets only the flag and leaves timeouts and other state unchanged.
     */
    fun postInitSuccess() {
        initialized = true
    }

    @JvmStatic
    fun getVersion(): String {
        return "1.8.1"
    }

    interface OnCompletionListener {
        fun onComplete(
            initializationStatus: InitializationStatus,
            errorMessage: String? = null
        )
    }

    /**
     * INITIALIZING is sent synchronously before any async work. A success or failure status
     * follows later from the Main dispatcher.
     */
    enum class InitializationStatus {
        INITIALIZING,
        INITIALIZED_SUCCESS,
        INITIALIZED_FAILURE
    }

    /**
     * Initializes the SDK and reports the status to [onComplete].
     *
     * @param context - Activity or Application Context. Application Context is preferred
     * @param apiKey API key
     */
    @JvmStatic
    fun initialize(
        context: Context,
        apiKey: String,
        adapterVersion: String,
        adapterName: String,
        onComplete: (InitializationStatus, String?) -> Unit
    ) {
        // Wraps the Kotlin lambda in an OnCompletionListener so that all overloads share one
        // implementation.
        initialize(
            context,
            apiKey,
            adapterVersion,
            adapterName,
            object : OnCompletionListener {
                override fun onComplete(
                    initializationStatus: InitializationStatus,
                    errorMessage: String?,
                ) {
                    onComplete(initializationStatus, errorMessage)
                }
            }
        )
    }

    /**
     * Use this method if no callback of status is required
     */
    @JvmStatic
    fun initialize(
        context: Context,
        apiKey: String,
        adapterVersion: String,
        adapterName: String,
    ) {
        // A null listener means no status callbacks are delivered.
        initialize(context, apiKey, adapterVersion, adapterName, null)
    }

    @JvmStatic
    fun initialize(
        context: Context,
        apiKey: String,
        adapterVersion: String,
        adapterName: String,
        onCompletionListener: OnCompletionListener?,
    ) {
        // Read synchronously here. The coroutine later asserts it is non-null when it builds the
        // request.
        packageName = context.packageName

        try {
            // If the label lookup fails, the error is only logged and appName keeps its previous
            // value, which is null on the first call.
            appName = context.packageManager.getApplicationLabel(context.applicationInfo).toString()
        } catch (t: Throwable) {
            BMALog.d("BMAS", "Couldn't read app name", e = t)
        }
        BMALog.initializeDDLogger(adapterName)

        if (!loggingConfigured) {
            val shouldLog = DebugLogFlag.readDebugLogFlag()
            // Only the exact string "1" turns on DEBUG level. Any other value, null included,
            // leaves the level unchanged.
            if (shouldLog == "1") {
                BMALog.d("BMAS", "Sys Prop should log debug: true")
                BMALog.setBMALogLevel(Log.DEBUG)
            } else {
                BMALog.d("BMAS", "Sys Prop should log debug: false")
            }
            loggingConfigured = true
        }

        // These values are overwritten on every call, and later ones replace earlier ones.
        this.adapterVersion = adapterVersion
        this.adapterName = adapterName

        BMALog.i("BMAS", "Initializing EltetorMobileAds 1.8.1 ...")

        onCompletionListener?.onComplete(InitializationStatus.INITIALIZING)

        // Started before the network init and regardless of its outcome.
        DownloadService.start(context, EltetorDownloadService::class.java)

        // run in coroutine
        CoroutineScope(Dispatchers.IO).launch {
            // ProviderInstaller.installIfNeeded blocks, so TLS setup runs here on the IO
            // dispatcher and not on the caller's thread.
            configureTls(context)

            // Build.SUPPORTED_ABIS exists only from API 21, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BMALog.d("BMAS", "ABIs: ${Build.SUPPORTED_ABIS.joinToString()}")
            }

            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val osName = "Android"
            // The value is the API level as text, for example "30", not the marketing version
            // name.
            val osVersion = Build.VERSION.SDK_INT.toString()
            val language = Locale.getDefault().language
            deviceInfo = DeviceInfo(
                manufacturer,
                model,
                osName,
                osVersion,
                language,
                ConnectionInfo.getCarrierName(context),
                ConnectionInfo.getConnectionType(context),
                UserAgentProvider.fetchUserAgent(context),
                AdvertisingIdFetcher.fetchAdvertisingId(context),
                ScreenSize.getWidth(context),
                ScreenSize.getHeight(context)
            )
            // An empty string when the version is missing or cannot be read.
            val appVersion = getAppVersion(context)

            val requestInfo = InitRequest(
                adapter_version = adapterVersion,
                adapter_name = adapterName,
                app_version = appVersion,
                app_bundle = packageName!!,
                device = deviceInfo!!
            )
            httpClient = EltetorApiClient(apiKey)
            try {
                val response = httpClient.requestInit(requestInfo)

                val responseCode = response.code
                val responseMessage = response.message
                // Only exactly 200 counts as success. Other 2xx codes such as 204 go to the
                // failure branch.
                if (responseCode == 200) {
                    val responseData = response.value
                    // A 200 response with no body, or with canContinue false, is treated as a
                    // failure. In the no-body case the message shows "CanContinue: null".
                    if (null != responseData && responseData.canContinue) {
                        BMALog.i("BMAS", "EltetorMobileAds successfully initialized")
                        postInitSuccess()

                        // Timeouts from the server replace the values that handleInitFailure sets
                        // on failure.
                        TimeoutSettings.loadTimeout = responseData.loadTimeout
                        TimeoutSettings.maxTimeout = responseData.maxTimeout
                        TimeoutSettings.readTimeout = responseData.readTimeout
                        BMALog.dataDogLogLevel = responseData.logLevel
                        enabled = responseData.omsdkEnabled
                        // Both AdEligibility setup and the success callback run on the Main
                        // dispatcher.
                        withContext(Dispatchers.Main) {
                            if (enabled) {
                                AdEligibility.initialize(context.applicationContext)
                            }
                            onCompletionListener?.onComplete(InitializationStatus.INITIALIZED_SUCCESS)
                        }
                    } else {
                        val errorMessage =
                            "Initialization failed. Response code: $responseCode; Message: $responseMessage; CanContinue: ${responseData?.canContinue}"
                        handleInitFailure(
                            onCompletionListener,
                            errorMessage
                        )
                        BMALog.i("BMAS", errorMessage)
                    }
                } else {
                    val errorMessage =
                        "Initialization failed. Response code: $responseCode; Message: $responseMessage;"
                    handleInitFailure(onCompletionListener, errorMessage)
                    // Integer division picks the severity. For example 404/100=4 and 500/100=5 log
                    // as errors, 0 gives 0 and also logs as an error, while 302/100=3 and
                    // 204/100=2 log as warnings.
                    if ((responseCode / 100) < 1 || (responseCode / 100) > 3) {
                        BMALog.e("BMAS", errorMessage)
                    } else {
                        BMALog.w("BMAS", errorMessage)
                    }
                }
            } catch (t: Exception) {
                // Catches exceptions from the request and from response handling, including any
                // thrown by the success listener.
                val errorMessage = "Initialization failed: ${t.message}"
                handleInitFailure(onCompletionListener, errorMessage)
                BMALog.e("BMAS", errorMessage)
            }
        }
    }

    /**
     * Delivers the failure on Main first and only then resets state. The listener may therefore
     * still see initialized true from an earlier successful call.
     */
    private suspend fun handleInitFailure(
        onCompletionListener: OnCompletionListener?,
        errorMessage: String,
    ) {
        withContext(Dispatchers.Main) {
            onCompletionListener?.onComplete(InitializationStatus.INITIALIZED_FAILURE, errorMessage)
        }
        initialized = false
        // Restores the fixed defaults of 15000 for every timeout and INFO for the remote log
        // level.
        TimeoutSettings.loadTimeout = 15000
        TimeoutSettings.maxTimeout = 15000
        TimeoutSettings.readTimeout = 15000
        BMALog.dataDogLogLevel = LogLevel.INFO
    }

    /**
     * Returns "" when versionName is null or when the package lookup throws. The error is logged,
     * not rethrown.
     */
    fun getAppVersion(context: Context): String {
        var appVersion = ""
        try {
            appVersion =
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (t: Throwable) {
            BMALog.e("BMAS", "Couldn't get app version", e = t)
        }
        return appVersion
    }
}
