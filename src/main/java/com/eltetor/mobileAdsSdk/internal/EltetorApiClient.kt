/*
 * Sends JSON POST requests to the Eltetor server over HTTPS and turns the response text into SDK
 * objects, while writing an HTTP trace and phase timings to BMALog. postJson opens each connection
 * through TimingSslSocketFactory, which wraps every TLS socket in LoggingSslSocket so the
 * handshake start and end can be logged. Four RequestTimeLogger instances pass through one call in
 * order: call, handshake, request sending, response receiving. The socket starts the handshake
 * timer, and the handshake listener stops it and starts the request timer. Errors are logged with
 * the total call time and rethrown.
 */
package com.eltetor.mobileAdsSdk.internal

import com.eltetor.mobileAdsSdk.utils.BMALog
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.URL
import java.nio.channels.SocketChannel
import java.util.function.BiFunction
import javax.net.ssl.HandshakeCompletedEvent
import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.withTimeout

/**
 * apiKey goes out as a Bearer token on every request; the logged headers show only a fixed mask in
 * its place.
 */
internal class EltetorApiClient(private val apiKey: String) {
    /**
     * The value is null on an error status with an error body, or when the SdkConfig constructor
     * throws on the response text.
     */
    suspend fun requestInit(request: InitRequest): ResultWrapper<SdkConfig?> =
        postJson("https://server.eltetor.com/mediation-adapter/init", request) { SdkConfig(it) }

    /**
     * Same flow as requestInit against the VAST endpoint; a failed status or a throwing
     * VastResponse constructor leaves the value null while code and message stay set.
     */
    suspend fun requestVast(request: AdRequestPayload): ResultWrapper<VastResponse?> =
        postJson("https://server.eltetor.com/vast/ad", request) { VastResponse(it) }

