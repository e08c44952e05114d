/*
 * Keeps all state in maps on the instance, keyed by homework, question, page or child id, with
 * every id drawn from one counter. A homework moves by its status string: createHomework leaves it
 * "reading" and the next homework() fetch adds the questions and makes it "ready"; startSession
 * and turn run a Round over question ids and end at "awaiting_sheet"; submitAttempt sets
 * "marking", and the next fetch marks it from the session results into "fixup_offered" or
 * "reported"; fixup then starts a second round over the questions to fix. Coins, awards, streaks
 * and the jackpot change only through add, reward, streak and heartbeat, and only while gamify is
 * set. The maps are plain collections with no locking.
 */
package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.kirti.voice.NumberWords
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The offline demo backend: an in-memory [KirtiApi] that walks a homework through its
 * whole life without a server — reading, ready with questions, a spoken session, the
 * answer sheet and its marking, the fix-up round and the parent's decision — plus the
 * rewards, shop and songs. Every call waits [delayMs] first, and streamed replies wait
 * as long again between sentences. [gamify] adds coins, streaks, awards and the jackpot.
 */
class FakeKirtiApi(private val delayMs: Long = 0L) : KirtiApi {

    /**
     * Read on every call, so flipping it changes later turns, hints, heartbeats and rounds; when
     * false, reward, streak and heartbeat give null and hints cost nothing.
     */
    @Volatile var gamify: Boolean = false

    /**
     * A catalogue question: its text, the expected number, hints from easiest up, and an optional
     * scene; its position in the catalogue is also the question's position in every homework.
     */
    private class Demo(val text: String, val answer: Int, val hints: List<String>, val scene: JsonObject?)

    /**
     * Every homework gets these same three questions whatever pages were uploaded; read, hint and
     * question all look hints up by this position.
     */
    private val catalogue = listOf(
        Demo("What is 3 + 4?", 7, listOf("Start at 3 and count on 4 more.", "3, then 4, 5, 6, 7."), scene("add", 3, 4, 7, "apple")),
        Demo("What is 9 - 5?", 4, listOf("Take 5 away from 9.", "9, then 8, 7, 6, 5 — what is left?"), scene("sub", 9, 5, 4, "star")),
        Demo("How many sides does a triangle have?", 3, listOf("Draw a triangle and count its sides."), null),
    )

    /**
     * ids are the question ids the round asks, in order; index points at the current one and tries
     * counts wrong answers to it, reset to 0 whenever the round moves on.
     */
    private class Round(val mode: String, val ids: List<String>) {
        var index = 0
        var tries = 0
    }

    /**
     * Insertion order is kept so that listHomework can reverse it to show the newest first.
     */
    private val homework = LinkedHashMap<String, KHomework>()
    private val pageData = HashMap<String, ByteArray>()
    private val answers = HashMap<String, Int>()              // questionId -> expected number
    /**
     * A fix-up round overwrites these entries, so marking a later attempt sees each question's
     * latest outcome.
     */
    private val results = HashMap<String, Boolean>()          // questionId -> right in the session
    private val rounds = HashMap<String, Round>()             // homeworkId -> the running round
    private val profiles = HashMap<String, KProfile>()
    private val teachers = HashMap<String, KTeacher>()
    private val coins = HashMap<String, KCoins>()
    private val streaks = HashMap<String, KStreak>()
    private val jackpots = HashMap<String, KJackpot>()
    private val unlocked = HashMap<String, MutableList<KAwardBrief>>()
    private val shop = mutableListOf(
        KShopItem("sticker", "Sticker sheet", "🌟", 2, "gold"),
        KShopItem("park", "Trip to the park", "🛝", 5, "gold"),
    )
    private val requests = mutableListOf<KShopRequest>()
    /**
     * One counter for all prefixes: a first createHomework with one page gives "demo-1" and then
     * "page-2".
     */
    private var seq = 0

