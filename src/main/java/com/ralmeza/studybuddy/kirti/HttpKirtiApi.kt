package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.data.CrashLog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The real [KirtiApi] over plain HttpURLConnection + kotlinx-serialization.
 * Every call authorizes its connection through [auth] and runs off the main
 * thread via [Dispatchers.IO].
 *
 * Error contract: every non-2xx becomes a [KirtiApiException] carrying the HTTP
 * status + KIRTI's short error code. Network failures become
 * [KirtiApiException] code 0.
 *
 * [baseUrl] null makes every call throw "not_configured" immediately.
 */
class HttpKirtiApi(
    private val baseUrl: String?,
    private val auth: (HttpURLConnection) -> Unit = AuthSession::apply,
) : KirtiApi {

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** One JSON round-trip. Returns the response body text on 2xx. */
    private suspend fun call(
        method: String,
        path: String,
        body: JsonElement? = null,
        readMs: Int = 30_000,
        prefix: String = "/api/kirti",
    ): String = raw(method, path, body, readMs, prefix).toString(Charsets.UTF_8)

    /**
     * The raw round-trip under everything: returns the response bytes on 2xx,
     * throws [KirtiApiException] otherwise. Shared by the JSON path and the one
     * non-JSON endpoint ([tts] returns audio, not a model object).
     * [prefix] picks the relay mount — most endpoints live under /api/kirti, the
     * reward resources under /api/rewards.
     */
    private suspend fun raw(
        method: String,
        path: String,
        body: JsonElement? = null,
        readMs: Int = 30_000,
        prefix: String = "/api/kirti",
        accept: String = "application/json",
        connectMs: Int = 15_000,
    ): ByteArray = withContext(Dispatchers.IO) {
        val base = baseUrl?.trimEnd('/') ?: throw KirtiApiException(0, "not_configured")
        val conn = try {
            (URL(base + prefix + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = connectMs
                readTimeout = readMs
                setRequestProperty("Accept", accept)
                auth(this)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
        } catch (e: Exception) {
            throw KirtiApiException(0, null, e)
        }
        val t0 = System.currentTimeMillis()
        try {
            if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Method, path without query, status and duration only — never a body.
            CrashLog.crumb(
                "http",
                "$method $prefix${path.substringBefore('?')} -> $code (${System.currentTimeMillis() - t0}",
            )
            if (code !in 200..299) {
                val raw = runCatching {
                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                }.getOrNull()
                throw KirtiApiException(code, KirtiJson.errorOf(raw))
            }
            conn.inputStream.use { it.readBytes() }
        } catch (e: KirtiApiException) {
            throw e
        } catch (e: Exception) {
            throw KirtiApiException(0, null, e)
        } finally {
            conn.disconnect()
        }
    }

    /** Parse guard: a decode failure is a mis-versioned response, not a crash. */
    private inline fun <T> parse(block: () -> T): T = try { block() } catch (e: KirtiApiException) {
        throw e
    } catch (e: Exception) {
        throw KirtiApiException(200, "", e)
    }

    override suspend fun teacher(childId: String): KTeacher = parse {
        KirtiJson.teacher(call("GET", "/children/${enc(childId)}/teacher"))
    }

    override suspend fun setTeacherName(childId: String, name: String): KTeacher = parse {
        KirtiJson.teacher(
            call(
                "PUT", "/children/${enc(childId)}/teacher",
                buildJsonObject { put("name", name) },
            ),
        )
    }

    override suspend fun profile(childId: String): KProfile = parse {
        KirtiJson.profile(call("GET", "/children/${enc(childId)}/profile"))
    }

    override suspend fun saveProfile(childId: String, profile: KProfile): KProfile = parse {
        KirtiJson.profile(call("PUT", "/children/${enc(childId)}/profile", KirtiJson.profileBody(profile)))
    }

    override suspend fun memory(childId: String): List<KMemoryItem> = parse {
        KirtiJson.memory(call("GET", "/children/${enc(childId)}/memory"))
    }

    override suspend fun deleteMemory(childId: String, memoryId: String) {
        call("DELETE", "/children/${enc(childId)}/memory/${enc(memoryId)}")
    }

    override suspend fun createHomework(childId: String, title: String?, pages: List<KPageUpload>): KCreated = parse {
        KirtiJson.created(
            call(
                "POST", "/homework",
                buildJsonObject {
                    put("childId", childId)
                    if (!title.isNullOrBlank()) put("title", title)
                    put("pages", KirtiJson.pagesBody(pages))
                },
                readMs = 120_000,
            ),
        )
    }

    override suspend fun listHomework(childId: String): List<KHomeworkSummary> = parse {
        KirtiJson.summaries(call("GET", "/homework?childId=${enc(childId)}"))
    }

    override suspend fun homework(id: String): KHomework = parse {
        KirtiJson.homework(call("GET", "/homework/${enc(id)}"))
    }

    override suspend fun saveQuestions(id: String, questions: List<KQuestion>): KHomework = parse {
        KirtiJson.homework(
            call(
                "PUT", "/homework/${enc(id)}/questions",
                buildJsonObject {
                    putJsonArray("questions") {
                        for (q in questions) addJsonObject {
                            put("id", q.id)
                            put("text", q.text)
                        }
                    }
                },
            ),
        )
    }

    override suspend fun startSession(id: String, mode: String): KTurn = parse {
        KirtiJson.turn(
            call(
                "POST", "/homework/${enc(id)}/session/start",
                buildJsonObject { put("mode", mode) },
                readMs = 90_000,
            ),
        )
    }

    override suspend fun turn(id: String, questionId: String?, childText: String, inputMode: String): KTurn = parse {
        KirtiJson.turn(
            call(
                "POST", "/homework/${enc(id)}/session/turn",
                buildJsonObject {
                    if (questionId != null) put("questionId", questionId)
                    put("childText", childText)
                    put("inputMode", inputMode)
                },
                readMs = 90_000,
            ),
        )
    }

    override suspend fun submitAttempt(id: String, pages: List<KPageUpload>): KAttemptCreated = parse {
        KirtiJson.attemptCreated(
            call(
                "POST", "/homework/${enc(id)}/attempts",
                buildJsonObject { put("pages", KirtiJson.pagesBody(pages)) },
                readMs = 120_000,
            ),
        )
    }

    override suspend fun fixup(id: String, accept: Boolean): KFixupResult = parse {
        KirtiJson.fixup(
            call(
                "POST", "/homework/${enc(id)}/fixup",
                buildJsonObject { put("accept", accept) },
                readMs = 90_000,
            ),
        )
    }

    override suspend fun decide(id: String, decision: String, rewardId: String?, note: String?): KHomework = parse {
        KirtiJson.homework(
            call(
                "POST", "/homework/${enc(id)}/decision",
                buildJsonObject {
                    put("decision", decision)
                    if (rewardId != null) put("rewardId", rewardId)
                    if (note != null && note.isNotBlank()) put("note", note)
                },
            ),
        )
    }

    override suspend fun pageBytes(id: String, pageId: String): ByteArray = raw(
        "GET", "/homework/${enc(id)}/pages/${enc(pageId)}",
    )

    override suspend fun questionImage(id: String, questionId: String): ByteArray = raw(
        "GET", "/homework/${enc(id)}/questions/${enc(questionId)}/image",
    )

    /**
     * Speech through the relay: returns audio bytes. Connect and read are capped
     * at [TTS_TIMEOUT_MS]; a timeout throws like any other failure.
     */
    override suspend fun tts(childId: String, text: String, voice: String?): ByteArray = raw(
        "POST", "/tts",
        buildJsonObject {
            put("childId", childId)
            put("text", text)
            put("voice", voice)
        },
        readMs = TTS_TIMEOUT_MS,
        accept = "audio/mpeg",
        connectMs = TTS_TIMEOUT_MS,
    )

    override suspend fun mathsObjects(): KMathsObjects = parse {
        KirtiRewardsJson.mathsObjects(call("GET", "/maths/objects", readMs = 10_000))
    }

    override suspend fun rewards(childId: String): KRewards = parse {
        KirtiRewardsJson.summary(
            call("GET", "/children/${enc(childId)}", readMs = 15_000, prefix = "/api/rewards"),
        )
    }

    override suspend fun awards(childId: String): List<KAward> = parse {
        KirtiRewardsJson.awards(
            call("GET", "/children/${enc(childId)}/awards", readMs = 15_000, prefix = "/api/rewards"),
        )
    }

    override suspend fun heartbeat(childId: String, homeworkId: String, active: Boolean): KHeartbeat? =
        KirtiRewardsJson.heartbeat(
            call(
                "POST", "/children/${enc(childId)}/heartbeat",
                buildJsonObject {
                    put("homeworkId", homeworkId)
                    put("active", active)
                },
                readMs = 10_000,
                prefix = "/api/rewards",
            ),
        )

    override suspend fun hint(childId: String, homeworkId: String, questionIndex: Int, level: Int): KHint = parse {
        Job79Json.hint(
            call(
                "POST", "/children/${enc(childId)}/homework/${enc(homeworkId)}/hint",
                buildJsonObject {
                    put("questionIndex", questionIndex)
                    put("level", level)
                },
                readMs = 30_000,
            ),
        )
    }

    override suspend fun songs(): KSongs = parse {
        Job79Json.songs(call("GET", "/songs", readMs = 10_000))
    }

    override suspend fun childShop(childId: String): KChildShop = parse {
        Job79Json.childShop(
            call("GET", "/children/${enc(childId)}/shop", readMs = 15_000, prefix = "/api/rewards"),
        )
    }

    override suspend fun requestShopItem(childId: String, itemId: String): KShopRequested = parse {
        Job79Json.requested(
            call(
                "POST", "/children/${enc(childId)}/shop/${enc(itemId)}/request",
                buildJsonObject {}, readMs = 15_000, prefix = "/api/rewards",
            ),
        )
    }

    override suspend fun shopItems(): List<KShopItem> = parse {
        Job79Json.shopItems(call("GET", "/shop", readMs = 15_000, prefix = "/api/rewards"))
    }

    override suspend fun addShopItem(title: String, emoji: String, price: Int, metal: String): KShopItem = parse {
        Job79Json.shopItem(
            call(
                "POST", "/shop",
                buildJsonObject {
                    put("title", title)
                    put("emoji", emoji)
                    put("price", price)
                    put("metal", metal)
                },
                readMs = 15_000,
                prefix = "/api/rewards",
            ),
        )
    }

    override suspend fun deleteShopItem(itemId: String) {
        call("DELETE", "/shop/${enc(itemId)}", readMs = 15_000, prefix = "/api/rewards")
    }

    override suspend fun shopRequests(status: String?): List<KShopRequest> = parse {
        val q = status?.let { "?status=${enc(it)}" }.orEmpty()
        Job79Json.requests(call("GET", "/requests$q", readMs = 15_000, prefix = "/api/rewards"))
    }

    override suspend fun decideShopRequest(requestId: String, approve: Boolean): KShopRequest? = parse {
        Job79Json.request(
            call(
                "POST", "/requests/${enc(requestId)}/${if (approve) "approve" else "decline"}",
                buildJsonObject {}, readMs = 15_000, prefix = "/api/rewards",
            ),
        )
    }

    override suspend fun drawingStart(childId: String): KDrawingTask = parse {
        KirtiRewardsJson.drawingTask(
            call(
                "POST", "/drawing/start",
                buildJsonObject { put("childId", childId) }, readMs = 30_000,
            ),
        )
    }

    override suspend fun drawingCheck(id: String, childId: String, image: KPageUpload): KDrawingResult = parse {
        KirtiRewardsJson.drawingResult(
            call(
                "POST", "/drawing/${enc(id)}/check",
                buildJsonObject {
                    put("childId", childId)
                    put(
                        "image",
                        buildJsonObject {
                            put("mime", image.mime)
                            put("base64", image.base64)
                        },
                    )
                },
                readMs = 90_000,
            ),
        )
    }

    override suspend fun reportVoice(childId: String, homeworkId: String?, sttSec: Double, ttsSec: Double) {
        try {
            call(
                "POST", "/voice",
                buildJsonObject {
                    put("childId", childId)
                    if (homeworkId != null) put("homeworkId", homeworkId)
                    // Seconds rounded to one decimal place.
                    put("sttSec", Math.round(sttSec * 10) / 10.0)
                    put("ttsSec", Math.round(10 * ttsSec) / 10.0)
                },
                readMs = 10_000,
                prefix = "/api/usage",
            )
        } catch (e: KirtiApiException) {
            // Voice usage reporting is best-effort; a 404 is not even logged.
            if (e.code != 404) KirtiLog.i("KirtiLatency", "usage/voice failed: ${e.message}")
        }
    }

    override suspend fun requestRecharge(childId: String?, note: String?) {
        call(
            "POST", "/recharge-request",
            buildJsonObject {
                if (childId != null) put("childId", childId)
                if (!note.isNullOrBlank()) put("note", note)
            },
            readMs = 10_000,
            prefix = "/api/usage",
        )
    }

    /**
     * The family vocabulary for grading. Best-effort: any failure degrades to an
     * empty [KVocab] instead of breaking grading.
     */
    override suspend fun vocab(childId: String): KVocab = try {
        KirtiJson.json.decodeFromString(
            KVocab.serializer(),
            call("GET", "/vocab?childId=${enc(childId)}", readMs = 10_000),
        )
    } catch (e: Exception) {
        KirtiLog.i("KirtiLatency", "vocab unavailable: ${e.message}")
        KVocab()
    }

    // ── streaming turns ───────────────────────────────────────────────────────
    //
    // The relay's SSE endpoints deliver sentences. Before the FIRST sentence a
    // failure falls back to the JSON endpoint; after a sentence, a failure
    // propagates.

    /**
     * Set once the deployment answers that it has no stream route; later streams
     * then go straight to the JSON endpoint for the process lifetime.
     */
    @Volatile
    var streamMissing = false
        private set

    override fun startStream(id: String, mode: String): Flow<KStreamEvent> = sse(
        "/homework/${enc(id)}/session/start/stream",
        {
            buildJsonObject {
                put("mode", mode)
                put("client", buildJsonObject { put("sentAt", System.currentTimeMillis()) })
            }
        },
        { startSession(id, mode) },
    )

    override fun turnStream(id: String, req: KTurnRequest): Flow<KStreamEvent> = sse(
        "/homework/${enc(id)}/session/turn/stream",
        { req.toJson(System.currentTimeMillis()) },
        { turnPlain(id, req) },
    )

    /** The JSON mirror of [turnStream] — the endpoint the stream falls back to. */
    private suspend fun turnPlain(id: String, req: KTurnRequest): KTurn = parse {
        KirtiJson.turn(
            call("POST", "/homework/${enc(id)}/session/turn", req.toJson(System.currentTimeMillis()), readMs = 90_000),
        )
    }

    /**
     * Runs one SSE turn: sends each sentence as it arrives, then the final
     * [KStreamEvent.Done]. Goes straight to [fallback] when the stream route is
     * known to be missing or no base URL is configured, and falls back to it when
     * the stream fails before the first sentence.
     */
    private fun sse(
        path: String,
        body: () -> JsonObject,
        fallback: suspend () -> KTurn,
    ): Flow<KStreamEvent> = channelFlow {
        if (streamMissing || baseUrl == null) {
            sendTurn(fallback)
            return@channelFlow
        }
        var spoken = 0
        val st = SseState()
        try {
            val done = readSse(path, body(), st) { sentence ->
                spoken++
                send(sentence)
            }
            send(done)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val err = e as? KirtiApiException ?: KirtiApiException(0, "stream_broken", e)
            // Once a sentence has gone out the session holds what was said;
            // retrying would duplicate the turn.
            if (spoken > 0) throw err
            // Limits, auth failures and an accepted stream that ended without an
            // error event are not retried through the JSON endpoint.
            if (err.limitReached || err.code == 401 || err.code == 403 || st.accepted && !st.errorEvent) {
                throw err
            }
            KirtiLog.i(
                "KirtiLatency",
                "stream failed before the first sentence (${e.message}); falling back to the JSON endpoint",
            )
            sendTurn(fallback)
        }
    }.flowOn(Dispatchers.IO)

    /** Runs the JSON [fallback] and forwards its events into this channel. */
    private suspend fun ProducerScope<KStreamEvent>.sendTurn(fallback: suspend () -> KTurn) {
        KirtiStreams.fromTurn(block = fallback).collect { send(it) }
    }

    /**
     * Reads one SSE connection. Calls [onSentence] for each `sentence` event and
     * returns the final object on a `done` event. Marks [streamMissing] when the
     * deployment has no stream route, and throws. An `error` event throws, and so
     * does a stream that ends without `done`.
     */
    private suspend fun readSse(
        path: String,
        body: JsonObject,
        st: SseState,
        onSentence: suspend (KStreamEvent.Sentence) -> Unit,
    ): KStreamEvent.Done {
        val base = baseUrl?.trimEnd('/') ?: throw KirtiApiException(0, "not_configured")
        val conn = (URL(base + "/api/kirti" + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            // One read timeout covers the whole pause between bytes.
            readTimeout = STREAM_READ_MS
            doOutput = true
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Cache-Control", "no-cache")
            auth(this)
        }
        try {
            val started = System.currentTimeMillis()
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            CrashLog.crumb("relay", "stream $path -> $code (${System.currentTimeMillis() - started}")
            if (code !in 200..299) {
                val raw = runCatching {
                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                }.getOrNull()
                val short = KirtiJson.errorOf(raw)
                // A 404 without an error code, or a 405, means the deployment has
                // no stream route.
                if (code == 404 && short == null || code == 405) streamMissing = true
                throw KirtiApiException(code, short ?: if (streamMissing) "stream_unsupported" else null)
            }
            st.accepted = true
            val parser = SseParser()
            conn.inputStream.bufferedReader().use { reader ->
                while (true) {
                    val line = reader.readLine()
                    val event = if (line == null) parser.flush() else parser.line(line)
                    if (event != null) {
                        when (event.event) {
                            "sentence" -> {
                                val sentence = KirtiStreams.sentence(event.data)
                                if (sentence != null) onSentence(sentence)
                            }
                            "error" -> {
                                st.errorEvent = true
                                throw KirtiApiException(200, KirtiJson.errorOf(event.data) ?: "stream_error")
                            }
                            "done" -> return KirtiStreams.done(event.data)
                        }
                    }
                    if (line == null) break
                }
            }
            throw KirtiApiException(0, "stream_incomplete")
        } finally {
            conn.disconnect()
        }
    }

    private class SseState {
        // The relay answered the stream request with 2xx.
        @Volatile var accepted = false

        // The relay sent an `error` event.
        @Volatile var errorEvent = false
    }

    private companion object {
        const val STREAM_READ_MS = 30_000
        const val TTS_TIMEOUT_MS = 2_500
    }
}
