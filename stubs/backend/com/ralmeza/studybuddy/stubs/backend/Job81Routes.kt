// Stand-in backend (see TestBackend.kt): the endpoints of kirti/HttpJob81Api — a child's insights over
// a date range (from the active time and marked attempts held here), the parent's per-question
// overrides, and the song list with likes and plays.
package com.ralmeza.studybuddy.stubs.backend

import com.ralmeza.studybuddy.kirti.KInsightDay
import com.ralmeza.studybuddy.kirti.KInsightTotals
import com.ralmeza.studybuddy.kirti.KInsights
import com.ralmeza.studybuddy.kirti.KOverride
import com.ralmeza.studybuddy.kirti.KQuestion
import com.ralmeza.studybuddy.kirti.KSong
import com.ralmeza.studybuddy.kirti.KSongEventReply
import com.ralmeza.studybuddy.kirti.KSongs
import java.time.LocalDate

object Job81Routes {
    class State {
        /** The song list (set by tests); likes and plays are counted here. */
        val songs = ArrayList<KSong>()
        val likes = HashMap<String, MutableSet<String>>()   // song id -> children who like it
        val plays = HashMap<String, Int>()
    }

    private val st get() = TestBackend.state.job81

    fun register(r: Router) {
        r.route("GET", "/api/insights/children/{c}") { c ->
            val from = runCatching { LocalDate.parse(c.query["from"]) }.getOrNull() ?: return@route fail(400, "bad_range")
            val to = runCatching { LocalDate.parse(c.query["to"]) }.getOrNull() ?: return@route fail(400, "bad_range")
            if (to < from) return@route fail(400, "bad_range")
            reply(KInsights.serializer(), insights(c.param("c"), from, to))
        }
        r.route("POST", "/api/kirti/homework/{hw}/questions/{q}/override") { c ->
            setOverride(c, KOverride(c.bool("correct") ?: true, now(), c.str("by") ?: "parent", c.str("note")))
        }
        r.route("DELETE", "/api/kirti/homework/{hw}/questions/{q}/override") { c -> setOverride(c, null) }
        r.route("GET", "/api/kirti/songs") { c -> reply(KSongs.serializer(), KSongs(1, st.songs.map { view(it, c.query["childId"]) })) }
        r.route("POST", "/api/kirti/songs/{s}/events") { c ->
            val song = st.songs.firstOrNull { key(it) == c.param("s") } ?: return@route fail(404, "not_found")
            val likers = st.likes.getOrPut(key(song)) { HashSet() }
            val childId = c.str("childId")
            when (c.str("kind")) {
                "like" -> childId?.let { likers += it }
                "unlike" -> childId?.let { likers -= it }
                "play" -> st.plays.merge(key(song), 1, Int::plus)
            }
            reply(KSongEventReply.serializer(), KSongEventReply(true, likers.size, childId?.let { it in likers }))
        }
    }

    private fun key(s: KSong) = s.id ?: s.videoId

    private fun view(s: KSong, childId: String?) = s.copy(
        liked = childId != null && childId in st.likes[key(s)].orEmpty(), likes = st.likes[key(s)].orEmpty().size, plays = st.plays[key(s)] ?: 0,
    )

    private fun setOverride(c: Call, override: KOverride?): Reply {
        val h = TestBackend.state.kirti.homework[c.param("hw")] ?: return fail(404, "not_found")
        val i = h.questions.indexOfFirst { it.id == c.param("q") }.takeIf { it >= 0 } ?: return fail(404, "not_found")
        h.questions[i] = h.questions[i].copy(override = override)
        // The last marked attempt carries the override too, and its score follows it.
        h.attempts.lastIndex.takeIf { it >= 0 }?.let { a ->
            val items = h.attempts[a].items.map { if (it.questionId == c.param("q")) it.copy(override = override) else it }
            val right = items.count { (it.override?.correct ?: it.correct) == true }
            h.attempts[a] = h.attempts[a].copy(items = items, score = right.toDouble(),
                percent = if (items.isEmpty()) h.attempts[a].percent else right * 100.0 / items.size)
        }
        return reply(KQuestion.serializer(), h.questions[i])
    }

    private fun insights(childId: String, from: LocalDate, to: LocalDate): KInsights {
        val active = RewardsRoutes.activeSeconds(childId)
        val days = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }
            .map { KInsightDay(it.toString(), (active[it] ?: 0) / 60.0) }.toList()
        val inRange = TestBackend.state.kirti.homework.values.filter {
            it.childId == childId && LocalDate.parse(it.createdAt.substring(0, 10)) in from..to
        }
        val items = inRange.flatMap { it.attempts.lastOrNull()?.items.orEmpty() }
        val right = items.count { (it.override?.correct ?: it.correct) == true }
        val improved = inRange.count { h -> h.report?.improvement?.let { it.to > it.from } == true }
        val rewards = inRange.count { it.decision?.rewardId != null } +
            TestBackend.state.rewards.requests.count { it.childId == childId && it.status == "approved" }
        return KInsights(from.toString(), to.toString(), days, KInsightTotals(days.sumOf { it.minutes }, right, items.size - right, improved, rewards))
    }
}
