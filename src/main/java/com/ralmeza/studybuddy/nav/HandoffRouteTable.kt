/*
 * Maps string keys to the composable that draws each destination, so a screen can be found by its
 * ID. Two tables hold the entries: routes for numbered IDs and features for named entry points.
 * Each lambda hands the RouteCtx straight to its screen. Several IDs share SessionRoute and also
 * pass their own ID, so that one composable can tell them apart. An unknown key gives null from
 * Map.get, so any lookup must handle a missing entry.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

/**
 * The destination composable of every route in the graph, keyed by its route ID.
 * An explicit table, not reflection or code generation.
 */
object HandoffRouteTable {
    /**
     * linkedMapOf keeps insertion order, so iterating yields the 27 P entries and then the 36 C
     * entries, 63 in all, in the order listed. Eleven IDs (C11 to C20 and C35) go to SessionRoute
     * rather than a screen of their own. A repeated key would replace the earlier lambda but keep
     * the earlier position, and the table would then have fewer entries. The Map type exposes no
     * mutators, so callers can only read it.
     */
    val routes: Map<String, @Composable (RouteCtx) -> Unit> = linkedMapOf(
        "P01" to { ctx -> P01Route(ctx) },
        "P02" to { ctx -> P02Route(ctx) },
        "P03" to { ctx -> P03Route(ctx) },
        "P04" to { ctx -> P04Route(ctx) },
        "P05" to { ctx -> P05Route(ctx) },
        "P06" to { ctx -> P06Route(ctx) },
        "P07" to { ctx -> P07Route(ctx) },
        "P08" to { ctx -> P08Route(ctx) },
        "P09" to { ctx -> P09Route(ctx) },
        "P10" to { ctx -> P10Route(ctx) },
        "P11" to { ctx -> P11Route(ctx) },
        "P12" to { ctx -> P12Route(ctx) },
        "P13" to { ctx -> P13Route(ctx) },
        "P14" to { ctx -> P14Route(ctx) },
        "P15" to { ctx -> P15Route(ctx) },
        "P16" to { ctx -> P16Route(ctx) },
        "P17" to { ctx -> P17Route(ctx) },
        "P18" to { ctx -> P18Route(ctx) },
        "P19" to { ctx -> P19Route(ctx) },
        "P20" to { ctx -> P20Route(ctx) },
        "P21" to { ctx -> P21Route(ctx) },
        "P22" to { ctx -> P22Route(ctx) },
        "P23" to { ctx -> P23Route(ctx) },
        "P24" to { ctx -> P24Route(ctx) },
        "P25" to { ctx -> P25Route(ctx) },
        "P26" to { ctx -> P26Route(ctx) },
        "P27" to { ctx -> P27Route(ctx) },
        "C01" to { ctx -> C01Route(ctx) },
        "C02" to { ctx -> C02Route(ctx) },
        "C03" to { ctx -> C03Route(ctx) },
        "C04" to { ctx -> C04Route(ctx) },
        "C05" to { ctx -> C05Route(ctx) },
        "C06" to { ctx -> C06Route(ctx) },
        "C07" to { ctx -> C07Route(ctx) },
        "C08" to { ctx -> C08Route(ctx) },
        "C09" to { ctx -> C09Route(ctx) },
        "C10" to { ctx -> C10Route(ctx) },
        "C11" to { ctx -> SessionRoute(ctx, "C11") },
        "C12" to { ctx -> SessionRoute(ctx, "C12") },
        "C13" to { ctx -> SessionRoute(ctx, "C13") },
        "C14" to { ctx -> SessionRoute(ctx, "C14") },
        "C15" to { ctx -> SessionRoute(ctx, "C15") },
        "C16" to { ctx -> SessionRoute(ctx, "C16") },
        "C17" to { ctx -> SessionRoute(ctx, "C17") },
        "C18" to { ctx -> SessionRoute(ctx, "C18") },
        "C19" to { ctx -> SessionRoute(ctx, "C19") },
        "C20" to { ctx -> SessionRoute(ctx, "C20") },
        "C21" to { ctx -> C21Route(ctx) },
        "C22" to { ctx -> C22Route(ctx) },
        "C23" to { ctx -> C23Route(ctx) },
        "C24" to { ctx -> C24Route(ctx) },
        "C25" to { ctx -> C25Route(ctx) },
        "C26" to { ctx -> C26Route(ctx) },
        "C27" to { ctx -> C27Route(ctx) },
        "C28" to { ctx -> C28Route(ctx) },
        "C29" to { ctx -> C29Route(ctx) },
        "C30" to { ctx -> C30Route(ctx) },
        "C31" to { ctx -> C31Route(ctx) },
        "C32" to { ctx -> C32Route(ctx) },
        "C33" to { ctx -> C33Route(ctx) },
        "C34" to { ctx -> C34Route(ctx) },
        "C35" to { ctx -> SessionRoute(ctx, "C35") },
        "C36" to { ctx -> C36Route(ctx) },
    )

    /**
     * Feature-scoped entry points, keyed by name rather than a numbered route ID.
     */
    val features: Map<String, @Composable (RouteCtx) -> Unit> = linkedMapOf(
        "family" to { ctx -> FamilyRoute(ctx) },
        "classroom" to { ctx -> ClassroomRoute(ctx) },
        "conversations" to { ctx -> ConversationsRoute(ctx) },
        "childDevice" to { ctx -> ChildDeviceRoute(ctx) },
        "setup" to { ctx -> SetupRoute(ctx) },
        "childProfile" to { ctx -> ChildProfileRoute(ctx) },
    )
}
