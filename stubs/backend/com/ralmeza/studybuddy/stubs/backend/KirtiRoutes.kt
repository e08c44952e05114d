// Stand-in backend (see TestBackend.kt): the tutor endpoints of kirti/HttpKirtiApi under /api/kirti —
// teacher, profile, memory, homework with its status walk (reading → ready → in_session → awaiting_sheet
// → marking → fixup_offered/fixup → reported), spoken sessions (JSON and SSE), sheets, pages, hints,
// drawing tasks, vocabulary, maths objects and speech. What only a model could do is a plain stand-in
// computed from the request: one question per uploaded page, replies that walk the questions in order,
// marking from the answers the child gave, a drawing checked by counting its colours, a generated WAV.
package com.ralmeza.studybuddy.stubs.backend

import com.ralmeza.studybuddy.history.TranscriptTurn
import com.ralmeza.studybuddy.kirti.KAttempt
import com.ralmeza.studybuddy.kirti.KAttemptItem
import com.ralmeza.studybuddy.kirti.KCheck
import com.ralmeza.studybuddy.kirti.KDecision
import com.ralmeza.studybuddy.kirti.KDrawingResult
import com.ralmeza.studybuddy.kirti.KDrawingTask
import com.ralmeza.studybuddy.kirti.KHint
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KHomeworkSummary
import com.ralmeza.studybuddy.kirti.KImprovement
import com.ralmeza.studybuddy.kirti.KMathsObjects
import com.ralmeza.studybuddy.kirti.KMemoryItem
import com.ralmeza.studybuddy.kirti.KMessage
import com.ralmeza.studybuddy.kirti.KOffPalette
import com.ralmeza.studybuddy.kirti.KPage
import com.ralmeza.studybuddy.kirti.KPaletteColor
import com.ralmeza.studybuddy.kirti.KPaletteUse
import com.ralmeza.studybuddy.kirti.KProfile
import com.ralmeza.studybuddy.kirti.KProgress
import com.ralmeza.studybuddy.kirti.KQuestion
import com.ralmeza.studybuddy.kirti.KReadProgress
import com.ralmeza.studybuddy.kirti.KReport
import com.ralmeza.studybuddy.kirti.KTeacher
import com.ralmeza.studybuddy.kirti.KTurn
import com.ralmeza.studybuddy.kirti.KVocab
import com.ralmeza.studybuddy.kirti.MathsObjectCatalog
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** JSON as the server writes it: defaults included, nulls left out. */
val wire = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true; coerceInputValues = true }

fun <T> reply(serializer: KSerializer<T>, value: T): Reply = ok(wire.encodeToJsonElement(serializer, value))

fun now(): String = Instant.now().toString()

object KirtiRoutes {
    class Page(val id: String, val mime: String, val bytes: ByteArray)

    /** One homework as the server keeps it. */
    class Hw(val id: String, val childId: String, val title: String, val createdAt: String, val pages: List<Page>) {
        var status = "reading"
        var polls = 0
        val questions = ArrayList<KQuestion>()
        val attempts = ArrayList<KAttempt>()
        val sheets = HashMap<String, List<Page>>()               // attempt id -> its pages
        var report: KReport? = null
        var decision: KDecision? = null
        var message: KMessage? = null
        var mode = "main"                                         // the running or last round
        var round: List<String> = emptyList()                     // question ids of the round
        var index = 0
        val answers = HashMap<String, String>()                   // question id -> what the child said
        val transcript = ArrayList<TranscriptTurn>()
        var lastActivityAt = createdAt
        var readSeconds: Double? = null
    }

    class State {
        val teachers = HashMap<String, KTeacher>()
        val profiles = HashMap<String, JsonObject>()
        val memory = HashMap<String, MutableList<KMemoryItem>>()
        val homework = LinkedHashMap<String, Hw>()
        val drawings = HashMap<String, KDrawingTask>()
        val drawingsStarted = HashMap<String, Int>()
    }

    private val st get() = TestBackend.state.kirti
    private val state get() = TestBackend.state

