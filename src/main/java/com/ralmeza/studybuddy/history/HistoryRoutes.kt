/*
 * Wires three History screens into navigation. HistoryRoutes holds the route patterns, the
 * builders for them and the API choice, historyRoutes registers the screens, and one private
 * composable backs each screen. The list and detail screens treat the viewer as a parent only when
 * the `parent` argument and KirtiServices.parentUnlocked are both true. They pass that combined
 * flag on when they open the detail screen. The list screen hands loading to a HistoryController.
 * The detail and off-topic screens keep their own state and fill it in a LaunchedEffect keyed on
 * their id. Each screen calls ensureAuth before it declares its own load effect.
 */
package com.ralmeza.studybuddy.history

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.ui.QuestionPicture
import com.ralmeza.studybuddy.kirti.ui.ServerPage
import com.ralmeza.studybuddy.kirti.ui.ZoomDialog
import com.ralmeza.studybuddy.kirti.ui.rememberAppViewModel
import com.ralmeza.studybuddy.ui.usage.UsageTop
import com.ralmeza.studybuddy.wire.KirtiFeed
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Nav route patterns + arg builders. The builders must produce strings matching these patterns.
 */
object HistoryRoutes {
    /**
     * historyRoutes repeats these three patterns as literals instead of using these constants, so
     * any change to a pattern must be made in both places.
     */
    const val LIST = "ux3/history/{childId}?parent={parent}"
    const val DETAIL = "ux3/homework/{homeworkId}?parent={parent}"
    const val OFFTOPIC = "ux3/offtopic/{childId}"

    /**
     * For example, list("c1", true) gives "ux3/history/c1?parent=true", which LIST matches with
     * parent read as a Boolean.
     */
    fun list(childId: String, parent: Boolean): String = "ux3/history/$childId?parent=$parent"

    fun detail(homeworkId: String, parent: Boolean): String = "ux3/homework/$homeworkId?parent=$parent"

    fun offTopic(childId: String): String = "ux3/offtopic/$childId"

    /**
     * Volatile so that a value written from any thread is seen by the next api call. While it is
     * null, api builds a new HttpHistoryApi on every call.
     */
    @Volatile var apiOverride: HistoryApi? = null

    /** Returns [apiOverride] when set, otherwise the HTTP API at the configured base URL. */
    fun api(context: Context): HistoryApi =
        apiOverride ?: HttpHistoryApi(KirtiServices.baseUrl(context.applicationContext))
}

/** Registers the History screens into the ux3 graph.
 *  ux3/history/{childId}?parent={parent}            -> list + off-topic strip
 *  ux3/homework/{homeworkId}?parent={parent}        -> detail + transcript
 *  ux3/offtopic/{childId}                           -> off-topic conversations
 *  The list shows a usage read-out; the detail offers an unlocked parent the report. */