    private fun nextId(prefix: String) = "$prefix-${++seq}"
    private fun now() = Instant.now().toString()
    private suspend fun pause() { if (delayMs > 0) delay(delayMs) }
    /**
     * Every lookup miss in this class ends here as a 404 with "not_found".
     */
    private fun notFound(): Nothing = throw KirtiApiException(404, "not_found")
    private fun hw(id: String) = homework[id] ?: notFound()

    // ── homework ─────────────────────────────────────────────────────────────

    override suspend fun createHomework(childId: String, title: String?, pages: List<KPageUpload>): KCreated {
        pause()
        val id = nextId("demo")
        val stored = pages.map { p ->
            val pid = nextId("page")
            // Text that is not valid Base64 is stored as an empty page instead of failing the
            // upload.
            pageData[pid] = runCatching { Base64.getDecoder().decode(p.base64) }.getOrDefault(ByteArray(0))
            KPage(pid, "/homework/$id/pages/$pid")
        }
        // A blank or null title becomes "Maths homework"; the teacher name is taken once here, so
        // a later setTeacherName does not rename existing homework.
        homework[id] = KHomework(
            id = id, childId = childId, title = title?.takeIf { it.isNotBlank() } ?: "Maths homework",
            subject = "maths", status = "reading", createdAt = now(), pages = stored,
            teacherName = teachers[childId]?.name ?: "Buddy",
        )
        return KCreated(id, "reading")
    }

    /** Reading and marking each show once, with their progress; the next fetch has the result. */
    override suspend fun homework(id: String): KHomework {
        pause()
        val h = hw(id)
        when (h.status) {
            "reading" -> {
                // The stored copy becomes "ready" with questions; readSeconds is delayMs in
                // seconds, so 1500 gives 1.5.
                homework[id] = h.copy(status = "ready", questions = read(id), readSeconds = delayMs / 1000.0)
                // The caller still gets the old "reading" copy once, with progress; a homework
                // with no pages still reports pages = 1.
                return h.copy(progress = KReadProgress("reading", "Reading", page = 1, pages = h.pages.size.coerceAtLeast(1)))
            }
            "marking" -> {
                // The marked homework is stored, but this fetch returns it still "marking"; the
                // next fetch carries the report.
                homework[id] = mark(h)
                return h
            }
        }
        return h
    }

    /**
     * Questions get ids "{homeworkId}-q1", "-q2" and so on, and their expected answers are
     * registered here, which turn relies on.
     */
    private fun read(id: String): List<KQuestion> = catalogue.mapIndexed { i, d ->
        val qid = "$id-q${i + 1}"
        answers[qid] = d.answer
        KQuestion(id = qid, n = i + 1, text = d.text, kind = "number", scene = d.scene)
    }

    override suspend fun listHomework(childId: String): List<KHomeworkSummary> {
        pause()
        // Score and total come from the latest attempt and stay null until one exists.
        return homework.values.filter { it.childId == childId }.reversed().map { h ->
            val a = KirtiRules.latestAttempt(h)
            KHomeworkSummary(h.id, h.childId, h.title, h.subject, h.status, h.createdAt, a?.score, a?.total)
        }
    }

    override suspend fun saveQuestions(id: String, questions: List<KQuestion>): KHomework {
        pause()
        val h = hw(id)
        // A question id sent twice keeps its last text; ids not in the homework are ignored and
        // questions not sent stay unchanged and unconfirmed.
        val texts = questions.associate { it.id to it.text }
        val updated = h.copy(questions = h.questions.map { q ->
            texts[q.id]?.let { q.copy(text = it, confirmed = true) } ?: q
        })
        homework[id] = updated
        return updated
    }

    override suspend fun pageBytes(id: String, pageId: String): ByteArray {
        pause()
        // The page must belong to this homework, so another homework's page id is a 404 even
        // though its bytes exist.
        hw(id).pages.firstOrNull { it.id == pageId } ?: notFound()
        return pageData[pageId] ?: notFound()
    }

