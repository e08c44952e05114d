/*
 * Fetches the service configuration with a GET to /api/config under the sync base URL. It returns
 * null when sync is disabled, there is no base URL, the status is not 2xx, or any step throws.
 */
package com.ralmeza.studybuddy.data

import com.ralmeza.studybuddy.config.CloudSyncSetting
import com.ralmeza.studybuddy.config.ServiceConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigClient(private val sync: CloudSyncSetting) {
    suspend fun fetch(): ServiceConfig? = withContext(Dispatchers.IO) {
        val base = sync.baseUrl
        if (!CloudSync.enabled(sync) || base == null) return@withContext null
        runCatching {
            // Trailing slashes are trimmed first, so a base of "host/" becomes "host/api/config"
            // rather than "host//api/config".
            val c = (URL("${base.trimEnd('/')}/api/config").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 15000; readTimeout = 15000
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                val code = c.responseCode
                // The body is never read for a non-2xx status.
                if (code !in 200..299) return@runCatching null
                val text = c.inputStream.bufferedReader().use { it.readText() }
                ServiceConfig.parse(text)
            } finally {
                c.disconnect()
            }
        }.getOrNull()
    }
}
