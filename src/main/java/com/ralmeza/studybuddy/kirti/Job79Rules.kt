package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Pure rules for hints, debt, songs, page lookup, zoom and cheers, free of UI code. */
object Job79Rules {

    /** The warning line of the hint confirmation: what the child gives up by taking a hint. */
    const val WARNING = "You won't earn coins for this question."

    /** Label, enabled state and next hint level for the hint button. */
    data class HintButton(val label: String, val enabled: Boolean, val nextLevel: Int)

    /**
     * used counts hints already taken. 0 gives "💡 Hint" at level 1, and 1 gives "💡 Hint 2". With
     * maxLevel 3, used 3 disables the button with nextLevel 4. A maxLevel below 1 acts as 1.
     */
    fun hintButton(used: Int, maxLevel: Int = 3): HintButton {
        val next = used + 1
        return when {
            next > maxLevel.coerceAtLeast(1) ->
                HintButton(label = "No more hints", enabled = false, nextLevel = next)
            next == 1 -> HintButton("💡 Hint", true, 1)
            else -> HintButton("💡 Hint $next", true, next)
        }
    }

    /** Confirm line shown before spending silver on a hint. */
    const val HINT_CONFIRM = "A hint costs 1 silver. Use one?"

    /** Debt line, shown only while something is owed. */
    fun debtLine(c: KCoins?): String? =
        c?.owed?.takeIf { it > 0 }?.let { "You owe $it silver - your next right answer pays it back" }

    /** The silver chip reads "-owed" while silver is non-negative and something is owed; otherwise the plain balance. */
    fun silverText(c: KCoins): String = if (c.silver >= 0 && c.owed > 0) "-${c.owed}" else "${c.silver}"

    /** Picks the song after [lastId] among songs with a video id, wrapping around;
     *  an unknown [lastId] starts at the first one. */
    fun nextSong(songs: List<KSong>, lastId: String?): KSong? {
        val list = songs.filter { it.videoId.isNotBlank() }
        if (list.isEmpty()) return null
        val i = list.indexOfFirst { it.videoId == lastId }
        // With three songs and lastId on the third, (2 + 1) % 3 wraps back to the first.
        return list[if (i < 0) 0 else (i + 1) % list.size]
    }

    /** Player error codes treated as "this video can't be played here". */
    fun embedBlocked(code: Int): Boolean = code in setOf(2, 5, 100, 101, 150, 152, 153)

    fun clock(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        // 125 seconds reads "⏱ 2:05". Negative input shows 0:00.
        return "⏱ ${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    /** Maps a region's page (a 1-based number or a page id) to a 0-based index into [pages].
     *  Page 0 maps to 0; an out-of-range or unknown page gives null. Without a page,
     *  a single-page list resolves to 0. */
    fun pageFor(region: KRegion?, pages: List<KPage>): Int? {
        if (pages.isEmpty()) return null
        val p = region?.page as? JsonPrimitive ?: return if (pages.size == 1) 0 else null
        // intOrNull parses the content, so a quoted "2" is also taken as a page number. With 2
        // pages, page 3 gives null.
        p.intOrNull?.let { n ->
            return if (n == 0) 0 else (n - 1).takeIf { it in pages.indices }
        }
        val id = p.content
        return pages.indexOfFirst { it.id == id }.takeIf { it >= 0 }
    }

    /** Returns the region only if it has positive size and lies within the unit page
     *  (0.01 tolerance); NaN fails every comparison, so NaN regions give null. */
    fun validRegion(r: KRegion?): KRegion? =
        if (r == null || !(r.w > 0.01) || !(r.h > 0.01) || !(r.x >= -0.01) || !(r.y >= -0.01) ||
            !(r.x + r.w <= 1.01) || !(r.y + r.h <= 1.01)) null else r

    /** Scale and pan that bring the region's center to the box center. The scale is the
     *  smaller of the two fitting scales, floored at [minScale] when the (height-weighted)
     *  region fits the box height, then kept within 1..[maxScale]. Invalid input gives (1, 0, 0). */
    fun zoomTo(
        r: KRegion?,
        fitW: Float, fitH: Float,        // content size at scale 1
        boxW: Float, boxH: Float,
        maxScale: Float = 4f,
        /** Floor applied when the weighted region height fits the box. */
        minScale: Float = 1.8f,
        /** Weight on the region's height when choosing the scale. */
        heightFactor: Float = 2.5f,
    ): Triple<Float, Float, Float> {   // scale, tx, ty
        val rr = validRegion(r)
        if (rr == null || fitW <= 0f || fitH <= 0f || boxW <= 0f || boxH <= 0f) return Triple(1f, 0f, 0f)
        val rw = (rr.w * fitW).toFloat()
        // Example: fitW 400, fitH 600, box 400 x 600, region w 0.5 and h 0.1. Then rw is 200 and
        // rh is 60 x 2.5 = 150. base is min(2, 4) = 2, which is above the 1.8 floor, so the scale
        // is 2.
        val rh = (rr.h * fitH).toFloat() * heightFactor
        val base = minOf(boxW / rw, boxH / rh)
        val scale = (if (rh <= boxH) maxOf(base, minScale) else base).coerceIn(1f, maxScale)
        // region center -> window center
        val tx = -((rr.x + rr.w / 2 - 0.5).toFloat() * fitW) * scale
        val ty = -((rr.y + rr.h / 2 - 0.5).toFloat() * fitH) * scale
        val (ctx, cty) = clampPan(tx, ty, scale, fitW, fitH, boxW, boxH)
        return Triple(scale, ctx, cty)
    }

    /** Limits the pan on each axis to half the difference between the zoomed content size and the box. */
    fun clampPan(tx: Float, ty: Float, scale: Float, fitW: Float, fitH: Float, boxW: Float, boxH: Float): Pair<Float, Float> {
        // At scale 2 with fitW 400 and boxW 400, the limit is |800 - 400| / 2 = 200, so the -200
        // above stays.
        val mx = kotlin.math.abs(fitW * scale - boxW) / 2f
        val my = kotlin.math.abs(fitH * scale - boxH) / 2f
        return tx.coerceIn(-mx, mx) to ty.coerceIn(-my, my)
    }

    /** Adds one cheer when [next] has a correct verdict and differs from [previous]. */
    fun cheers(count: Int, previous: KTurn?, next: KTurn): Int =
        if (next.verdict == "correct" && next !== previous && next != previous) count + 1 else count

    /** The hint confirm is shown only if it hasn't been confirmed this session. */
    fun confirmHint(confirmedThisSession: Boolean): Boolean = !confirmedThisSession
}
