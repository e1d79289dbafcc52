/*
 * Runs getprop for the debug.bms.log system property and returns its first output line, or an
 * empty string when there is no output or starting or reading the process throws.
 */
package com.eltetor.mobileAdsSdk.internal

import com.eltetor.mobileAdsSdk.utils.BMALog

object DebugLogFlag {
    fun readDebugLogFlag(): String {
        return try {
            BMALog.d("BMAS", "Reading debug log flag")
            val process = ProcessBuilder()
                .command("/system/bin/getprop", "debug.bms.log")
                .redirectErrorStream(true)
                .start()

            // Error output is merged into this stream, so a getprop error line would be returned
            // as the value.
            val output = process.inputStream.bufferedReader().use { it.readLine() ?: "" }
            process.destroy()

            return output
        } catch (e: Exception) {
            BMALog.w("BMAS", "Failed to read debug log flag", e = e)
            ""
        }
    }
}
