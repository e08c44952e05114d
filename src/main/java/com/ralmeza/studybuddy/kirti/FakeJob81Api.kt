package com.ralmeza.studybuddy.kirti

import java.time.Instant
import java.time.LocalDate

/**
 * An in-memory [Job81Api] for tests and offline use.
 *
 * Insights return a repeating daily strip with one gap day and a total that
 * matches the strip. Song events apply a like locally and report the count.
 */
class FakeJob81Api(private val kirti: FakeKirtiApi? = null) : Job81Api {

    /** Lets a test force `insights` to fail. */
    var failInsights: Boolean = false

    /** Every call as a compact trace, so tests can assert what happened. */
    val calls = mutableListOf<String>()

    /**
     * A test seam: when set, `insights` returns this instead of the synthetic
     * strip.
     */
    var insightsResult: ((childId: String, from: String, to: String) -> KInsights)? = null

    // homeworkId -> questionId -> the override we have applied, so it persists
    // for the session and can be read back.
    private val overrides = HashMap<String, MutableMap<String, KOverride>>()

    // song -> like count, and which (child, song) pairs are liked.
    private val likes = HashMap<String, Int>()
    /**
     * Keys are "childId:songId", so liking is per child, while the count in likes is per song
     * across all children.
     */
    private val liked = HashSet<String>()

    override suspend fun insights(childId: String, from: String, to: String): KInsights {
        calls += "insights:$childId:$from:$to"
        // The call is traced before this check, and forced failure wins over insightsResult.
        if (failInsights) throw KirtiApiException(0, null)
        insightsResult?.let { return it(childId, from, to) }

        // Cover every day of the range with a repeating pattern; one day is a
        // genuine 0 so gap days are exercised too.
        val start = LocalDate.parse(from)
        val end = LocalDate.parse(to)
        val daysList = InsightsRules.daysBetween(start, end)
        // If daysBetween yields nine dates they get 12, 0, 25, 18, 31, 7, 22, 12, 0, totalling
        // 127.
        val minutes = listOf(12.0, 0.0, 25.0, 18.0, 31.0, 7.0, 22.0)
        val days = daysList.mapIndexed { i, d ->
            KInsightDay(d.toString(), minutes[i % minutes.size])
        }
        // Only minutes follows the strip; the other totals stay fixed whatever the range.
        val totals = KInsightTotals(
            minutes = days.sumOf { it.minutes },
            correct = 42,
            wrong = 9,
            improved = 5,
            rewards = 6,
        )
        return KInsights(from = from, to = to, days = days, totals = totals)
    }

    override suspend fun overrideQuestion(
        homeworkId: String,
        questionId: String,
        note: String?,
    ): KQuestion {
        calls += "override:$homeworkId:$questionId"

        // The returned question carries both verdicts so the parent can compare them.
        val override = KOverride(
            correct = true,
            at = Instant.now().toString(),
            by = "parent",
            note = note,
        )
        // A second override of the same question replaces the first one.
        overrides.getOrPut(homeworkId) { mutableMapOf() }[questionId] = override

        val base = question(homeworkId, questionId)
        return base.copy(
            verdict = "correct",
            buddyVerdict = "wrong",
            override = override,
        )
    }

    override suspend fun undoOverride(homeworkId: String, questionId: String): KQuestion {
        calls += "undo:$homeworkId:$questionId"

        // Clear the override marker for this question.
        overrides[homeworkId]?.remove(questionId)

        val base = question(homeworkId, questionId)
        return base.copy(
            verdict = "wrong",
            buddyVerdict = "wrong",
            override = null,
        )
    }

    /** The current question as a starting point, or a blank one carrying the id. */
    private suspend fun question(homeworkId: String, questionId: String): KQuestion {
        // Reuse the FakeKirtiApi question when available so it has real text;
        // otherwise return a question that still carries the id.
        val fromFake = runCatching {
            // runCatching turns any failure from the homework lookup into the blank fallback.
            kirti?.homework(homeworkId)?.questions?.firstOrNull { it.id == questionId }
        }.getOrNull()
        return fromFake ?: KQuestion(id = questionId)
    }

    /** The overrides applied this session for the homework. */
    override fun localOverrides(homeworkId: String): Map<String, KOverride> =
        overrides[homeworkId].orEmpty().toMap()

    override suspend fun songs(childId: String?): KSongs {
        calls += "songs:$childId"
        val base = kirti?.songs()?.songs
            ?: listOf(
                KSong("0qkkLw6wJCM", "5 Little Ducks"),
            )
        val songs = base.mapIndexed { i, s ->
            val id = s.id ?: "song-${i + 1}"
            s.copy(
                id = id,
                liked = "$childId:$id" in liked,
                // The count shown is kept, so a like on this song counts up from it.
                likes = likes.getOrPut(id) { 3 + i },
                plays = i + 10,
            )
        }
        return KSongs(version = 2, songs = songs)
    }

    override suspend fun songEvent(
        songId: String,
        childId: String?,
        kind: String,
        channel: String?,
    ): KSongEventReply {
        // The channel is appended only when non-null, e.g. "event:s1:like:x".
        calls += "event:$songId:$kind${channel?.let { ":$it" }.orEmpty()}"
        val key = "$childId:$songId"
        val before = likes[songId] ?: 3
        // Idempotent like/unlike — a double-tap or a replay must not inflate
        // the count.
        when (kind) {
            "like" -> if (liked.add(key)) likes[songId] = before + 1
            "unlike" -> if (liked.remove(key)) likes[songId] = (before - 1).coerceAtLeast(0)
            else -> Unit // Other kinds leave the tally unchanged.
        }
        // Every kind is accepted, including ones that changed nothing.
        return KSongEventReply(
            ok = true,
            likes = likes[songId] ?: before,
            liked = key in liked,
        )
    }
}