    // ── the spoken session ───────────────────────────────────────────────────

    override suspend fun startSession(id: String, mode: String): KTurn {
        pause()
        val h = hw(id)
        // While a fix-up is on offer no round starts: the reply only asks, with total set to the
        // number of questions to fix, and fixup() carries the answer.
        if (h.status == "fixup_offered") {
            return KTurn(
                say = "Some answers need fixing. Shall we fix them together?",
                stage = "fixup_offer", total = KirtiRules.fixupQuestions(h).size,
            )
        }
        // A "fixup" round asks only the questions KirtiRules.fixupQuestions picks; any other mode
        // asks them all.
        val ids = if (mode == "fixup") KirtiRules.fixupQuestions(h).map { it.id } else h.questions.map { it.id }
        val round = Round(mode, ids)
        // A new round replaces any round already running for this homework.
        rounds[id] = round
        homework[id] = h.copy(status = if (mode == "fixup") "fixup" else "in_session")
        val hello = if (mode == "fixup") "Let's fix these together." else "Hi! Let's do your homework together."
        // ask gets the homework as it was before the status change, which only affects what it
        // reads, not what is stored.
        return ask(h, round, hello, null, null)
    }

    override suspend fun turn(id: String, questionId: String?, childText: String, inputMode: String): KTurn {
        pause()
        val h = hw(id)
        // A turn before any startSession is a 409 with "no_session".
        val round = rounds[id] ?: throw KirtiApiException(409, "no_session")
        // Turns after the last question only repeat the wrap-up.
        if (round.index >= round.ids.size) return wrap(h, round)
        val qid = round.ids[round.index]
        val text = childText.trim().lowercase()
        // "next" or "i'm ready" (any case, outer spaces ignored) re-asks the current question
        // without counting a try.
        if (text == "next" || text == "i'm ready") return ask(h, round, "", null, null)
        val given = Regex("-?\\d+").find(NumberWords.normalize(childText))?.value?.toIntOrNull()
        // A right answer records true, moves on, resets tries and, when gamify is on, pays 2
        // silver.
        if (given == answers[qid]) {
            results[qid] = true
            round.index++
            round.tries = 0
            return ask(h, round, "Yes, that's right! Well done.", "correct", reward(h.childId, 2))
        }
        // The first wrong try repeats the question with the catalogue's first hint; the second
        // records false and moves on, so tries go 0, 1, then reset to 0.
        round.tries++
        if (round.tries < 2) {
            val hint = catalogue.getOrNull(index(h, qid))?.hints?.firstOrNull().orEmpty()
            return question(h, round, "Not quite. $hint Try again.", "incorrect")
        }
        results[qid] = false
        round.index++
        round.tries = 0
        return ask(h, round, "That's okay, let's keep going.", "incorrect", null)
    }

    override fun startStream(id: String, mode: String): Flow<KStreamEvent> =
        KirtiStreams.fromTurn(delayMs) { startSession(id, mode) }

    override fun turnStream(id: String, req: KTurnRequest): Flow<KStreamEvent> =
        KirtiStreams.fromTurn(delayMs) { turn(id, req.questionId, req.childText, req.inputMode) }

    /**
     * Gives -1 when the id is not among the homework's questions.
     */
    private fun index(h: KHomework, qid: String) = h.questions.indexOfFirst { it.id == qid }