    /** Drawing tasks handed out in turn, each with the colours it asks for. */
    private val drawingTasks = listOf(
        KDrawingTask("", "A sun over the sea", listOf(KPaletteColor("yellow", "#FFD400", "the sun"), KPaletteColor("blue", "#1E6FD9", "the sea")), ""),
        KDrawingTask("", "A tree on the grass", listOf(KPaletteColor("brown", "#8B5A2B", "the trunk"), KPaletteColor("green", "#2E9E3E", "the leaves and grass"))),
        KDrawingTask("", "A red balloon in the sky", listOf(KPaletteColor("red", "#E53935", "the balloon"), KPaletteColor("blue", "#1E6FD9", "the sky"))),
    )

    fun register(r: Router) {
        r.route("GET", "/api/kirti/children/{c}/teacher") { c -> reply(KTeacher.serializer(), st.teachers[c.param("c")] ?: KTeacher()) }
        r.route("PUT", "/api/kirti/children/{c}/teacher") { c ->
            val name = c.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@route fail(400, "name_missing")
            val t = (st.teachers[c.param("c")] ?: KTeacher()).copy(name = name)
            st.teachers[c.param("c")] = t
            reply(KTeacher.serializer(), t)
        }
        r.route("GET", "/api/kirti/children/{c}/profile") { c -> ok(st.profiles[c.param("c")] ?: wire.encodeToJsonElement(KProfile.serializer(), KProfile())) }
        r.route("PUT", "/api/kirti/children/{c}/profile") { c ->
            val saved = wire.encodeToJsonElement(KProfile.serializer(), wire.decodeFromJsonElement(KProfile.serializer(), c.body)).jsonObject
            st.profiles[c.param("c")] = saved
            ok(saved)
        }
        r.route("GET", "/api/kirti/children/{c}/memory") { c ->
            ok(buildJsonObject { put("memory", JsonArray(st.memory[c.param("c")].orEmpty().map { wire.encodeToJsonElement(KMemoryItem.serializer(), it) })) })
        }
        r.route("DELETE", "/api/kirti/children/{c}/memory/{m}") { c ->
            if (st.memory[c.param("c")]?.removeIf { it.id == c.param("m") } == true) ok() else fail(404, "not_found")
        }
        r.route("POST", "/api/kirti/homework") { c ->
            val childId = c.str("childId") ?: return@route fail(400, "child_missing")
            val pages = uploads(c.body["pages"])
            if (pages.isEmpty()) return@route fail(400, "no_pages")
            val id = state.newId("hw-")
            st.homework[id] = Hw(id, childId, c.str("title")?.takeIf { it.isNotBlank() } ?: "Homework", now(), pages)
            ok(buildJsonObject { put("id", id); put("status", "reading") })
        }
        r.route("GET", "/api/kirti/homework") { c ->
            val rows = st.homework.values.filter { it.childId == c.query["childId"] }.reversed().map { h ->
                val last = h.attempts.lastOrNull()
                KHomeworkSummary(h.id, h.childId, h.title, "maths", h.status, h.createdAt, last?.score, last?.total)
            }
            ok(buildJsonObject { put("homework", JsonArray(rows.map { wire.encodeToJsonElement(KHomeworkSummary.serializer(), it) })) })
        }
        r.route("GET", "/api/kirti/homework/{id}") { c ->
            val h = hw(c) ?: return@route fail(404, "not_found")
            poll(h)
            reply(KHomework.serializer(), view(h))
        }
        r.route("PUT", "/api/kirti/homework/{id}/questions") { c ->
            val h = hw(c) ?: return@route fail(404, "not_found")
            for (q in (c.body["questions"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }) {
                val id = q["id"].text() ?: continue
                val text = q["text"].text() ?: continue
                val i = h.questions.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: continue
                val old = h.questions[i]
                h.questions[i] = old.copy(text = text, confirmed = true,
                    check = if (text != old.text) KCheck("fixed", old.text) else KCheck("ok"))
            }
            if (h.status == "reading") h.status = "ready"
            reply(KHomework.serializer(), view(h))
        }
        r.route("POST", "/api/kirti/homework/{id}/session/start") { c -> start(c)?.let { ok(it) } ?: fail(404, "not_found") }
        r.route("POST", "/api/kirti/homework/{id}/session/turn") { c -> turn(c) }
        r.route("POST", "/api/kirti/homework/{id}/session/start/stream") { c -> start(c)?.let { stream(it) } ?: fail(404, "not_found") }
        r.route("POST", "/api/kirti/homework/{id}/session/turn/stream") { c ->
            when (val reply = turn(c)) {
                is Reply.Body -> if (reply.status == 200) stream(reply.json.jsonObject) else reply
                else -> reply
            }
        }
        r.route("POST", "/api/kirti/homework/{id}/attempts") { c ->
            val h = hw(c) ?: return@route fail(404, "not_found")
            val pages = uploads(c.body["pages"])
            if (pages.isEmpty()) return@route fail(400, "no_pages")
            val id = state.newId("att-")
            h.sheets[id] = pages
            h.attempts += KAttempt(id, h.attempts.size + 1, now(), "marking", pages.map { KPage(it.id, "/homework/${h.id}/pages/${it.id}") },
                mode = h.mode, progress = KProgress("marking", "Marking your sheet", 2))
            h.status = "marking"; h.polls = 0
            ok(buildJsonObject { put("attemptId", id); put("status", "marking") })
        }
        r.route("POST", "/api/kirti/homework/{id}/fixup") { c ->
            val h = hw(c) ?: return@route fail(404, "not_found")
            if (h.status != "fixup_offered") return@route fail(409, "no_fixup_offered")
            if (c.bool("accept") == true) {
                open(h, "fixup")
                ok(question(c, h, "Let's fix the ones that need another look."))
            } else {
                h.status = "reported"
                reply(KHomework.serializer(), view(h))
            }
        }
        r.route("POST", "/api/kirti/homework/{id}/decision") { c ->
            val h = hw(c) ?: return@route fail(404, "not_found")
            val decision = c.str("decision")?.takeIf { it.isNotBlank() } ?: return@route fail(400, "decision_missing")
            h.decision = KDecision(decision, now(), c.str("note"), c.str("rewardId"), "parent")
            reply(KHomework.serializer(), view(h))
        }
        r.route("GET", "/api/kirti/homework/{id}/pages/{p}") { c ->
            val h = hw(c) ?: return@route fail(404, "not_found")
            val page = (h.pages + h.sheets.values.flatten()).firstOrNull { it.id == c.param("p") } ?: return@route fail(404, "not_found")
            Reply.Bytes(200, page.mime, page.bytes)
        }
        r.route("GET", "/api/kirti/homework/{id}/questions/{q}/image") { c ->
            val h = hw(c) ?: return@route fail(404, "not_found")
            val q = h.questions.firstOrNull { it.id == c.param("q") } ?: return@route fail(404, "not_found")
            val page = h.pages[(q.n - 1).coerceIn(0, h.pages.size - 1)]
            Reply.Bytes(200, page.mime, page.bytes)
        }
        r.route("POST", "/api/kirti/tts") { c ->
            val text = c.str("text")?.takeIf { it.isNotBlank() } ?: return@route fail(400, "text_missing")
            Reply.Bytes(200, "audio/wav", wav(text))
        }
        r.route("GET", "/api/kirti/maths/objects") { reply(KMathsObjects.serializer(), KMathsObjects(1, MathsObjectCatalog.builtIn)) }
        r.route("POST", "/api/kirti/children/{c}/homework/{hw}/hint") { c -> hint(c) }
        r.route("POST", "/api/kirti/drawing/start") { c ->
            val childId = c.str("childId") ?: return@route fail(400, "child_missing")
            val n = st.drawingsStarted.merge(childId, 1, Int::plus)!!
            val base = drawingTasks[(n - 1) % drawingTasks.size]
            val task = base.copy(id = state.newId("draw-"), say = "Let's draw ${base.title.lowercase()}! " +
                base.palette.joinToString(" ") { "Use ${it.name} for ${it.where}." })
            st.drawings[task.id] = task
            ok(buildJsonObject { put("task", wire.encodeToJsonElement(KDrawingTask.serializer(), task)) })
        }
        r.route("POST", "/api/kirti/drawing/{id}/check") { c ->
            val task = st.drawings[c.param("id")] ?: return@route fail(404, "not_found")
            val data = (c.body["image"] as? JsonObject)?.get("base64").text() ?: return@route fail(400, "image_missing")
            val result = check(task, Base64.getDecoder().decode(data)) ?: return@route fail(400, "bad_image")
            ok(buildJsonObject { put("result", wire.encodeToJsonElement(KDrawingResult.serializer(), result)) })
        }
        r.route("GET", "/api/kirti/vocab") { c ->
            val mine = st.homework.values.filter { it.childId == c.query["childId"] }
            val hard = mine.flatMap { h -> h.questions.flatMap { words(it.text) } }.filter { it.length >= 7 }.distinct()
            val said = mine.flatMap { h -> h.answers.values.flatMap { words(it) } }.distinct()
            reply(KVocab.serializer(), KVocab(hard, said, now()))
        }
    }

    private fun hw(c: Call): Hw? = st.homework[c.param("id")]

    fun words(text: String): List<String> = Regex("[A-Za-z]+").findAll(text.lowercase()).map { it.value }.toList()

    private fun uploads(e: JsonElement?): List<Page> = (e as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map {
        Page(state.newId("page-"), it["mime"].text() ?: "image/jpeg", Base64.getDecoder().decode(it["base64"].text().orEmpty()))
    }

    /** Each fetch moves a reading or marking homework one step: first its progress, then the result. */
    private fun poll(h: Hw) {
        when (h.status) {
            "reading" -> if (h.polls++ > 0) {
                h.pages.forEachIndexed { i, p ->
                    h.questions += KQuestion("${h.id}-q${i + 1}", i + 1, "Question ${i + 1} (page ${i + 1} of ${h.pages.size})",
                        imageUrl = "/homework/${h.id}/questions/${h.id}-q${i + 1}/image", check = KCheck("unsure"))
                }
                h.readSeconds = (System.currentTimeMillis() - Instant.parse(h.createdAt).toEpochMilli()) / 1000.0
                h.status = "ready"
            }
            "marking" -> if (h.polls++ > 0) mark(h)
        }
    }

    private fun view(h: Hw): KHomework = KHomework(
        id = h.id, childId = h.childId, title = h.title, subject = "maths", status = h.status, createdAt = h.createdAt,
        pages = h.pages.map { KPage(it.id, "/homework/${h.id}/pages/${it.id}") }, questions = h.questions,
        teacherName = st.teachers[h.childId]?.name ?: KTeacher().name, attempts = h.attempts, report = h.report,
        decision = h.decision, kirtiMessage = h.message, fixupThreshold = threshold(h.childId),
        progress = if (h.status == "reading") KReadProgress("reading", "Reading your pages", "Page 1 of ${h.pages.size}", 50, 1, h.pages.size) else null,
        readSeconds = h.readSeconds,
    )

    /** The parent's fix-up threshold in percent (the profile may hold it as a fraction). */
    private fun threshold(childId: String): Double {
        val raw = (st.profiles[childId]?.get("preferences") as? JsonObject)?.get("fixupThreshold").text()?.toDoubleOrNull() ?: return 80.0
        return if (raw <= 1.0) raw * 100 else raw
    }

    private fun open(h: Hw, mode: String) {
        h.mode = mode
        h.round = if (mode == "fixup") {
            val items = h.attempts.lastOrNull()?.items.orEmpty()
            items.filter { (it.override?.correct ?: it.correct) != true }.map { it.questionId }
        } else h.questions.map { it.id }
        h.index = 0
        h.status = if (mode == "fixup") "fixup" else "in_session"
    }

    private fun start(c: Call): JsonObject? {
        val h = hw(c) ?: return null
        while (h.status == "reading") poll(h)
        open(h, if (c.str("mode") == "fixup") "fixup" else "main")
        val teacher = st.teachers[h.childId]?.name ?: KTeacher().name
        return question(c, h, "Hi, I'm $teacher! Let's do ${h.title} together.")
    }

    /** The turn that asks the round's current question, or asks for the sheet once the round is through. */
    private fun question(c: Call, h: Hw, lead: String, rewards: JsonElement? = null): JsonObject {
        val id = h.round.getOrNull(h.index)
        val turn = if (id == null) {
            h.status = "awaiting_sheet"
            KTurn("$lead That was the last one. Write your answers on your sheet, then show me a photo of it.",
                total = h.round.size, stage = "ask_sheet", done = true, rewards = rewards)
        } else {
            val q = h.questions.first { it.id == id }
            KTurn("$lead Question ${q.n}: ${q.text}", q.id, q.n - 1, h.round.size, "question", expectsAnswer = true,
                imageUrl = q.imageUrl, questionText = q.text, questionN = q.n, rewards = rewards)
        }
        h.transcript += TranscriptTurn(now(), "kirti", turn.say, turn.questionId, mode = h.mode)
        h.lastActivityAt = now()
        UsageRoutes.spend(c, h.childId, turn.say.length / 4 + 1)
        return wire.encodeToJsonElement(KTurn.serializer(), turn).jsonObject
    }

    private fun turn(c: Call): Reply {
        val h = hw(c) ?: return fail(404, "not_found")
        UsageRoutes.limitReply(c, h.childId)?.let { return it }
        val id = h.round.getOrNull(h.index) ?: return fail(409, "session_over")
        val text = c.str("childText").orEmpty().trim()
        val q = h.questions.first { it.id == id }
        val offTopic = text.isNotEmpty() && !text.any { it.isDigit() } && words(text).size > 3 && words(text).none { it in words(q.text) }
        h.transcript += TranscriptTurn(now(), "child", text, id, c.str("inputMode"), h.mode, offTopic)
        if (text.isEmpty()) return ok(question(c, h, "Take your time."))
        if (offTopic) return ok(question(c, h, "Let's get back to our homework."))
        h.answers[id] = text
        h.index++
        val finished = h.index >= h.round.size
        val rewards = RewardsRoutes.earn(h.childId, silver = 1, gold = if (finished) 1 else 0, sessionDone = finished)
        return ok(question(c, h, "Thanks, I wrote down \"$text\".", rewards))
    }

    /** The SSE form of a turn: its words sentence by sentence, then the whole turn with timings. */
    private fun stream(turn: JsonObject): Reply {
        val say = turn["say"].text().orEmpty()
        val sentences = Regex("(?<=[.!?])\\s+").split(say).filter { it.isNotBlank() }
        val events = sentences.mapIndexed { i, s -> "sentence" to buildJsonObject { put("i", i); put("text", s) } as JsonElement }
        val done = JsonObject(turn + ("timings" to buildJsonObject { put("serverRecvAt", System.currentTimeMillis()); put("provider", "stand-in") }))
        return Reply.Events(events + ("done" to done))
    }

    /** Marks the last attempt from what the child answered in the session, then reports or offers a fix-up. */
    private fun mark(h: Hw) {
        val i = h.attempts.lastIndex
        val attempt = h.attempts[i]
        val scope = if (attempt.mode == "fixup") h.round else h.questions.map { it.id }
        val earlier = h.attempts.getOrNull(i - 1)?.items.orEmpty().associateBy { it.questionId }
        val items = h.questions.map { q ->
            val answer = h.answers[q.id]
            if (q.id !in scope && earlier[q.id] != null) earlier.getValue(q.id)
            else KAttemptItem(q.id, answer, correct = !answer.isNullOrBlank(),
                feedback = if (answer.isNullOrBlank()) "This one has no answer yet." else "Well done.")
        }
        val right = items.count { (it.override?.correct ?: it.correct) == true }
        val percent = if (items.isEmpty()) 0.0 else right * 100.0 / items.size
        h.attempts[i] = attempt.copy(status = "marked", items = items, score = right.toDouble(), total = items.size.toDouble(),
            percent = percent, progress = KProgress("done", "Marked"))
        val before = h.attempts.getOrNull(i - 1)?.percent
        h.report = KReport(attempt.id, "$right of ${items.size} right.",
            strengths = items.filter { it.correct == true }.map { q -> h.questions.first { it.id == q.questionId }.text },
            needsWork = items.filter { it.correct != true }.map { q -> h.questions.first { it.id == q.questionId }.text },
            improvement = before?.let { KImprovement(it, percent) })
        val offer = attempt.mode != "fixup" && percent < threshold(h.childId)
        h.status = if (offer) "fixup_offered" else "reported"
        h.message = KMessage(if (offer) "fixup_offer" else "wrap",
            if (offer) "You got $right of ${items.size}. Shall we fix the others together?" else "You got $right of ${items.size}. Great work!")
        h.lastActivityAt = now()
    }

    private fun hint(c: Call): Reply {
        val h = st.homework[c.param("hw")] ?: return fail(404, "not_found")
        val q = h.questions.getOrNull(c.num("questionIndex")?.toInt() ?: -1) ?: return fail(404, "not_found")
        val level = (c.num("level")?.toInt() ?: 1).coerceIn(1, 3)
        val text = when (level) {
            1 -> "Read it again slowly: ${q.text}"
            2 -> "Look at page ${q.n} and find the words ${words(q.text).filter { it.length > 3 }.joinToString(", ")}."
            else -> "Work it out one step at a time, and say each step out loud."
        }
        // The first hint is free; each deeper one costs a silver coin, owed when there is none.
        val (coins, debt) = if (level > 1) RewardsRoutes.spendSilver(c.param("c"), 1) else RewardsRoutes.coins(c.param("c")) to false
        return reply(KHint.serializer(), KHint(level, 3, text, text, false,
            if (level > 1) com.ralmeza.studybuddy.kirti.KCoins(silver = 1) else null, coins, debt))
    }

    /** Counts the drawing's pixels near each palette colour; the rest (not near white) are off-palette. */
    private fun check(task: KDrawingTask, png: ByteArray): KDrawingResult? {
        val img = ImageIO.read(png.inputStream()) ?: return null
        val counts = IntArray(task.palette.size)
        val off = HashMap<Int, Int>()
        val seen = HashMap<Int, Int>()                           // colour group -> the first colour met in it
        var inked = 0
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val rgb = img.getRGB(x, y)
            if (rgb ushr 24 < 128 || near(rgb, 0xFFFFFF, 60)) continue
            inked++
            val k = task.palette.indexOfFirst { near(rgb, it.hex.removePrefix("#").toInt(16), 90) }
            if (k >= 0) counts[k]++ else { off.merge(rgb and 0xC0C0C0, 1, Int::plus); seen.putIfAbsent(rgb and 0xC0C0C0, rgb and 0xFFFFFF) }
        }
        val share = { n: Int -> if (inked == 0) 0.0 else n.toDouble() / inked }
        val used = task.palette.mapIndexed { k, p -> KPaletteUse(p.name, p.hex, share(counts[k]) >= 0.02, share(counts[k])) }
        val others = off.entries.filter { share(it.value) >= 0.05 }.sortedByDescending { it.value }
            .map { KOffPalette("#%06X".format(seen.getValue(it.key)), share(it.value)) }
        val found = used.count { it.found }
        val stars = (1 + found * 2 / task.palette.size.coerceAtLeast(1)).coerceIn(1, 3)
        val say = if (found == task.palette.size) "Lovely! You used every colour." else
            "Nice drawing! Try some ${used.filter { !it.found }.joinToString(" and ") { it.name }} too."
        return KDrawingResult(used, others, "none", stars, say)
    }

    private fun near(a: Int, b: Int, d: Int): Boolean =
        listOf(16, 8, 0).all { s -> kotlin.math.abs((a shr s and 0xFF) - (b shr s and 0xFF)) <= d }

    /** A short mono 16-bit WAV: one soft tone per word of [text]. */
    private fun wav(text: String): ByteArray {
        val rate = 16000
        val samples = ArrayList<Short>()
        words(text).ifEmpty { listOf(text) }.forEach { w ->
            val f = 220.0 + (w.length % 8) * 40
            repeat(rate / 8) { i -> samples += (sin(2 * PI * f * i / rate) * 6000).toInt().toShort() }
            repeat(rate / 40) { samples += 0 }
        }
        val data = samples.size * 2
        val out = ByteArrayOutputStream()
        fun i32(v: Int) = repeat(4) { out.write(v shr (8 * it) and 0xFF) }
        fun i16(v: Int) = repeat(2) { out.write(v shr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); i32(36 + data); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); i32(16); i16(1); i16(1); i32(rate); i32(rate * 2); i16(2); i16(16)
        out.write("data".toByteArray()); i32(data)
        samples.forEach { i16(it.toInt()) }
        return out.toByteArray()
    }
}
