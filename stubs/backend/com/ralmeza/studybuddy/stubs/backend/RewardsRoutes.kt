// Stand-in backend (see TestBackend.kt): the reward endpoints of kirti/HttpKirtiApi under /api/rewards —
// coins, streaks, the active-time jackpot, awards, the parent's shop and the children's requests,
// all kept per child (shop items per family) in memory.
package com.ralmeza.studybuddy.stubs.backend

import com.ralmeza.studybuddy.kirti.KActiveTime
import com.ralmeza.studybuddy.kirti.KAward
import com.ralmeza.studybuddy.kirti.KAwardBrief
import com.ralmeza.studybuddy.kirti.KAwardCount
import com.ralmeza.studybuddy.kirti.KAwardRule
import com.ralmeza.studybuddy.kirti.KChildShop
import com.ralmeza.studybuddy.kirti.KCoins
import com.ralmeza.studybuddy.kirti.KHeartbeat
import com.ralmeza.studybuddy.kirti.KJackpot
import com.ralmeza.studybuddy.kirti.KRewards
import com.ralmeza.studybuddy.kirti.KShopItem
import com.ralmeza.studybuddy.kirti.KShopRequest
import com.ralmeza.studybuddy.kirti.KShopRequested
import com.ralmeza.studybuddy.kirti.KStreak
import com.ralmeza.studybuddy.kirti.KStreakDay
import com.ralmeza.studybuddy.kirti.KTurnRewards
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject

object RewardsRoutes {
    class Child {
        var coins = KCoins()
        val doneDays = sortedSetOf<LocalDate>()
        var best = 0
        var sessions = 0
        var answers = 0
        var activeSec = 0                                   // towards the jackpot
        val activeByDay = HashMap<LocalDate, Int>()
        var lastBeat = 0L
        var cooldownUntil: LocalDate? = null
        val unlocked = HashMap<String, String>()            // award id -> unlocked at
    }

    class State {
        val children = HashMap<String, Child>()
        val shop = HashMap<String, MutableList<KShopItem>>() // by family
        val requests = ArrayList<KShopRequest>()
    }

    private const val NEED_SEC = 1800
    private const val PRIZE_GOLD = 10
    private val st get() = TestBackend.state.rewards
    private fun child(id: String) = st.children.getOrPut(id) { Child() }
    private fun family(c: Call) = AccountRoutes.familyOf(c) ?: ""

    /** The awards a child can earn: what is counted and how many it takes. */
    private val catalogue = listOf(
        KAward("first-session", "First session", "🎉", "bronze", KAwardRule("sessions", 1.0), how = "Finish a session with Buddy"),
        KAward("ten-answers", "Ten answers", "✏️", "silver", KAwardRule("answers", 10.0), how = "Answer ten questions"),
        KAward("streak-3", "Three days in a row", "🔥", "silver", KAwardRule("streak", 3.0), how = "Study three days running"),
        KAward("gold-10", "Ten gold coins", "🥇", "gold", KAwardRule("gold", 10.0), how = "Collect ten gold coins"),
    )

