package com.ralmeza.studybuddy.kirti.ui

import android.content.Context
import android.graphics.Bitmap
import com.ralmeza.studybuddy.activities.ActivityRepo
import com.ralmeza.studybuddy.kirti.KPageUpload
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.RewardsStore

/** Best-effort reward refresh; silently keeps any stale figures on failure. */
internal suspend fun fetchAndStoreRewards(api: KirtiApi, childId: String) {
    // Any exception from rewards() becomes null, so put() is skipped and RewardsStore keeps
    // whatever it already held for childId. The store changes only when a fetch succeeds.
    runCatching { api.rewards(childId) }.getOrNull()?.let { RewardsStore.put(childId, it) }
}

/** Wraps [ActivityRepo.finish], surfacing failure as a [Result] instead of throwing. */
internal suspend fun finishActivity(context: Context, id: String, extra: Map<String, String>): Result<Unit> =
    runCatching { ActivityRepo.finish(context, id, extra) }

/** Renders the page thumbnail bitmap. */
internal suspend fun makeThumbnail(draft: PageDraft): Bitmap = Pages.thumbnail(draft, 1400)

/** PNG-encodes a bitmap. */
internal suspend fun encodePng(bmp: Bitmap): ByteArray = ActivityRepo.pngFor(bmp)

/** Encodes a page draft for upload. */
internal suspend fun encodePage(draft: PageDraft): KPageUpload = Pages.encode(draft)