    /** The round's current question after [lead], or the wrap-up when the round is through. */
    private fun ask(h: KHomework, round: Round, lead: String, verdict: String?, rewards: KTurnRewards?): KTurn {
        if (round.index >= round.ids.size) {
            val w = wrap(h, round)
            // When the round ends, the streak rewards from wrap are decoded back so they can merge
            // with this turn's answer reward.
            val done = w.rewards?.let { KirtiJson.json.decodeFromJsonElement(KTurnRewards.serializer(), it) }
            // With both present, silver and new awards come from the answer and gold, totals and
            // streak from the wrap. Example: a right last answer pays 2 silver (totals 0 gold, 2
            // silver), then the streak adds 1 gold, so the merged reply shows silver 2, gold 1,
            // totals 1 gold and 2 silver.
            val merged = if (rewards == null || done == null) rewards ?: done
                else rewards.copy(gold = done.gold, totals = done.totals, streak = done.streak)
            return w.copy(verdict = verdict, rewards = encode(merged))
        }
        return question(h, round, lead, verdict).copy(rewards = encode(rewards))
    }

    private fun question(h: KHomework, round: Round, lead: String, verdict: String?): KTurn {
        val qid = round.ids[round.index]
        // i is the position in the whole homework, so in a fix-up of only the second question the
        // turn shows questionIndex 1 and total 3.
        val i = index(h, qid)
        val q = h.questions[i]
        return KTurn(
            say = "$lead Question ${q.n}: ${q.text}".trim(),
            questionId = qid, questionIndex = i, total = h.questions.size, stage = "question",
            expectsAnswer = true, hints = catalogue.getOrNull(i)?.hints.orEmpty(),
            questionText = q.text, questionN = q.n, verdict = verdict, scene = q.scene,
            rewardsOffer = if (gamify) KirtiJson.json.encodeToJsonElement(KRewardsOffer.serializer(), KRewardsOffer(silver = 2)) else null,
        )
    }

    private fun wrap(h: KHomework, round: Round): KTurn {
        // Reads the stored homework again so that changes since h was fetched are kept; main and
        // fix-up rounds both end at "awaiting_sheet".
        homework[h.id] = hw(h.id).copy(status = "awaiting_sheet")
        return KTurn(
            say = "All done! Now write your answers on your sheet and take a photo of it.",
            total = h.questions.size, stage = "ask_sheet", done = true,
            rewards = if (round.mode == "main") encode(streak(h.childId)) else null,
        )
    }

    override suspend fun hint(childId: String, homeworkId: String, questionIndex: Int, level: Int): KHint {
        pause()
        val h = hw(homeworkId)
        // The index must name an existing question, or the hint is a 404.
        val q = h.questions.getOrNull(questionIndex) ?: notFound()
        // Questions with no catalogue hints fall back to one generic hint.
        val hints = catalogue.getOrNull(questionIndex)?.hints.orEmpty().ifEmpty { listOf("Read the question again slowly.") }
        // level is clamped to the hints there are: 0 gives 1, and 5 with two hints gives 2.
        val lvl = level.coerceIn(1, hints.size)
        val cost = if (gamify) KCoins(silver = 1) else null
        // With gamify on each hint takes 1 silver, which can push silver below zero.
        val balance = if (gamify) add(childId, 0, -1) else null
        return KHint(
            level = lvl, maxLevel = hints.size, text = hints[lvl - 1], say = hints[lvl - 1],
            scene = q.scene != null, cost = cost, coins = balance, debt = (balance?.silver ?: 0) < 0,
        )
    }

    // ── answer sheet, marking, fix-up, decision ──────────────────────────────

    override suspend fun submitAttempt(id: String, pages: List<KPageUpload>): KAttemptCreated {
        pause()
        val h = hw(id)
        // n counts attempts from 1; the first attempt is "main" and every later one "fixup".
        val attempt = KAttempt(
            id = nextId("attempt"), n = h.attempts.size + 1, createdAt = now(), status = "marking",
            mode = if (h.attempts.isEmpty()) "main" else "fixup",
        )
        // The next homework() fetch does the marking.
        homework[id] = h.copy(status = "marking", attempts = h.attempts + attempt)
        return KAttemptCreated(attempt.id, "marking")
    }