    fun register(r: Router) {
        r.route("GET", "/api/rewards/children/{c}") { c -> reply(KRewards.serializer(), summary(c.param("c"))) }
        r.route("GET", "/api/rewards/children/{c}/awards") { c ->
            val ch = child(c.param("c"))
            ok(buildJsonObject {
                put("awards", wire.encodeToJsonElement(ListSerializer(KAward.serializer()), catalogue.map { a ->
                    val have = have(ch, a.rule!!.type)
                    a.copy(unlocked = a.id in ch.unlocked, unlockedAt = ch.unlocked[a.id], progress = buildJsonObject {
                        put("have", kotlinx.serialization.json.JsonPrimitive(have)); put("need", kotlinx.serialization.json.JsonPrimitive(a.rule!!.threshold.toInt()))
                    })
                }))
            })
        }
        r.route("POST", "/api/rewards/children/{c}/heartbeat") { c -> reply(KHeartbeat.serializer(), heartbeat(c.param("c"), c.bool("active") == true)) }
        r.route("GET", "/api/rewards/children/{c}/shop") { c ->
            val id = c.param("c")
            reply(KChildShop.serializer(), KChildShop(items(c).filter { it.active }, st.requests.filter { it.childId == id }, child(id).coins))
        }
        r.route("POST", "/api/rewards/children/{c}/shop/{item}/request") { c ->
            val id = c.param("c")
            val item = items(c).firstOrNull { it.id == c.param("item") && it.active } ?: return@route fail(404, "not_found")
            if (balance(child(id).coins, item.metal) < item.price) return@route fail(402, "not_enough_coins")
            val name = AccountRoutes.children(family(c)).firstOrNull { it["id"].text() == id }?.get("name").text()
            val request = KShopRequest(TestBackend.state.newId("req-"), id, item.id, item.title, item.emoji, item.price, item.metal, "pending", now(), childName = name)
            st.requests += request
            reply(KShopRequested.serializer(), KShopRequested(request, child(id).coins))
        }
        r.route("GET", "/api/rewards/shop") { c -> ok(buildJsonObject { put("items", wire.encodeToJsonElement(ListSerializer(KShopItem.serializer()), items(c))) }) }
        r.route("POST", "/api/rewards/shop") { c ->
            val title = c.str("title")?.takeIf { it.isNotBlank() } ?: return@route fail(400, "title_missing")
            val price = c.num("price")?.toInt()?.takeIf { it > 0 } ?: return@route fail(400, "price_missing")
            val item = KShopItem(TestBackend.state.newId("item-"), title, c.str("emoji") ?: "🎁", price,
                if (c.str("metal") == "silver") "silver" else "gold", true, now())
            items(c) += item
            ok(buildJsonObject { put("item", wire.encodeToJsonElement(KShopItem.serializer(), item)) })
        }
        r.route("DELETE", "/api/rewards/shop/{item}") { c -> if (items(c).removeIf { it.id == c.param("item") }) ok() else fail(404, "not_found") }
        r.route("GET", "/api/rewards/requests") { c ->
            val list = st.requests.filter { c.query["status"] == null || it.status == c.query["status"] }
            ok(buildJsonObject { put("requests", wire.encodeToJsonElement(ListSerializer(KShopRequest.serializer()), list)) })
        }
        r.route("POST", "/api/rewards/requests/{r}/approve") { c -> decide(c.param("r"), true) }
        r.route("POST", "/api/rewards/requests/{r}/decline") { c -> decide(c.param("r"), false) }
    }

    private fun items(c: Call) = st.shop.getOrPut(family(c)) { ArrayList() }

    private fun balance(coins: KCoins, metal: String) = if (metal == "silver") coins.silver - coins.silverDebt else coins.gold

    private fun decide(id: String, approve: Boolean): Reply {
        val i = st.requests.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return fail(404, "not_found")
        val request = st.requests[i]
        if (request.status != "pending") return fail(409, "already_decided")
        if (approve) {
            val ch = child(request.childId)
            if (balance(ch.coins, request.metal) < request.price) return fail(402, "not_enough_coins")
            ch.coins = if (request.metal == "silver") ch.coins.copy(silver = ch.coins.silver - request.price)
            else ch.coins.copy(gold = ch.coins.gold - request.price)
        }
        st.requests[i] = request.copy(status = if (approve) "approved" else "declined", decidedAt = now())
        return ok(buildJsonObject { put("request", wire.encodeToJsonElement(KShopRequest.serializer(), st.requests[i])) })
    }

    fun coins(childId: String): KCoins = child(childId).coins

    /** Takes [n] silver coins; what the child hasn't got becomes debt. Returns the coins and whether debt grew. */
    fun spendSilver(childId: String, n: Int): Pair<KCoins, Boolean> {
        val ch = child(childId)
        val paid = minOf(n, ch.coins.silver)
        ch.coins = ch.coins.copy(silver = ch.coins.silver - paid, silverDebt = ch.coins.silverDebt + (n - paid))
        return ch.coins to (paid < n)
    }

