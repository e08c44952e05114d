package com.ralmeza.studybuddy.history

import com.ralmeza.studybuddy.account.AuthSession
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [HistoryApi] over the backend, beside the other Kirti endpoints under `/api/kirti`:
 * `GET /children/{childId}/history?tab=`, `GET /homework/{id}/transcript`,
 * `GET /children/{childId}/conversations?limit=` and `GET /children/{childId}/offtopic`,
 * parsed by [HistoryJson]. Request auth is applied via [AuthSession] by default.
 */
class HttpHistoryApi(
    private val baseUrl: String?,
    private val auth: (HttpURLConnection) -> Unit = AuthSession::apply,
) : HistoryApi {
    override suspend fun list(childId: String, tab: HwTab?): List<HistoryRow> =
        HistoryJson.rows(get("/children/${enc(childId)}/history" + (tab?.let { "?tab=${it.wire}" } ?: "")))

    override suspend fun transcript(homeworkId: String): Transcript =
        HistoryJson.transcript(get("/homework/${enc(homeworkId)}/transcript"))

    override suspend fun conversations(childId: String, limit: Int): List<HistoryRow> =
        HistoryJson.rows(get("/children/${enc(childId)}/conversations?limit=$limit"))

    override suspend fun offTopic(childId: String): List<OffTopicItem> =
        HistoryJson.offTopic(get("/children/${enc(childId)}/offtopic"))

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        // No base URL means the server can't be reached: code 0, as for any failure without a status.
        val root = baseUrl ?: throw HistoryApiException(0)
        try {
            val conn = URL("${root.trimEnd('/')}/api/kirti$path").openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Accept", "application/json")
            auth(conn)
            try {
                val code = conn.responseCode
                if (code !in 200..299) throw HistoryApiException(code)
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally {
                conn.disconnect()
            }
        } catch (e: HistoryApiException) {
            throw e
        } catch (e: Exception) {
            throw HistoryApiException(0, e)
        }
    }
}
