package com.ralmeza.studybuddy.kirti

import android.content.Context
import com.ralmeza.studybuddy.ui.design.CHARACTERS
import com.ralmeza.studybuddy.ui.design.INTERESTS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps a child's "likes" in one place.
 *
 *  • [push] writes a child's likes to the server profile.
 *  • [setLocal] stores locally known likes; [fillServer] backfills them into the
 *    server profile when it has none yet.
 *  • [sectionTitle] and [sectionItems] build the shared "X likes" section.
 */
object LikesSync {

    /**
     * SupervisorJob keeps one failed push from cancelling the scope, so later pushes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Locally known likes by child id. */
    @Volatile private var local: Map<String, List<String>> = emptyMap()

    fun setLocal(byChild: Map<String, List<String>>) { local = byChild }

    fun localOf(childId: String): List<String> = local[childId].orEmpty()

    // ── Extract likes from whatever the child said (read aloud / typed) ──────
    fun split(text: String): List<String> =
        text.split(Regex(",|;|&|\\band\\b|\\n", RegexOption.IGNORE_CASE))
            .map { it.trim().trim('.', '!', '"') }
            .filter { it.any(Char::isLetter) }
            .map { it.take(40) }
            .distinct()
            .take(6)

    /** Snap a spoken/typed phrase to a known palette option when it mentions one. */
    fun matchOption(s: String): String {
        val low = s.trim().lowercase()
        // The first option wins, characters before interests; word boundaries stop "cat" matching
        // inside "catch".
        val hit = (CHARACTERS + INTERESTS).firstOrNull { opt ->
            Regex("\\b" + Regex.escape(opt.lowercase()) + "\\b").containsMatchIn(low)
        }
        return hit ?: s.trim().replaceFirstChar { it.uppercase() }
    }

    fun matchOptions(list: List<String>): Set<String> =
        list.filter { it.isNotBlank() }.map(::matchOption).toSet()

    // ── The shared section ────────────────────────────────────────────────────
    /** The section label: "<Child Name> likes", or "Your child likes" when the name is blank. */
    fun sectionTitle(childName: String): String = "${childName.trim().ifBlank { "Your child" }} likes"

    /**
     * Chosen likes for the "X likes" section — characters first, then interests,
     * then any free-typed ones.
     */
    fun sectionItems(chosen: Set<String>): List<String> {
        val all = chosen.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val chars = CHARACTERS.filter { it in all }
        // An option in both palettes is listed once, under characters.
        val ints = INTERESTS.filter { it in all && it !in chars }
        val free = all.filter { it !in CHARACTERS && it !in INTERESTS }
        return chars + ints + free
    }

    // ── Persist to the server profile ─────────────────────────────────────────
    fun push(context: Context, familyId: String?, childId: String, likes: List<String>) {
        // Only the application context is captured, so the background push does not hold on to an
        // Activity.
        val app = context.applicationContext
        scope.launch {
            // Push is fire-and-forget: any auth or network failure is swallowed and nothing is
            // reported.
            runCatching {
                KirtiServices.ensureAuth(familyId)
                val api = KirtiServices.api(app)
                val cur = api.profile(childId)
                // The server is written only when its list differs, but at most 20 likes are sent.
                if (cur.likes != likes) {
                    api.saveProfile(childId, cur.copy(likes = likes.take(20)))
                }
            }
        }
    }

    /**
     * Backfill the server profile from the local record — only when the server
     * has no likes yet, so it never overwrites existing server likes.
     */
    suspend fun fillServer(api: KirtiApi, childId: String) {
        val mine = localOf(childId)
        // With no local likes, no request is made.
        if (mine.isEmpty()) return
        runCatching {
            val cur = api.profile(childId)
            if (cur.likes.isEmpty()) {
                api.saveProfile(childId, cur.copy(likes = mine.take(20)))
            }
        }
    }
}
