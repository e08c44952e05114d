/*
 * Decides where an action leads from the list of child ids: straight to a route, to a child
 * picker, or to adding a child. addHomework and history share pick and differ only in the route
 * builder. setupScreens follows nextSetupStep from P05 until it returns null.
 */
package com.ralmeza.studybuddy.history

import com.ralmeza.studybuddy.kirti.KirtiRules

object HomeActions {
    sealed interface Target {
        data class Open(val route: String) : Target
        data class PickChild(val childIds: List<String>) : Target
        data object AddChild : Target
    }

    fun addHomework(childIds: List<String>, preferred: String? = null): Target = pick(childIds, preferred) { KirtiRules.Routes.capture(it) }

    fun history(childIds: List<String>, preferred: String? = null, parent: Boolean = true): Target = pick(childIds, preferred) { HistoryRoutes.list(it, parent) }

    private fun pick(childIds: List<String>, preferred: String?, route: (String) -> String): Target = when {
        // A preferred id wins only if it is in the list, so preferred "x" with ["a"] still opens
        // a's route.
        preferred != null && preferred in childIds -> Target.Open(route(preferred))
        childIds.isEmpty() -> Target.AddChild
        childIds.size == 1 -> Target.Open(route(childIds.first()))
        else -> Target.PickChild(childIds)
    }

    fun taps(t: Target): Int = when (t) {
        is Target.Open -> 1
        is Target.PickChild -> 2
        Target.AddChild -> 1
    }

    fun nextSetupStep(current: String, onboarding: Boolean): String? = when (current) {
        "P05" -> "P06"
        "P06" -> "P07"
        "P07" -> if (onboarding) "P09" else "P08"
        "P08" -> "P09"
        else -> null
    }

    fun setupScreens(onboarding: Boolean): List<String> {
        val out = mutableListOf("P05")
        // Ends because the steps never loop, for example P05, P06, P07, P09 when onboarding.
        while (true) {
            val n = nextSetupStep(out.last(), onboarding) ?: break
            out.add(n)
        }
        return out
    }
}
