/*
 * Compose screens for a child's saved activities: two navigation routes, a list grouped by
 * activity type, tappable tiles, picture loading and a detail view. Each route reads childId, an
 * optional clientId and a parent flag. When the flag is set, the screen is wrapped in ParentOnly,
 * which is given popBackStack as its first argument. The list screen refreshes the repository once
 * per child and renders from the shared app state. The tiles and the detail card both draw their
 * picture through ActivityPicture. That picture is either a preloaded bitmap or one loaded from
 * ActivityRepo. The detail screen finds its record in the same state and lets a parent delete it
 * after a second confirming tap.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.ralmeza.studybuddy.activities.ActivityRecord
import com.ralmeza.studybuddy.activities.ActivityRepo
import com.ralmeza.studybuddy.activities.ActivityRules
import com.ralmeza.studybuddy.activities.ActivityTypes
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Heading
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.ScreenFrame
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space
import kotlinx.coroutines.launch

/** Routes for the activities list and a single activity. */
fun NavGraphBuilder.activityRoutes(nav: NavHostController) {
    // Both routes share these arguments. Because parent defaults to false, a route without the
    // ?parent= query part opens the child's view.
    val args = listOf(
        navArgument("childId") { type = NavType.StringType },
        navArgument("parent") { type = NavType.BoolType; defaultValue = false },
    )
    // The list route is keyed only by childId.
    composable(
        "activities/{childId}?parent={parent}",
        arguments = args,
    ) { entry ->
        val childId = entry.arguments?.getString("childId").orEmpty()
        // A missing parent argument falls back to false here as well, so the unwrapped child
        // screen is used.
        val parent = entry.arguments?.getBoolean("parent") ?: false
        // In parent mode, the screen gets true for parent and is wrapped in ParentOnly. Otherwise
        // it renders directly with false.
        if (parent) ParentOnly({ nav.popBackStack() }) { ActivitiesScreen(childId, true, nav) }
        else ActivitiesScreen(childId, false, nav)
    }

    // The detail route adds clientId to the shared arguments. Together with childId, it identifies
    // one record in app state.
    composable(
        "activities/{childId}/item/{clientId}?parent={parent}",
        arguments = args + navArgument("clientId") { type = NavType.StringType },
    ) { entry ->
        val childId = entry.arguments?.getString("childId").orEmpty()
        val clientId = entry.arguments?.getString("clientId").orEmpty()
        // This is read the same way as in the list route, so both screens agree on the mode.
        val parent = entry.arguments?.getBoolean("parent") ?: false
        if (parent) ParentOnly({ nav.popBackStack() }) { ActivityDetailScreen(childId, clientId, true, nav) }
        else ActivityDetailScreen(childId, clientId, false, nav)
    }
}

/**
 * Container for the list: it looks up the child's name, triggers a refresh and hands filtered
 * records to the stateless ActivitiesBody.
 */
@Composable
fun ActivitiesScreen(childId: String, parent: Boolean, nav: NavHostController) {
    val context = LocalContext.current
    val app = rememberAppViewModel()
    // The view model or its state can be null. In that case the activity list falls back to empty
    // and childName stays null.
    val state = app?.state?.collectAsState()?.value
    val childName = state?.children?.firstOrNull { it.id == childId }?.name
    // This starts true, so an empty list reads as still loading until the first refresh finishes.
    var syncing by remember { mutableStateOf(true) }

    // This runs once per childId. runCatching swallows a failed refresh, so syncing is cleared on
    // both success and failure and the loading text never sticks.
    LaunchedEffect(childId) {
        runCatching { ActivityRepo.refresh(context, childId) }
        syncing = false
    }

    // Records come from app state rather than from the refresh call. The refresh is expected to
    // update that state, which then recomposes this screen.
    val activities = ActivityRules.forChild(state?.activities ?: emptyList(), childId)
    ScreenFrame {
        TopRow(if (parent) "Activities" else "My activities", { nav.popBackStack() })
        // The parent heading shows the looked-up name.
        // Only the child view gets an onDraw action, so only children see the draw button.
        ActivitiesBody(
            list = activities,
            childName = childName,
            parent = parent,
            syncing = syncing,
            onOpen = { record -> nav.navigate(ActivityRoutes.detail(childId, record.clientId, parent)) },
            onDraw = if (parent) null else { { nav.navigate(KirtiRules.Routes.draw(childId)) } },
        )
    }
}