    /** Marks the latest attempt from what the child got right in the session. */
    private fun mark(h: KHomework): KHomework {
        // With no attempt there is nothing to mark: the homework is reported without a report.
        val a = KirtiRules.latestAttempt(h) ?: return h.copy(status = "reported")
        val items = h.questions.map { q ->
            val right = results[q.id] == true
            KAttemptItem(q.id, childAnswer = if (right) answers[q.id]?.toString() else null, correct = right,
                verdict = if (right) "correct" else "incorrect")
        }
        val score = items.count { it.correct == true }.toDouble()
        val total = items.size.toDouble()
        // Example: 2 right of 3 gives percent 66.66… and the summary "2 of 3 correct."; a homework
        // with no questions gives 0.0 instead of dividing by zero.
        val marked = a.copy(status = "marked", items = items, score = score, total = total,
            percent = if (total > 0) score * 100 / total else 0.0)
        // The marked attempt replaces the latest one by id, and needsFixup judges this updated
        // homework.
        val withAttempt = h.copy(attempts = h.attempts.map { if (it.id == a.id) marked else it })
        val needs = KirtiRules.needsFixup(withAttempt)
        return withAttempt.copy(
            status = if (needs) "fixup_offered" else "reported",
            report = KReport(
                attemptId = a.id,
                summary = "${score.toInt()} of ${total.toInt()} correct.",
                strengths = items.filter { it.correct == true }.map { "Question ${index(h, it.questionId) + 1}" },
                needsWork = items.filter { it.correct != true }.map { "Question ${index(h, it.questionId) + 1}" },
                improvement = KirtiRules.improvement(withAttempt),
            ),
        )
    }

    override suspend fun fixup(id: String, accept: Boolean): KFixupResult {
        pause()
        val h = hw(id)
        // Declining ends the homework as reported without starting a round.
        if (!accept) {
            val done = h.copy(status = "reported")
            homework[id] = done
            return KFixupResult.Homework(done)
        }
        // The status must leave "fixup_offered" first, or startSession would repeat the offer
        // instead of starting the fix-up round.
        homework[id] = h.copy(status = "fixup")
        return KFixupResult.Turn(startSession(id, "fixup"))
    }

    override suspend fun decide(id: String, decision: String, rewardId: String?, note: String?): KHomework {
        pause()
        // A new decision replaces any earlier one and leaves the status as it is.
        val updated = hw(id).copy(decision = KDecision(decision, now(), note, rewardId))
        homework[id] = updated
        return updated
    }

    // ── child profile and buddy ──────────────────────────────────────────────

    override suspend fun profile(childId: String): KProfile { pause(); return profiles[childId] ?: KProfile() }

    override suspend fun saveProfile(childId: String, profile: KProfile): KProfile {
        pause()
        profiles[childId] = profile
        return profile
    }

    /**
     * Memory is always empty here and deleteMemory only waits.
     */
    override suspend fun memory(childId: String): List<KMemoryItem> { pause(); return emptyList() }

    override suspend fun deleteMemory(childId: String, memoryId: String) { pause() }

    override suspend fun teacher(childId: String): KTeacher { pause(); return teachers[childId] ?: KTeacher() }

    override suspend fun setTeacherName(childId: String, name: String): KTeacher {
        pause()
        // Creates the teacher on first use; other fields keep their defaults.
        val t = (teachers[childId] ?: KTeacher()).copy(name = name)
        teachers[childId] = t
        return t
    }

    // ── rewards ──────────────────────────────────────────────────────────────

    private fun encode(r: KTurnRewards?) = r?.let { KirtiJson.json.encodeToJsonElement(KTurnRewards.serializer(), it) }

    /**
     * Adds to the child's balance; silver may go negative, and the third field then carries the
     * debt. Example: 0 silver plus -1 gives silver -1 and debt 1.
     */
    private fun add(childId: String, gold: Int, silver: Int): KCoins {
        val old = coins[childId] ?: KCoins()
        val s = old.silver + silver
        return KCoins(old.gold + gold, s, if (s < 0) -s else 0).also { coins[childId] = it }
    }

