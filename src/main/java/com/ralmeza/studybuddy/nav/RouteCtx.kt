package com.ralmeza.studybuddy.nav

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.ui.design.ChildBottomNav
import com.ralmeza.studybuddy.ui.design.ParentBottomNav
import com.ralmeza.studybuddy.ui.design.homeRouteFor

/**
 * Everything a design screen needs: the view model, the [FamilyState], the
 * navigator, the live back-stack entry, and the flow state.
 */
class RouteCtx(
  val app: AppViewModel,
  val nav: NavHostController,
  val flow: FlowState,
  val family: FamilyState,
  val context: Context,
  val entry: NavBackStackEntry?,
) {
  /**
   * Looked up again on every read, so it tracks edits to family and flow. It is null when no child
   * has flow.childId.
   */
  val child: ChildProfile?
    get() = family.children.firstOrNull { it.id == flow.childId }
  /**
   * Falls back to the first child. It is null only when the family has no children.
   */
  val managed: ChildProfile?
    get() = family.children.firstOrNull { it.id == flow.parentChildId }
        ?: family.children.firstOrNull()

  /** Forward navigation; re-tapping the live route adds no second copy. */
  fun go(route: String) = nav.navigate(route) { launchSingleTop = true }

  /** Wholesale jump: pop everything, land on [route]. */
  fun reset(route: String) = nav.navigate(route) {
    // Removing the whole graph inclusively leaves the target as the only entry.
    popUpTo(nav.graph.id) { inclusive = true }
    launchSingleTop = true
  }

  /** Stores [state] as the family's state. */
  fun persist(state: FamilyState) {
    app.updateFamily { state }
  }

  /** Back to the previous screen, or to the default home when nothing can be popped. */
  fun back() {
    // popBackStack returns false on the last entry. Resetting then avoids leaving the host with no
    // screen.
    if (!nav.popBackStack()) reset(defaultHome())
  }

  /** Child bottom-tab router: home tabs pop back to (or reset to) the child's home; others open above it. */
  fun tab(route: String) {
    val home = homeRouteFor(child)
    if (route == "C03" || route == "C36") {
      // false keeps home itself on the stack. If home is not on the stack, the stack is rebuilt
      // from it.
      if (!nav.popBackStack(home, false)) reset(home)
      return
    }
    // Keeps home underneath, so switching tabs replaces the previous tab instead of stacking.
    nav.navigate(route) { popUpTo(home) { inclusive = false }; launchSingleTop = true }
  }

  /** Parent bottom-tab router: "P11" pops back to (or resets to) itself; others open above it. */
  fun parentTab(route: String) {
    if (route == "P11") {
      if (!nav.popBackStack("P11", false)) reset("P11")
      return
    }
    nav.navigate(route) { popUpTo("P11") { inclusive = false }; launchSingleTop = true }
  }

  /** Home route for the selected child. */
  fun childHome(): String = homeRouteFor(child)

  /** Start route: "P01" before a parent PIN exists, else the child's home, else "C01". */
  fun defaultHome(): String = when {
    // Checked first, so no child screen opens before a parent PIN is set.
    family.parentPin == null -> "P01"
    child != null -> childHome()
    else -> "C01"
  }

  /** Open the PIN gate ("P10"), remembering [then] as the route to open afterwards. */
  fun gate(then: String) {
    // Set before navigating, so the target is already stored when "P10" opens.
    flow.afterGate = then
    go("P10")
  }

  @Composable fun childNav(selected: String) = ChildBottomNav(selected) { tab(it) }

  @Composable fun parentNav(selected: String) = ParentBottomNav(selected) { parentTab(it) }
}