/** Stateless body for Activities. */
@Composable
fun ActivitiesBody(
    list: List<ActivityRecord>,
    childName: String?,
    parent: Boolean,
    syncing: Boolean = false,
    onOpen: (ActivityRecord) -> Unit,
    onDraw: (() -> Unit)? = null,
    thumbnails: Map<String, android.graphics.Bitmap>? = null,
) {
    // The parent heading uses the given name, or "Your child" when it is null.
    Heading(
        if (parent) "${childName ?: "Your child"}'s activities" else "My activities",
        if (parent) "Drawings and more, newest first." else "Everything you made. Tap one to see it big!",
    )
    // The empty card's message checks syncing first, so a parent sees the loading text until
    // syncing is cleared.
    if (list.isEmpty()) {
        Pastel(BrandTokens.lilac, modifier = Modifier.testTag("activities-empty")) {
            Text(
                text = when {
                    syncing -> "Looking for your activities…"
                    parent -> "Nothing yet. Drawings appear here when they are finished."
                    else -> "Nothing here yet. Draw a picture and it will be kept here!"
                },
                style = MaterialTheme.typography.bodyLarge, color = BrandTokens.ink,
            )
        }
    }
    (ActivityTypes.all.map { it.id } + list.map { it.type })
        .distinct()
        .forEach { typeId ->
            val items = list.filter { it.type == typeId }
            // Sections follow ActivityTypes.all first, then any extra types found in the list,
            // with duplicates removed. For example, if all gives a and b and the list holds types
            // c and a, the order is a, b, c. Section b is then skipped because it has no items.
            if (items.isNotEmpty()) {
                val type = ActivityTypes.of(typeId)
                Text(
                    "${type.emoji} ${type.plural}",
                    style = MaterialTheme.typography.titleLarge, color = BrandTokens.ink,
                    fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("activities-section-$typeId"),
                )
                // Items are laid out two per row. Five items give rows of 2, 2 and 1.
                items.chunked(2).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.M),
                        verticalAlignment = Alignment.Top,
                    ) {
                // Passing any thumbnails map marks every tile as preloaded. A record without an
                // entry in the map then shows its emoji instead of loading from the repository.
                row.forEach { record ->
                    ActivityTile(record, Modifier.weight(1f), thumbnails?.get(record.clientId), thumbnails != null) { onOpen(record) }
                }
                // A lone last tile still takes only half the width, because this spacer fills the
                // other weighted slot.
                if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    if (onDraw != null) {
        SecondaryButton("🎨 Draw & colour", onClick = onDraw, modifier = Modifier.testTag("activities-draw"))
    }
}

@Composable
private fun ActivityTile(
    record: ActivityRecord,
    modifier: Modifier,
    bitmap: android.graphics.Bitmap?,
    preloaded: Boolean,
    onClick: () -> Unit,
) {
    val type = ActivityTypes.of(record.type)
    // mergeDescendants makes the whole tile one accessible button, announced as type label, title
    // and day.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .border(1.dp, BrandTokens.line, RoundedCornerShape(20.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(Space.S)
            .semantics(mergeDescendants = true) { contentDescription = "${type.label}: ${record.title}, ${ActivityRules.dayLabel(record.createdAt)}" }
            .testTag("activity-tile"),
        verticalArrangement = Arrangement.spacedBy(Space.XS),
    ) {
        ActivityPicture(record, Modifier.fillMaxWidth().aspectRatio(1f), maxSide = 360, preloaded = preloaded, bitmap = bitmap)
        // A blank title falls back to the type label.
        Text(record.title.ifBlank { type.label }, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = BrandTokens.ink, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ActivityRules.dayLabel(record.createdAt), modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, maxLines = 1, color = BrandTokens.inkSoft)
            // The pending marker shows while the record's uploaded flag is false.
            if (!record.uploaded) Text("\u2601\ufe0e saving", maxLines = 1, style = MaterialTheme.typography.labelSmall, color = BrandTokens.inkSoft, modifier = Modifier.testTag("activity-pending"))
        }
    }
}

