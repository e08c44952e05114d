package com.ralmeza.studybuddy.nav

import com.ralmeza.studybuddy.tutor.SessionCap
import com.ralmeza.studybuddy.ui.MedalShowcase
import com.ralmeza.studybuddy.ui.design.C10SessionPlan
import com.ralmeza.studybuddy.ui.design.C21RecallCheck
import com.ralmeza.studybuddy.ui.design.C22Adventures

@androidx.compose.runtime.Composable
fun C07Route(c: RouteCtx) = KirtiHandover(c, "C07")

@androidx.compose.runtime.Composable
fun C08Route(c: RouteCtx) = KirtiHandover(c, "C08")

@androidx.compose.runtime.Composable
fun C09Route(c: RouteCtx) = KirtiHandover(c, "C09")

@androidx.compose.runtime.Composable
fun C10Route(c: RouteCtx) {
    val child = c.child ?: return NoChild(c)
    val kirtiId = c.flow.kirtiHomeworkId
    // Only one source is read. With a kirtiHomeworkId, the matching kirti summary is used;
    // otherwise the current homework is used. The other stays null.
    val summary = if (kirtiId != null) kirtiList(c, child.id).firstOrNull { it.id == kirtiId } else null
    val current = if (kirtiId == null) currentHomework(c) else null
    // A blank summary title falls through to the current title, then to "Little practice".
    val task = summary?.title?.takeIf { it.isNotBlank() } ?: current?.title ?: "Little practice"
    val capped = SessionCap.effectiveMinutes(child.schoolClass, child.limits.sessionMinutes)
    // When no summary matches kirtiId, begin still takes the ready route with status "ready".
    C10SessionPlan(
        task = task,
        minutes = capped,
        mascot = child.mascot,
        onBegin = { 
            if (kirtiId != null) c.go(com.ralmeza.studybuddy.wire.WireRules.readyRoute(kirtiId, summary?.status ?: "ready"))
            else c.go("C11") 
        },
        onBack = { c.back() },
    )
}

/** C21 RecallCheck — topic from the child's most recent session. */
@androidx.compose.runtime.Composable
fun C21Route(c: RouteCtx) {
    val child = c.child ?: return NoChild(c)
    // Picks this child's newest session by date. With none, the default topic shows. Only the
    // first letter is uppercased.
    val topic = c.family.sessions
        .filter { it.childId == child.id }
        .maxByOrNull { it.date }
        ?.topic
        ?.replaceFirstChar { it.uppercase() }
        ?: "Adding and taking away"
    C21RecallCheck(
        topic = topic,
        onDone = { c.go("C11") },
        onBanner = { c.tab("C04") },
        onControls = { c.back() },
    )
}

// C22 adventure map: steps C23..C26, the child's medals and the child tab bar.
@androidx.compose.runtime.Composable
fun C22Route(c: RouteCtx) {
    val child = c.child ?: return NoChild(c)
    C22Adventures(
        onStep = { c.go("C23") },
        onMascotGift = { c.go("C24") },
        onLearnPath = { c.go("C25") },
        onReport = { c.go("C26") },
        onBack = { openChildAction(c, child) },
        medals = {
            MedalShowcase(c.family.achievements.filter { it.childId == child.id })
        },
        onHome = { c.tab(c.childHome()) },
        bottomBar = { c.childNav("C22") },
    )
}