fun NavGraphBuilder.historyRoutes(nav: NavHostController) {
    // parent defaults to false when the query is absent. A missing childId becomes an empty string
    // instead of null.
    composable(
        "ux3/history/{childId}?parent={parent}",
        arguments = listOf(
            navArgument("childId") { type = NavType.StringType },
            navArgument("parent") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { entry ->
        HistoryListRoute(
            childId = entry.arguments?.getString("childId") ?: "",
            parent = entry.arguments?.getBoolean("parent") ?: false,
            nav = nav,
        )
    }
    composable(
        "ux3/homework/{homeworkId}?parent={parent}",
        arguments = listOf(
            navArgument("homeworkId") { type = NavType.StringType },
            navArgument("parent") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { entry ->
        HomeworkDetailRoute(
            homeworkId = entry.arguments?.getString("homeworkId") ?: "",
            parent = entry.arguments?.getBoolean("parent") ?: false,
            nav = nav,
        )
    }
    // This route takes no parent argument; OffTopicRoute checks the unlock itself.
    composable(
        "ux3/offtopic/{childId}",
        arguments = listOf(navArgument("childId") { type = NavType.StringType }),
    ) { entry ->
        OffTopicRoute(
            childId = entry.arguments?.getString("childId") ?: "",
            nav = nav,
        )
    }
}

/**
 * Returns "Your child" when there is no view model or when no child in its state has a matching
 * id.
 */
@Composable private fun childName(id: String?): String {
    val vm = rememberAppViewModel()
    val s = vm?.state?.collectAsState()?.value
    return s?.children?.firstOrNull { it.id == id }?.name ?: "Your child"
}

/**
 * Keyed on Unit, so this runs once while the screen stays in composition. It uses the familyId
 * read at that moment, so a later change to familyId does not run it again.
 */
@Composable private fun ensureAuth() {
    val vm = rememberAppViewModel()
    LaunchedEffect(Unit) { KirtiServices.ensureAuth(vm?.state?.value?.familyId) }
}

@Composable private fun HistoryListRoute(childId: String, parent: Boolean, nav: NavHostController) {
    val context = LocalContext.current
    val unlocked = parent && KirtiServices.parentUnlocked
    // Keyed on childId, so a new id gets a fresh controller, and the LaunchedEffect below loads
    // into that controller.
    val hc = remember(childId) { HistoryController(HistoryRoutes.api(context)) }
    val ui by hc.ui.collectAsState()
    val scope = rememberCoroutineScope()
    ensureAuth()
    LaunchedEffect(childId) { hc.load(childId) }
    // Off-topic access is offered only to an unlocked parent. The usage header shows the child
    // view whenever the viewer is not unlocked.
    HomeworkHistoryScreen(
        childName = childName(childId), parent = unlocked, ui = ui,
        onTab = hc::select,
        onOpen = { r -> nav.navigate(HistoryRoutes.detail(r.id, unlocked)) { launchSingleTop = true } },
        onAdd = { nav.navigate(KirtiRules.Routes.capture(childId)) { launchSingleTop = true } },
        onBack = { nav.popBackStack() },
        onRetry = { scope.launch { hc.load(childId) } },
        onOffTopic = if (unlocked) {
            { nav.navigate(HistoryRoutes.offTopic(childId)) { launchSingleTop = true } }
        } else null,
        top = { UsageTop(childId = childId, forChild = !unlocked) },
    )
}

@Composable private fun HomeworkDetailRoute(homeworkId: String, parent: Boolean, nav: NavHostController) {
    val context = LocalContext.current
    val unlocked = parent && KirtiServices.parentUnlocked
    // These are remembered without keys, so both API instances survive a change of homeworkId.
    val api = remember { KirtiServices.api(context) }
    val hapi = remember { HistoryRoutes.api(context) }
    var hw by remember { mutableStateOf<KHomework?>(null) }
    var tr by remember { mutableStateOf<Transcript?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var zoom by remember { mutableStateOf<Bitmap?>(null) }
    ensureAuth()
    // If the homework fetch fails, hw is simply left null. If the transcript fails, err is set
    // instead. CancellationException is rethrown so that leaving the screen cancels the effect and
    // is not shown as an error.
    LaunchedEffect(homeworkId) {
        hw = runCatching { api.homework(homeworkId) }.getOrNull()
        try {
            tr = hapi.transcript(homeworkId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            err = (e as? HistoryApiException)?.friendly ?: "Couldn't read the conversation. Please try again."
        }
    }
    // onContinue appears only for a viewer who is not unlocked, once the homework has loaded. It
    // also needs HistoryRules.tabOf to place a row built from the id, the status and whether a
    // decision exists outside COMPLETED. The full report needs an unlocked parent and a report
    // that is present.
    HomeworkDetailScreen(
        title = hw?.title ?: "",
        childName = childName(hw?.childId),
        teacher = BuddyNames.of(hw?.childId, hw?.teacherName),
        parent = unlocked,
        transcript = tr, transcriptError = err, homework = hw,
        onBack = { nav.popBackStack() },
        onContinue = if (!unlocked && hw != null &&
            HistoryRules.tabOf(
                HistoryRow(id = hw!!.id, status = hw!!.status, decided = hw!!.decision != null)
            ) != HwTab.COMPLETED
        ) {
            { nav.navigate(KirtiRules.routeFor(hw!!.id, hw!!.status)) }
        } else null,
        onFullReport = if (unlocked && hw?.report != null) {
            { nav.navigate(KirtiRules.Routes.report(homeworkId)) }
        } else null,
        page = { pageId, label ->
            ServerPage(api = api, homeworkId = homeworkId, pageId = pageId,
                label = label, onOpen = { zoom = it })
        },
        questionPic = { qid, text ->
            QuestionPicture(api = api, homeworkId = homeworkId, questionId = qid,
                imageUrl = hw?.questions?.firstOrNull { it.id == qid }?.imageUrl,
                pictureDescription = text, maxHeight = 160.dp, onZoom = { zoom = it })
        },
    )
    // Either picture callback sets zoom to show this dialog over the screen; closing the dialog
    // clears zoom.
    zoom?.let { bmp -> ZoomDialog(bitmap = bmp, onClose = { zoom = null }) }
}

@Composable private fun OffTopicRoute(childId: String, nav: NavHostController) {
    val context = LocalContext.current
    val api = remember { HistoryRoutes.api(context) }
    var convs by remember { mutableStateOf<List<HistoryRow>?>(null) }
    var offTopicItems by remember { mutableStateOf<List<OffTopicItem>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    ensureAuth()
    // The check runs before any load effect is declared, so a locked viewer triggers no requests
    // and nothing is drawn.
    if (!KirtiServices.parentUnlocked) {
        // Only an unlocked parent may see this screen; otherwise leave it.
        LaunchedEffect(Unit) { nav.popBackStack() }
        return
    }
    LaunchedEffect(childId) {
        // It tries conversations limited to 20 first and falls back to list. liveList is null only
        // when both calls fail.
        val liveList = runCatching { api.conversations(childId, limit = 20) }.getOrNull()
            ?: runCatching { api.list(childId, null) }.getOrNull()
        convs = liveList
        val offTopicResult = runCatching { api.offTopic(childId) }
        offTopicItems = offTopicResult.getOrNull()
        // The error message prefers the friendly text of an off-topic failure. For example, if
        // conversations load but offTopic throws a HistoryApiException, the list still shows with
        // that exception's text. If only the conversation calls fail, the generic message is used.
        if (liveList == null || offTopicResult.isFailure) {
            err = (offTopicResult.exceptionOrNull() as? HistoryApiException)?.friendly
                ?: "Couldn't load the conversations. Please try again."
        }
    }
    // Opens the detail screen with parent=true, because only an unlocked parent gets this far.
    OffTopicScreen(
        childName = childName(childId),
        teacher = KirtiFeed.teacherOf(childId),
        conversations = convs, items = offTopicItems, error = err,
        onOpen = { h -> nav.navigate(HistoryRoutes.detail(h, parent = true)) { launchSingleTop = true } },
        onBack = { nav.popBackStack() },
    )
}
