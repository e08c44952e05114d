/*
 * Registers a navigation subgraph of screens that take a childId or homeworkId string argument,
 * plus one argument-free shop-admin route. The report, teacher and shop-admin screens are wrapped
 * in ParentOnly, whose exit pops the back stack. kirtiRoutes must run inside a NavHost builder; it
 * hands the controller to KirtiServices.attach and adds activityRoutes before its own
 * destinations. kirtiStep moves between these routes and removes the current kirti entry unless it
 * is the capture route.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.ralmeza.studybuddy.kirti.KirtiServices

/**
 * Kirti's nav subgraph.
 *
 * Routes:
 *  - kirti/capture/{childId} — capture
 *  - kirti/review/{homeworkId} — review
 *  - kirti/session/{homeworkId} — solving session
 *  - kirti/sheet/{homeworkId} — answer sheet
 *  - kirti/result/{homeworkId} — result
 *  - kirti/report/{homeworkId} — report, parent view
 *  - kirti/teacher/{childId} — teacher view, parent only
 *  - kirti/awards/{childId} — awards
 *  - kirti/draw/{childId} — drawing canvas
 *  - kirti/rewards/{childId} — child rewards
 *  - kirti/shop-admin — shop admin, parent only
 */
fun NavGraphBuilder.kirtiRoutes(nav: NavHostController) {
    KirtiServices.attach(nav)
    activityRoutes(nav)

    // Both argument lists are shared across several destinations, so changing one changes every
    // route that uses it.
    val childArgs = listOf(
        navArgument("childId") { type = NavType.StringType }
    )
    val homeworkArgs = listOf(
        navArgument("homeworkId") { type = NavType.StringType }
    )

    // A missing argument reaches the screen as an empty string rather than null, so each screen
    // must handle that case.
    composable("kirti/capture/{childId}", childArgs) { back ->
        KirtiCaptureScreen(
            childId = back.arguments?.getString("childId").orEmpty(),
            nav = nav
        )
    }
    composable("kirti/review/{homeworkId}", homeworkArgs) { back ->
        KirtiReviewScreen(
            homeworkId = back.arguments?.getString("homeworkId").orEmpty(),
            nav = nav
        )
    }
    composable("kirti/session/{homeworkId}", homeworkArgs) { back ->
        KirtiSessionScreen(
            homeworkId = back.arguments?.getString("homeworkId").orEmpty(),
            nav = nav
        )
    }
    composable("kirti/sheet/{homeworkId}", homeworkArgs) { back ->
        KirtiSheetScreen(
            homeworkId = back.arguments?.getString("homeworkId").orEmpty(),
            nav = nav
        )
    }
    composable("kirti/result/{homeworkId}", homeworkArgs) { back ->
        KirtiResultScreen(
            homeworkId = back.arguments?.getString("homeworkId").orEmpty(),
            nav = nav
        )
    }
    // When ParentOnly calls onExit, this report entry is popped and the user returns to the
    // previous screen.
    composable("kirti/report/{homeworkId}", homeworkArgs) { back ->
        ParentOnly(onExit = { nav.popBackStack() }) {
            KirtiReportScreen(
                homeworkId = back.arguments?.getString("homeworkId").orEmpty(),
                nav = nav
            )
        }
    }
    // Live teacher view, parent only.
    composable("kirti/teacher/{childId}", childArgs) { back ->
        ParentOnly(onExit = { nav.popBackStack() }) {
            KirtiTeacherScreen(
                childId = back.arguments?.getString("childId").orEmpty(),
                nav = nav
            )
        }
    }
    // Awards & badges.
    composable("kirti/awards/{childId}", childArgs) { back ->
        KirtiAwardsScreen(
            childId = back.arguments?.getString("childId").orEmpty(),
            nav = nav
        )
    }
    // Draw / doodle canvas.
    composable("kirti/draw/{childId}", childArgs) { back ->
        KirtiDrawScreen(
            childId = back.arguments?.getString("childId").orEmpty(),
            nav = nav
        )
    }

    // Tokens & rewards. Child surface + parent shop admin.
    composable("kirti/rewards/{childId}", childArgs) { back ->
        KirtiChildRewardsScreen(
            childId = back.arguments?.getString("childId").orEmpty(),
            nav = nav
        )
    }
    // This route takes no arguments, so callers navigate to the literal string.
    composable("kirti/shop-admin") {
        ParentOnly(onExit = { nav.popBackStack() }) {
            KirtiShopAdminScreen(nav = nav)
        }
    }
}

/**
 * Navigate within the kirti flow with singleTop + pruning of the kirti
 * back-stack (except the capture route, which is kept).
 */
fun kirtiStep(nav: NavHostController, route: String) {
    // destination.route holds the route template, such as "kirti/review/{homeworkId}", not the
    // filled path, which is why it can be compared with the capture pattern below.
    val current = nav.currentBackStackEntry?.destination?.route
    nav.navigate(route) {
        // For example, from kirti/review/{homeworkId} to kirti/session/h1, review is popped and
        // the stack ends capture, session. Leaving capture or any non-kirti route pops nothing.
        if (current != null && current.startsWith("kirti/") &&
            current != "kirti/capture/{childId}"
        ) {
            popUpTo(current) { inclusive = true }
        }
        // If the target is already on top, it is reused instead of stacked twice.
        launchSingleTop = true
    }
}
