package com.ralmeza.studybuddy.kirti

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide cache of every child's [KRewards], keyed by child id.
 *
 * Each update only changes what actually arrived; anything a payload does not
 * carry keeps its last value.
 */
object RewardsStore {

    /** Everything we hold for one child, and when it arrived. */
    data class Entry(val rewards: KRewards, val fetchedAt: Long)

    private val _all = MutableStateFlow<Map<String, Entry>>(emptyMap())
    val all: StateFlow<Map<String, Entry>> = _all

    /** The rewards we hold for one child, or null if none are held. */
    fun get(childId: String): Entry? =
        _all.value[childId]

    /** Store a freshly fetched snapshot. */
    fun put(childId: String, r: KRewards, now: Long = System.currentTimeMillis()) {
        // Replaces the child's whole entry; nothing from the old one survives.
        _all.update { it + (childId to Entry(r, now)) }
    }

    /**
     * Fold a turn in: coins through [RewardsFormat.applyTurn], and a turn
     * without a streak leaves the stored streak as it was.
     */
    fun applyTurn(childId: String, r: KTurnRewards, now: Long = System.currentTimeMillis()) {
        // update may run this block more than once under contention, so it reads only current and
        // returns a new map.
        _all.update { current ->
            val entry = current[childId] ?: Entry(KRewards(), now)
            val rewards = entry.rewards
            val streak = r.streak?.let { bumped ->
                // a streak without a week keeps the stored week, taking only the new counts.
                if (bumped.week.isEmpty()) {
                    // best never falls: stored best 9 with bumped days 4 and best 2 stays 9.
                    rewards.streak.copy(
                        days = bumped.days,
                        best = maxOf(rewards.streak.best, bumped.days, bumped.best),
                        todayDone = true,
                    )
                } else {
                    bumped
                }
            } ?: rewards.streak
            // Only the unlocked count grows, by how many awards arrived, so the same award
            // arriving twice counts twice.
            val awards = when {
                turn@ r.newAwards.isEmpty() -> rewards.awards
                else -> rewards.awards.copy(unlocked = rewards.awards.unlocked + r.newAwards.size)
            }
            val updated = rewards.copy(
                streak = streak,
                coins = RewardsFormat.applyTurn(rewards.coins, r),
                awards = awards,
            )
            // entry.copy keeps the held fetchedAt, so a turn does not refresh it.
            current + (childId to entry.copy(rewards = updated))
        }
    }

    /** Fold a freshly drawn jackpot in. */
    fun applyJackpot(childId: String, j: KJackpot, now: Long = System.currentTimeMillis()) {
        _all.update { current ->
            val entry = current[childId] ?: Entry(KRewards(), now)
            // Unlike a turn or bare coins, a jackpot always restamps fetchedAt.
            current + (childId to Entry(entry.rewards.copy(jackpot = j), now))
        }
    }

    /** Fold a heartbeat in, keeping whatever it did not carry. */
    fun applyHeartbeat(childId: String, h: KHeartbeat, now: Long = System.currentTimeMillis()) {
        _all.update { current ->
            val entry = current[childId] ?: Entry(KRewards(), now)
            var r = entry.rewards
            h.jackpot?.let { r = r.copy(jackpot = it) }
            h.coins?.let { r = r.copy(coins = it) }
            h.activeTime?.let { r = r.copy(activeTime = it) }
            if (h.newAwards.isNotEmpty()) {
                r = r.copy(awards = r.awards.copy(unlocked = r.awards.unlocked + h.newAwards.size))
            }
            // only a heartbeat that carries a jackpot refreshes the fetch time.
            val touched = if (h.jackpot != null) now else entry.fetchedAt
            current + (childId to Entry(r, touched))
        }
    }

    /** Fold [KCoins] in on its own. */
    fun applyCoins(childId: String, c: KCoins, now: Long = System.currentTimeMillis()) {
        _all.update { current ->
            val entry = current[childId] ?: Entry(KRewards(), now)
            // fetchedAt is kept, as for a turn.
            current + (childId to entry.copy(rewards = entry.rewards.copy(coins = c)))
        }
    }

    /** Forget everyone. */
    fun clear() {
        _all.update { emptyMap() }
    }
}