@Composable
private fun ActivityPicture(record: ActivityRecord, modifier: Modifier, maxSide: Int, bitmap: android.graphics.Bitmap? = null, preloaded: Boolean = false) {
    val context = LocalContext.current
    val type = ActivityTypes.of(record.type)
    // A preloaded bitmap is shown as given; otherwise the picture is loaded from the repository.
    val loaded = if (preloaded) bitmap else produceState<android.graphics.Bitmap?>(
        null,
        record.clientId, record.localPath, record.imageUrl,
    ) {
        // produceState starts at null and reruns when clientId, localPath or imageUrl change.
        // Types without an image, and any load failure, leave null, which shows the emoji
        // placeholder.
        value = if (!type.hasImage) null else runCatching { ActivityRepo.bitmap(context, record, maxSide) }.getOrNull()
    }.value
    Box(modifier.clip(RoundedCornerShape(14.dp)).background(BrandTokens.lilac), contentAlignment = Alignment.Center) {
        if (loaded != null) Image(loaded.asImageBitmap(), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        else Text(type.emoji, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
    }
}

@Composable
fun ActivityDetailScreen(childId: String, clientId: String, parent: Boolean, nav: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = rememberAppViewModel()?.state?.collectAsState()?.value
    // The record must match both clientId and childId, so a clientId paired with another child's
    // id finds nothing.
    val record = state?.activities?.firstOrNull { it.clientId == clientId && it.childId == childId }
    var confirm by remember { mutableStateOf(false) }
    ScreenFrame {
        // A null record or a blank title falls back to "Activity".
        TopRow(record?.title?.takeIf { it.isNotBlank() } ?: "Activity", { nav.popBackStack() })
        // The early return skips the body and the delete controls when there is no record.
        if (record == null) { Text("This activity is not here any more.", style = MaterialTheme.typography.bodyLarge, color = BrandTokens.ink); return@ScreenFrame }
        ActivityDetailBody(record)
        if (parent) {
            if (confirm) {
                // Deletion runs in the composition's coroutine scope. The screen is popped only
                // after ActivityRepo.delete returns.
                PrimaryButton("Yes, delete it", Modifier.testTag("activity-delete-yes"), loading = false, onClick = { scope.launch { ActivityRepo.delete(context, record); nav.popBackStack() } })
                TextButton(onClick = { confirm = false }) { Text("Cancel") }
            } else TextButton(onClick = { confirm = true }, modifier = Modifier.testTag("activity-delete")) { Text("Delete") }
        }
    }
}

/** Stateless detail card for one activity. */
@Composable
fun ActivityDetailBody(r: ActivityRecord, bitmap: android.graphics.Bitmap? = null, preloaded: Boolean = false) {
    val type = ActivityTypes.of(r.type)
    // The detail picture is requested at up to 1024 on its longest side, against 360 for tiles.
    // The keys are the same, so each size loads separately.
    ActivityPicture(r, Modifier.fillMaxWidth().aspectRatio(1f).testTag("activity-picture"), maxSide = 1024, bitmap = bitmap, preloaded = preloaded)
    Pastel(Color.White, modifier = Modifier.testTag("activity-details")) {
        Text("${type.emoji} ${r.title.ifBlank { type.label }}", style = MaterialTheme.typography.titleLarge, color = BrandTokens.ink, fontWeight = FontWeight.Bold)
        Text(ActivityRules.dayLabel(r.createdAt), style = MaterialTheme.typography.bodyMedium, color = BrandTokens.inkSoft)
        // ActivityRules.details supplies extra lines, each shown as its own paragraph.
        ActivityRules.details(r).forEach { Text(it, style = MaterialTheme.typography.bodyLarge, color = BrandTokens.ink) }
        if (!r.uploaded) Text("Saved on this phone. It goes to your family's account when the internet is on.", style = MaterialTheme.typography.bodySmall, color = BrandTokens.inkSoft)
    }
}
