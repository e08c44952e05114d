/*
 * Chooses the first screen for a launch and hosts the app's navigation graph once stored family
 * state has loaded. HandoffNavHost shows a blank canvas until AppViewModel.loadedState is
 * non-null, then HandoffNavHostLoaded picks a start route (a notification tap first, otherwise
 * startRoute) and registers the route tables plus the kirti and history routes inside child
 * theming and reduced-motion providers. FlowState is shared: startRoute and the tap path write
 * childId, which later selects the active child's band, mascot and motion setting. Effects keyed
 * on the current route feed the crash log, the first-login tutorial and pending deep links.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.Launch
import com.ralmeza.studybuddy.data.LaunchTarget
import com.ralmeza.studybuddy.history.historyRoutes
import com.ralmeza.studybuddy.kirti.ui.kirtiRoutes
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.CoachMarkOverlay
import com.ralmeza.studybuddy.ui.design.LocalChildBand
import com.ralmeza.studybuddy.ui.design.M03
import com.ralmeza.studybuddy.ui.design.MotionSpec
import com.ralmeza.studybuddy.ui.design.ProvideReducedMotion
import com.ralmeza.studybuddy.ui.design.homeRouteFor
import com.ralmeza.studybuddy.ui.design.systemReducedMotion

/** Start route for a launch: onboarding (P01), picker or reminder (C01), or the child's home route. */
fun startRoute(family: FamilyState, flow: FlowState, openReminder: Boolean): String =
    when (val d = Launch.decide(family)) {
        is LaunchTarget.Onboarding -> "P01"
        is LaunchTarget.ChildOnly -> {
            // childId is written here as a side effect, so the child is active even when the
            // reminder route C01 wins over the home route.
            flow.childId = d.childId
            // If no child has the decided id, firstOrNull passes null to homeRouteFor.
            if (openReminder) "C01" else homeRouteFor(family.children.firstOrNull { it.id == d.childId })
        }
        is LaunchTarget.Picker -> "C01"
    }

/** Renders the repository state once loaded. */
@Composable
fun HandoffNavHost(app: AppViewModel, openReminder: Boolean = false) {
    // Collecting the flow recomposes this host when the state arrives, switching from the canvas
    // to the loaded graph.
    val loaded = app.loadedState.collectAsState().value
    if (loaded != null) {
        HandoffNavHostLoaded(app, loaded, openReminder)
    } else {
        // Plain canvas until the stored state loads.
        Box(Modifier.fillMaxSize().background(BrandTokens.canvas))
    }
}