    /** Credits a session's coins (silver pays off debt first), counts answers and sessions, marks the day. */
    fun earn(childId: String, silver: Int, gold: Int, sessionDone: Boolean): JsonElement {
        val ch = child(childId)
        val repay = minOf(silver, ch.coins.silverDebt)
        ch.coins = ch.coins.copy(gold = ch.coins.gold + gold, silver = ch.coins.silver + silver - repay, silverDebt = ch.coins.silverDebt - repay)
        ch.answers++
        var extended = false
        if (sessionDone) {
            ch.sessions++
            extended = ch.doneDays.add(LocalDate.now())
            ch.best = maxOf(ch.best, days(ch))
        }
        val fresh = unlock(ch)
        val streak = if (sessionDone) streak(ch).copy(extended = extended) else null
        return wire.encodeToJsonElement(KTurnRewards.serializer(), KTurnRewards(silver, gold, ch.coins, fresh, streak))
    }

    private fun have(ch: Child, type: String): Int = when (type) {
        "sessions" -> ch.sessions
        "answers" -> ch.answers
        "streak" -> ch.best
        else -> ch.coins.gold
    }

    private fun unlock(ch: Child): List<KAwardBrief> = catalogue.filter { it.id !in ch.unlocked && have(ch, it.rule!!.type) >= it.rule!!.threshold }
        .onEach { ch.unlocked[it.id] = now() }.map { KAwardBrief(it.id, it.title, it.icon, it.tier) }

    private fun days(ch: Child): Int {
        var day = LocalDate.now().let { if (it in ch.doneDays) it else it.minusDays(1) }
        var n = 0
        while (day in ch.doneDays) { n++; day = day.minusDays(1) }
        return n
    }

    private fun streak(ch: Child): KStreak {
        val today = LocalDate.now()
        val week = (6 downTo 0).map { today.minusDays(it.toLong()) }.map {
            KStreakDay(it.toString(), it.dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.ENGLISH), it in ch.doneDays)
        }
        return KStreak(days(ch), ch.best, today in ch.doneDays, week)
    }

    private fun jackpot(ch: Child): KJackpot {
        val until = ch.cooldownUntil
        if (until != null && LocalDate.now() < until) {
            return KJackpot("cooldown", ch.activeSec, NEED_SEC, PRIZE_GOLD, until.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toString())
        }
        if (until != null) { ch.cooldownUntil = null; ch.activeSec = 0 }
        return KJackpot(if (ch.activeSec > 0) "running" else "open", ch.activeSec, NEED_SEC, PRIZE_GOLD, secondsLeft = (NEED_SEC - ch.activeSec).toLong())
    }

    fun activeSeconds(childId: String): Map<LocalDate, Int> = child(childId).activeByDay

    private fun heartbeat(childId: String, active: Boolean): KHeartbeat {
        val ch = child(childId)
        val nowMs = System.currentTimeMillis()
        // Active time is the wall time since the last beat, at most a minute, while the child is active.
        val credited = if (active && ch.lastBeat > 0) ((nowMs - ch.lastBeat) / 1000).toInt().coerceIn(0, 60) else 0
        ch.lastBeat = nowMs
        ch.activeByDay.merge(LocalDate.now(), credited, Int::plus)
        var won = false
        if (jackpot(ch).state != "cooldown") {
            ch.activeSec += credited
            if (ch.activeSec >= NEED_SEC) {
                won = true
                ch.coins = ch.coins.copy(gold = ch.coins.gold + PRIZE_GOLD)
                ch.cooldownUntil = LocalDate.now().plusDays(1)
            }
        }
        return KHeartbeat(jackpot(ch), credited, won, ch.coins, unlock(ch), KActiveTime(ch.activeByDay[LocalDate.now()] ?: 0, credited))
    }

    private fun summary(childId: String): KRewards {
        val ch = child(childId)
        return KRewards(LocalDate.now().toString(), streak(ch), ch.coins, jackpot(ch), KAwardCount(ch.unlocked.size, catalogue.size),
            KActiveTime(ch.activeByDay[LocalDate.now()] ?: 0))
    }
}