    /**
     * The body is serialized with toString, so T1 must render itself as JSON. Any exception from
     * transform is swallowed into a null value, whereas network failures, timeouts and a malformed
     * URL propagate to the caller after being logged.
     */
    suspend fun <T1, T2> postJson(
        urlString: String,
        body: T1,
        transform: (String) -> T2
    ): ResultWrapper<T2?> {
        // Created per call, so concurrent calls keep separate start times; the handshake and
        // request loggers are handed to the socket factory below.
        val callStartTimeLogger = RequestTimeLogger()
        val handshakeStartTimeLogger = RequestTimeLogger()
        val requestStartTimeLogger = RequestTimeLogger()
        val responseStartTimeLogger = RequestTimeLogger()
        return try {
            // maxTimeout bounds the whole call including the response read; the inner loadTimeout
            // bounds opening the connection and sending the body. A TimeoutCancellationException
            // from either reaches the catch below.
            withTimeout(TimeoutSettings.maxTimeout.toLong()) {
                callStartTimeLogger.logMessage("Call Start")
                val url = URL(urlString)
                // Stays 0 until the request body has been sent; the response line later logs the
                // time from that point to the end of the body read.
                var responseTime = 0L
                val urlConnection: HttpsURLConnection =
                    withTimeout(TimeoutSettings.loadTimeout.toLong()) {
                        (url.openConnection() as HttpsURLConnection).apply {
                            // Socket-level limits in milliseconds, enforced by the connection
                            // itself and separate from the coroutine timeouts.
                            connectTimeout = TimeoutSettings.loadTimeout
                            readTimeout = TimeoutSettings.readTimeout
                            // Must be installed before outputStream is first accessed, because
                            // that access opens the connection and runs the TLS handshake through
                            // this factory.
                            sslSocketFactory =
                                TimingSslSocketFactory(
                                    handshakeStartTimeLogger,
                                    requestStartTimeLogger
                                )
                            requestMethod = "POST"
                            setRequestProperty("Content-Type", "application/json")
                            setRequestProperty("Authorization", "Bearer $apiKey")
                            setRequestProperty("Accept", "*/*")
                            // Without this flag, accessing outputStream throws instead of
                            // returning a writable stream.
                            doOutput = true
                            val requestBody = body.toString()
                            // Accessing outputStream connects implicitly; use closes the writer
                            // and the stream, completing the request body before the response is
                            // read.
                            outputStream.bufferedWriter(Charsets.UTF_8).use { outputStreamWriter ->
                                outputStreamWriter.write(requestBody)
                                outputStreamWriter.flush()
                            }
                            // Stops the request timer that the handshake listener started, so the
                            // logged time spans from handshake end to the last body byte written.
                            requestStartTimeLogger.logBare("Request Sending End")

                            // These lines form a request trace: request line, headers, a blank
                            // line, the body and a byte count.
                            BMALog.d(
                                "BMAS:HTTP",
                                "--> POST $url",
                                "HTTP Logging"
                            )
                            BMALog.d(
                                "BMAS:HTTP",
                                "Content-Type: application/json",
                                "HTTP Logging"
                            )
                            BMALog.d(
                                "BMAS:HTTP",
                                "Authorization: Bearer ****",
                                "HTTP Logging"
                            )
                            BMALog.d(
                                "BMAS:HTTP",
                                "Accept: */*",
                                "HTTP Logging"
                            )
                            BMALog.d("BMAS:HTTP", "", "HTTP Logging")
                            BMALog.d(
                                "BMAS:HTTP",
                                requestBody,
                                "HTTP Logging"
                            )
                            // The count is in UTF-8 bytes, not characters; a body of ten ASCII
                            // characters plus one two-byte character reports 12 bytes.
                            BMALog.d(
                                "BMAS:HTTP",
                                "--> END POST (${
                                    requestBody.toByteArray(
                                        Charsets.UTF_8
                                    ).size
                                }-byte body)",
                                "HTTP Logging"
                            )

                            responseTime = System.currentTimeMillis()
                        }
                    }

                // Restarts this logger's clock just before responseCode is read.
                responseStartTimeLogger.logMessage("Response Receiving Start")

                val responseBodyRaw: String
                var transformedBody: T2? = null
                // Reading the response code first lets the request finish, so the status code and
                // headers below are already available without another round trip.
                if (urlConnection.responseCode >= 400 && urlConnection.errorStream != null) {
                    responseBodyRaw = urlConnection.errorStream.bufferedReader().use { it.readText() }
                } else {
                    responseBodyRaw = urlConnection.inputStream.bufferedReader().use { it.readText() }
                    // A transform failure becomes null, so a malformed 2xx body reaches callers
                    // the same way as an error status: no value, but code and message set.
                    transformedBody = runCatching { transform(responseBodyRaw) }.getOrNull()
                }

                // Elapsed time counts from responseTime; a body sent at 1000 and fully read at
                // 1250 logs 250ms.
                BMALog.d(
                    "BMAS:HTTP",
                    "<-- ${urlConnection.responseCode} ${urlConnection.responseMessage} $url (${
                        System.currentTimeMillis().minus(responseTime)
                    }ms)",
                    "HTTP Logging"
                )
                // HttpURLConnection reports the status line under a null key, so one line logs as
                // "null: HTTP/1.1 200 OK"; multiple values for one header are joined with
                // semicolons.
                urlConnection.headerFields.forEach { (k, v) ->
                    BMALog.d(
                        "BMAS:HTTP",
                        "$k: ${v.joinToString(separator = ";")}",
                        "HTTP Logging"
                    )
                }
                BMALog.d("BMAS:HTTP", responseBodyRaw, "HTTP Logging")
                // contentLength is -1 when the server sends no Content-Length header, so this
                // count can differ from the length of responseBodyRaw.
                BMALog.d(
                    "BMAS:HTTP",
                    "<-- END HTTP (${urlConnection.contentLength}-byte body)",
                    "HTTP Logging"
                )

                responseStartTimeLogger.logBare("Response Receiving End")

                // code and message come from the connection for every status; value is non-null
                // only after a successful transform.
                val result =
                    ResultWrapper(
                        code = urlConnection.responseCode,
                        message = urlConnection.responseMessage,
                        value = transformedBody
                    )
                callStartTimeLogger.logBare("Call End")
                return@withTimeout result
            }
        } catch (e: Exception) {
            // Also catches timeouts, since TimeoutCancellationException is an Exception; the time
            // since "Call Start" is logged with the exception, which is then rethrown unchanged.
            callStartTimeLogger.logElapsed("Call End", e)
            throw e
        }
    }

    /**
     * Times one phase: logMessage records the start and prints a marker line, then logElapsed or
     * logBare prints milliseconds since that start.
     */
    class RequestTimeLogger {
        private var startTime: Long = 0

        fun logMessage(message: String) {
            startTime = System.currentTimeMillis()
            BMALog.d(
                "BMAS:HTTP",
                "${"-".repeat(8)} $message",
                "HTTP Logging"
            )
        }

        /**
         * Example: 42 ms formats as "   42 ms" and becomes "---42 ms"; \G ties each match to the
         * end of the previous one, so the space before "ms" stays. Values of 100000 ms or more
         * have no padding.
         */
        fun logElapsed(message: String, e: Exception? = null) {
            val elapsed = System.currentTimeMillis() - startTime
            // Leading padding spaces of the elapsed time are shown as dashes
            BMALog.d(
                "BMAS:HTTP",
                "${"%5d ms".format(elapsed).replace(Regex("\\G "), "-")} $message",
                "HTTP Logging",
                e
            )
        }


        fun logBare(message: String) {
            logElapsed(message, null)
        }
    }


    /**
     * Delegates all socket creation to the platform default factory and wraps each returned socket
     * so its handshake is timed with the two loggers from postJson.
     */
    class TimingSslSocketFactory(
        private val handshakeStartTime: RequestTimeLogger,
        private val requestStartTime: RequestTimeLogger
    ) : SSLSocketFactory() {
        private val delegate: SSLSocketFactory = getDefault() as SSLSocketFactory

        /**
         * Casts the delegate's socket to SSLSocket. The listener is added through the wrapper,
         * which forwards it to the wrapped socket, so it fires when that socket's handshake
         * completes.
         */
        fun wrapSocket(socket: Socket): LoggingSslSocket =
            LoggingSslSocket(socket as SSLSocket, handshakeStartTime).apply {
                addHandshakeCompletedListener { onHandshakeCompleted(it) }
            }

        /**
         * Stops the handshake timer and starts the request timer at the same moment, so "Request
         * Sending End" in postJson measures from here.
         */
        private fun onHandshakeCompleted(event: HandshakeCompletedEvent) {
            handshakeStartTime.logBare("TLS Handshake End")
            requestStartTime.logMessage("Request Sending Start")
        }

        /**
         * hashCode and toString report the delegate's values.
         */
        override fun equals(other: Any?): Boolean = delegate == other
        override fun hashCode(): Int = delegate.hashCode()
        override fun toString(): String = delegate.toString()

        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
        /**
         * Each createSocket overload passes its arguments unchanged to the delegate and wraps the
         * result.
         */
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean) =
            wrapSocket(delegate.createSocket(s, host, port, autoClose))

        override fun createSocket(host: String, port: Int) = wrapSocket(delegate.createSocket(host, port))
        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int
        ) =
            wrapSocket(delegate.createSocket(host, port, localHost, localPort))

        override fun createSocket(host: InetAddress, port: Int) =
            wrapSocket(delegate.createSocket(host, port))

        override fun createSocket(
            host: InetAddress,
            port: Int,
            localHost: InetAddress,
            localPort: Int
        ) =
            wrapSocket(delegate.createSocket(host, port, localHost, localPort))

        /**
         * Returns an unconnected socket that is already wrapped, so a later connect and handshake
         * go through the wrapper.
         */
        override fun createSocket() = wrapSocket(delegate.createSocket())
    }

    // Wrapperklasse für SSLSocket mit Timing-Logik
    class LoggingSslSocket(
        private val socket: SSLSocket,
        private val handshakeStartTime: RequestTimeLogger
    ) : SSLSocket() {


        /**
         * Like the other overridden members here, this forwards to the wrapped socket, so the
         * wrapper reports the state of the socket the delegate factory created.
         */
        override fun getSupportedCipherSuites(): Array<String?> {
            return socket.supportedCipherSuites
        }

        override fun getEnabledCipherSuites(): Array<String?> {
            return socket.enabledCipherSuites
        }

        override fun setEnabledCipherSuites(suites: Array<out String?>?) {
            socket.enabledCipherSuites = suites
        }

        override fun getSupportedProtocols(): Array<String?> {
            return socket.supportedProtocols
        }

        override fun getEnabledProtocols(): Array<String?> {
            return socket.enabledProtocols
        }

        override fun setEnabledProtocols(protocols: Array<out String?>?) {
            socket.enabledProtocols = protocols
        }

        override fun getSession(): SSLSession? {
            return socket.session
        }

        override fun getHandshakeSession(): SSLSession? {
            return socket.handshakeSession
        }

        override fun addHandshakeCompletedListener(listener: HandshakeCompletedListener?) {
            socket.addHandshakeCompletedListener(listener)
        }

        override fun removeHandshakeCompletedListener(listener: HandshakeCompletedListener?) {
            socket.removeHandshakeCompletedListener(listener)
        }

        /**
         * Adds timing to the handshake: the clock starts before the wrapped socket's handshake
         * runs, and the completion listener registered by the factory stops it.
         */
        override fun startHandshake() {
            handshakeStartTime.logMessage("TLS Handshake Start")
            // Starte den Handshake
            socket.startHandshake()
        }

        override fun setUseClientMode(mode: Boolean) {
            socket.setUseClientMode(mode)
        }

        override fun getUseClientMode(): Boolean {
            return socket.useClientMode
        }

        override fun setNeedClientAuth(need: Boolean) {
            socket.setNeedClientAuth(need)
        }

        override fun getNeedClientAuth(): Boolean {
            return socket.needClientAuth
        }

        override fun setWantClientAuth(want: Boolean) {
            socket.setWantClientAuth(want)
        }

        override fun getWantClientAuth(): Boolean {
            return socket.wantClientAuth
        }

        override fun setEnableSessionCreation(flag: Boolean) {
            socket.enableSessionCreation = flag
        }

        override fun getEnableSessionCreation(): Boolean {
            return socket.enableSessionCreation
        }

        override fun setSSLParameters(params: SSLParameters?) {
            socket.setSSLParameters(params)
        }

        override fun getSSLParameters(): SSLParameters? {
            return socket.sslParameters
        }

        override fun getHandshakeApplicationProtocol(): String? {
            return socket.handshakeApplicationProtocol
        }

        override fun setHandshakeApplicationProtocolSelector(selector: BiFunction<SSLSocket?, List<String?>?, String?>?) {
            socket.setHandshakeApplicationProtocolSelector(selector)
        }

        override fun getHandshakeApplicationProtocolSelector(): BiFunction<SSLSocket?, List<String?>?, String?>? {
            return socket.handshakeApplicationProtocolSelector
        }

        override fun getApplicationProtocol(): String? {
            return socket.applicationProtocol
        }

        /**
         * Application data flows through the wrapped socket's streams, so that socket does the
         * encryption.
         */
        override fun getInputStream(): InputStream? {
            return socket.inputStream
        }

        override fun getOutputStream(): OutputStream? {
            return socket.outputStream
        }

        /**
         * The connection is made on the wrapped socket, so the address, port and state getters
         * below read from it.
         */
        override fun connect(remoteAddress: SocketAddress?) {
            socket.connect(remoteAddress)
        }

        override fun connect(remoteAddress: SocketAddress?, timeout: Int) {
            socket.connect(remoteAddress, timeout)
        }

        override fun bind(localAddress: SocketAddress?) {
            socket.bind(localAddress)
        }

        override fun getInetAddress(): InetAddress? {
            return socket.inetAddress
        }

        override fun getLocalAddress(): InetAddress? {
            return socket.localAddress
        }

        override fun getPort(): Int {
            return socket.port
        }

        override fun getLocalPort(): Int {
            return socket.localPort
        }

        override fun getRemoteSocketAddress(): SocketAddress? {
            return socket.remoteSocketAddress
        }

        override fun getLocalSocketAddress(): SocketAddress? {
            return socket.localSocketAddress
        }

        override fun getChannel(): SocketChannel? {
            return socket.channel
        }

        override fun setTcpNoDelay(on: Boolean) {
            socket.tcpNoDelay = on
        }

        override fun getTcpNoDelay(): Boolean {
            return socket.tcpNoDelay
        }

        override fun setSoLinger(on: Boolean, timeout: Int) {
            socket.setSoLinger(on, timeout)
        }

        override fun getSoLinger(): Int {
            return socket.soLinger
        }

        override fun sendUrgentData(value: Int) {
            socket.sendUrgentData(value)
        }

        override fun setOOBInline(on: Boolean) {
            socket.oobInline = on
        }

        override fun getOOBInline(): Boolean {
            return socket.oobInline
        }

        override fun setSoTimeout(timeout: Int) {
            socket.soTimeout = timeout
        }

        override fun getSoTimeout(): Int {
            return socket.soTimeout
        }

        override fun setSendBufferSize(size: Int) {
            socket.sendBufferSize = size
        }

        override fun getSendBufferSize(): Int {
            return socket.sendBufferSize
        }

        override fun setReceiveBufferSize(size: Int) {
            socket.receiveBufferSize = size
        }

        override fun getReceiveBufferSize(): Int {
            return socket.receiveBufferSize
        }

        override fun setKeepAlive(on: Boolean) {
            socket.keepAlive = on
        }

        override fun getKeepAlive(): Boolean {
            return socket.keepAlive
        }

        override fun setTrafficClass(value: Int) {
            socket.trafficClass = value
        }

        override fun getTrafficClass(): Int {
            return socket.trafficClass
        }

        override fun setReuseAddress(on: Boolean) {
            socket.reuseAddress = on
        }

        override fun getReuseAddress(): Boolean {
            return socket.reuseAddress
        }

        /**
         * Closing the wrapper closes the underlying TLS socket.
         */
        override fun close() {
            socket.close()
        }

        override fun shutdownInput() {
            socket.shutdownInput()
        }

        override fun shutdownOutput() {
            socket.shutdownOutput()
        }

        override fun isConnected(): Boolean {
            return socket.isConnected
        }

        override fun isBound(): Boolean {
            return socket.isBound
        }

        override fun isClosed(): Boolean {
            return socket.isClosed
        }

        override fun isInputShutdown(): Boolean {
            return socket.isInputShutdown
        }

        override fun isOutputShutdown(): Boolean {
            return socket.isOutputShutdown
        }

        /**
         * Compares the wrapped socket with other; hashCode and toString below also report the
         * wrapped socket.
         */
        override fun equals(other: Any?): Boolean {
            return socket == other
        }

        override fun hashCode(): Int {
            return socket.hashCode()
        }

        override fun toString(): String {
            return socket.toString()
        }

        override fun setPerformancePreferences(
            connectionTime: Int,
            latency: Int,
            bandwidth: Int
        ) {
            socket.setPerformancePreferences(
                connectionTime,
                latency,
                bandwidth
            )
        }
    }
}