@Composable
private fun HandoffNavHostLoaded(app: AppViewModel, loaded: FamilyState, openReminder: Boolean) {
    // Keep the live state reference for the current graph.
    val famState = app.loadedState.collectAsState().value ?: loaded
    // viewModel() scopes FlowState to the owner, so the active child survives recomposition.
    val flow: FlowState = viewModel()
    val nav = rememberNavController()
    val ctx = LocalContext.current

    // First composition: a notification tap wins over the normal start route.
    // A routed child becomes the active child.
    val start = remember {
        // remember has no keys, so this block runs only on first composition; the start
        // destination stays fixed even when famState changes later.
        val tapped = com.ralmeza.studybuddy.reminders.NotificationLaunch.take()
        val fromTap = com.ralmeza.studybuddy.reminders.NotificationLaunch.startFor(
            famState.children.map { it.id }, tapped)
        // A non-null route from startFor means the tapped id was routed, so it becomes both the
        // active child and the tapped profile.
        if (fromTap != null) {
            flow.childId = tapped
            flow.tappedProfile = tapped
            fromTap
        } else startRoute(famState, flow, openReminder)
    }
    LaunchedEffect(openReminder) {
        // The flag is only ever set to true here, and only when openReminder changes.
        if (openReminder) flow.reminderPending = true
    }
    val showTutorial by app.showTutorial.collectAsState()
    val stack by nav.currentBackStackEntryAsState()
    val currentRoute = stack?.destination?.route
    // Each route change, including the initial null, is reported to CrashLog.
    LaunchedEffect(currentRoute) { com.ralmeza.studybuddy.data.CrashLog.setRoute(currentRoute) }
    // First-login tutorial on P11, C03 or C36 while it has not been seen.
    LaunchedEffect(famState.tutorialSeen, currentRoute) {
        // The effect reruns on every route change, so the tutorial check fires when any of the
        // three routes is reached before tutorialSeen flips.
        if (!famState.tutorialSeen && currentRoute != null &&
            (currentRoute == "P11" || currentRoute == "C03" || currentRoute == "C36")) {
            app.maybeShowTutorialOnFirstLogin()
        }
    }
    // Child theming: the active child's band, mascot, interests and
    // reduce-motion setting.
    val activeChild = famState.children.firstOrNull { it.id == flow.childId }
    // These writes run in the composition body, so they repeat on every recomposition.
    com.ralmeza.studybuddy.kirti.BuddyNames.setMascots(famState.children.associate { it.id to it.mascot })
    com.ralmeza.studybuddy.kirti.BuddyNames.activeChildId = flow.childId
    com.ralmeza.studybuddy.kirti.LikesSync.setLocal(
        famState.children.associate { it.id to it.interests })
    // Child reduce-motion applies only on child routes: a parent route yields false even if the
    // child set reduceMotion.
    val childReduce = com.ralmeza.studybuddy.ui.design.HandoffScreens.isChild(currentRoute) &&
        (activeChild?.accessibility?.reduceMotion == true)
    ProvideReducedMotion(childReduce) {
        CompositionLocalProvider(
            LocalChildBand provides com.ralmeza.studybuddy.ui.design.bandFor(activeChild)) {
            val reducedMotion = systemReducedMotion() || childReduce
            // The nav offset in dp is converted to pixels with the current density for the slide
            // transitions.
            val slide = with(androidx.compose.ui.platform.LocalDensity.current) { MotionSpec.NAV_OFFSET_DP.dp.roundToPx() }
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = androidx.compose.ui.Alignment.TopStart,
            ) {
            NavHost(
                navController = nav,
                startDestination = start,
                // M-03 transitions; reduced motion is passed through.
                enterTransition = M03.enter(reducedMotion, slide),
                exitTransition = M03.exit(reducedMotion),
                popEnterTransition = M03.popEnter(reducedMotion, slide),
                popExitTransition = M03.popExit(reducedMotion, slide),
            ) {
                // Both tables share one loop, with routes registered before features.
                for (table in listOf(HandoffRouteTable.routes, HandoffRouteTable.features)) {
                    for ((route, build) in table) {
                        // Each destination collects loadedState itself, so its RouteCtx carries
                        // the latest state rather than the launch snapshot.
                        composable(route) { back ->
                            build(RouteCtx(app, nav, flow, app.loadedState.collectAsState().value ?: loaded, ctx, back))
                        }
                    }
                }
                // Kirti and history routes.
                kirtiRoutes(nav)
                historyRoutes(nav)
            }
            // A pending deep link is followed once a parent PIN is set.
            val pending by com.ralmeza.studybuddy.wire.DeepLinks.pending
                .collectAsState()
            // The effect reruns when a link arrives or a parent PIN becomes set; launchSingleTop
            // stops the link from stacking a duplicate when its route is already on top.
            LaunchedEffect(pending, famState.parentPin != null) {
                val route = pending
                if (route != null && famState.parentPin != null) {
                    com.ralmeza.studybuddy.wire.DeepLinks.consume()
                    nav.navigate(route) { launchSingleTop = true }
                }
            }
            if (showTutorial) {
                // The tutorial role follows the current route: child routes get the child steps,
                // every other route the parent steps.
                val role = if (com.ralmeza.studybuddy.ui.design.HandoffScreens.isChild(currentRoute))
                    com.ralmeza.studybuddy.ui.TutorialRole.CHILD
                else com.ralmeza.studybuddy.ui.TutorialRole.PARENT
                // Finishing and skipping both mark the tutorial seen.
                CoachMarkOverlay(
                    steps = com.ralmeza.studybuddy.ui.TutorialSteps.forRole(role),
                    onDone = { app.markTutorialSeen() },
                    onSkip = { app.markTutorialSeen() },
                )
            }
            }
        }
    }
}