    private fun reward(childId: String, silver: Int): KTurnRewards? {
        if (!gamify) return null
        val totals = add(childId, 0, silver)
        val childAwards = unlocked.getOrPut(childId) { mutableListOf() }
        // Only the child's first reward unlocks "first-answer"; later right answers unlock nothing
        // here.
        val award = if (childAwards.isEmpty()) KAwardBrief("first-answer", "First right answer", "🏅", "bronze").also { childAwards += it } else null
        return KTurnRewards(silver = silver, totals = totals, newAwards = listOfNotNull(award))
    }

    private fun streak(childId: String): KTurnRewards? {
        if (!gamify) return null
        val old = streaks[childId] ?: KStreak()
        // Once todayDone is set, later main rounds earn no streak, since nothing in this class
        // clears it.
        if (old.todayDone) return null
        // Example: days 2 and best 2 become days 3 and best 3, and 1 gold is paid.
        val s = old.copy(days = old.days + 1, best = maxOf(old.best, old.days + 1), todayDone = true, extended = true)
        streaks[childId] = s
        return KTurnRewards(gold = 1, totals = add(childId, 1, 0), streak = s)
    }

    override suspend fun rewards(childId: String): KRewards {
        pause()
        return KRewards(
            today = now().take(10), streak = streaks[childId] ?: KStreak(), coins = coins[childId] ?: KCoins(),
            jackpot = jackpots[childId] ?: KJackpot(),
            awards = KAwardCount(unlocked[childId]?.size ?: 0, AWARDS.size),
        )
    }

    override suspend fun awards(childId: String): List<KAward> {
        pause()
        val got = unlocked[childId].orEmpty().map { it.id }.toSet()
        // Lists every award, marking those in the child's unlocked list.
        return AWARDS.map { it.copy(unlocked = it.id in got) }
    }

    /** Each beat credits the seconds since the last one; the jackpot pays out at its goal. */
    private val lastBeat = HashMap<String, Long>()

    override suspend fun heartbeat(childId: String, homeworkId: String, active: Boolean): KHeartbeat? {
        // Without gamify nothing is credited and the call returns at once, without the delay.
        if (!gamify) return null
        pause()
        val t = System.currentTimeMillis()
        // Credits the seconds since the child's last beat, clamped to 0..60: beats 25 s apart
        // credit 25, a 5-minute gap only 60, and the first beat or an inactive one 0, though each
        // still resets the clock.
        val credited = if (active) ((t - (lastBeat[childId] ?: t)) / 1000).toInt().coerceIn(0, 60) else 0
        lastBeat[childId] = t
        val old = jackpots[childId] ?: KJackpot()
        val running = old.activeSec + credited
        // won is true only on the beat that reaches needSec; after that the state stays "won" and
        // no second prize is paid.
        val won = old.state != "won" && running >= old.needSec
        // Stored active time is capped at the goal, while the reply's active time below is not.
        val jackpot = old.copy(state = if (won || old.state == "won") "won" else "running", activeSec = running.coerceAtMost(old.needSec))
        jackpots[childId] = jackpot
        // The prize in gold is added once; otherwise the balance is whatever is stored, null if
        // the child has never had coins.
        val balance = if (won) add(childId, jackpot.prizeGold, 0) else coins[childId]
        return KHeartbeat(jackpot, credited, won, balance, activeTime = KActiveTime(running, running))
    }

    // ── shop ─────────────────────────────────────────────────────────────────

    override suspend fun childShop(childId: String): KChildShop {
        pause()
        // The child sees only active items and only their own requests.
        return KChildShop(shop.filter { it.active }, requests.filter { it.childId == childId }, coins[childId] ?: KCoins())
    }

    override suspend fun shopItems(): List<KShopItem> { pause(); return shop.toList() }

    override suspend fun addShopItem(title: String, emoji: String, price: Int, metal: String): KShopItem {
        pause()
        return KShopItem(nextId("item"), title, emoji, price, metal, createdAt = now()).also { shop += it }
    }

    override suspend fun deleteShopItem(itemId: String) {
        pause()
        // Removing an id that is not there is a 404.
        if (!shop.removeAll { it.id == itemId }) notFound()
    }

    override suspend fun requestShopItem(childId: String, itemId: String): KShopRequested {
        pause()
        // Inactive items cannot be requested.
        val item = shop.firstOrNull { it.id == itemId && it.active } ?: notFound()
        val r = KShopRequest(nextId("request"), childId, item.id, item.title, item.emoji, item.price, item.metal, createdAt = now())
        // A request does not charge yet; the coins come back unchanged and the price is paid when
        // approved.
        requests += r
        return KShopRequested(r, coins[childId] ?: KCoins())
    }

    override suspend fun shopRequests(status: String?): List<KShopRequest> {
        pause()
        // A null status returns every request.
        return requests.filter { status == null || it.status == status }
    }

    /** Approving pays the item's price from the child's coins. */
    override suspend fun decideShopRequest(requestId: String, approve: Boolean): KShopRequest? {
        pause()
        // takeIf turns the -1 of a missing id into a 404.
        val i = requests.indexOfFirst { it.id == requestId }.takeIf { it >= 0 } ?: notFound()
        val r = requests[i]
        // A request can be decided once; a second decision is a 409 with "already_decided".
        if (r.status != "pending") throw KirtiApiException(409, "already_decided")
        if (approve) {
            // Gold items cost gold and any other metal costs silver; the price is taken even when
            // the balance then goes negative.
            if (r.metal == "gold") add(r.childId, -r.price, 0) else add(r.childId, 0, -r.price)
        }
        // The decided request replaces the pending one in place.
        return r.copy(status = if (approve) "approved" else "declined", decidedAt = now()).also { requests[i] = it }
    }

    // ── songs, maths objects, drawing ────────────────────────────────────────

    override suspend fun songs(): KSongs { pause(); return KSongs(1, listOf(KSong("0qkkLw6wJCM", "5 Little Ducks", id = "song-1"))) }

    override suspend fun mathsObjects(): KMathsObjects { pause(); return KMathsObjects(1, MathsObjectCatalog.builtIn) }

    /**
     * Each call gives the same sunny-day task under a new id.
     */
    override suspend fun drawingStart(childId: String): KDrawingTask {
        pause()
        return KDrawingTask(
            nextId("drawing"), "A sunny day",
            listOf(KPaletteColor("yellow", "#FFD600", "the sun"), KPaletteColor("blue", "#2196F3", "the sky")),
            "Let's draw a sunny day! Use yellow for the sun and blue for the sky.",
        )
    }

    /**
     * The image is not looked at: every check gives the same colours and 3 stars.
     */
    override suspend fun drawingCheck(id: String, childId: String, image: KPageUpload): KDrawingResult {
        pause()
        return KDrawingResult(
            listOf(KPaletteUse("yellow", "#FFD600", true, 0.2), KPaletteUse("blue", "#2196F3", true, 0.4)),
            stars = 3, say = "What a bright picture!",
        )
    }

    private companion object {
        /**
         * Builds the scene an addition or subtraction question carries, such as type "add", a 3, b
         * 4, answer 7, object "apple".
         */
        fun scene(type: String, a: Int, b: Int, answer: Int, obj: String): JsonObject = buildJsonObject {
            put("type", type); put("a", a); put("b", b); put("answer", answer); put("object", obj)
        }

        /**
         * rewards counts against both awards, but only "first-answer" is ever unlocked by this
         * class.
         */
        val AWARDS = listOf(
            KAward("first-answer", "First right answer", "🏅", "bronze", KAwardRule("correct", 1.0)),
            KAward("streak-3", "Three days in a row", "🔥", "silver", KAwardRule("streak", 3.0)),
        )
    }
}
