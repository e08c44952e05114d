package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

/**
 * The destination composable of every route in the graph, keyed by its route ID.
 * An explicit table, not reflection or code generation.
 */
object HandoffRouteTable {
    /**
     * Insertion order is kept, so iteration yields P01 to P27, then C01 to C36, and reordering
     * entries changes that sequence. Each value is a composable lambda that takes the RouteCtx and
     * renders one screen. Looking up an ID that is absent returns null rather than throwing, so
     * callers must handle an unknown route. If a key is repeated, the later screen replaces the
     * earlier one but keeps the earlier position.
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
        "C01" to { ctx -> C01ChildProfilePickerScreen(ctx) },
        "C02" to { ctx -> C02ChildPinEntryScreen(ctx) },
        "C03" to { ctx -> C03ChildHomeScreen(ctx) },
        "C04" to { ctx -> C04ChildViewAssignmentScreen(ctx) },
        "C05" to { ctx -> C05ChildClearerVoiceScreen(ctx) },
        "C06" to { ctx -> C06ChildSimplerStepsScreen(ctx) },
        "C07" to { ctx -> C07ChildCaughtUpScreen(ctx) },
        "C08" to { ctx -> C08ChildTimeToRebootScreen(ctx) },
        "C09" to { ctx -> C09EdisonCoachReadyWaitingScreen(ctx) },
        "C10" to { ctx -> C10EdisonCoachHelpWithAssignmentScreen(ctx) },
        "C11" to { ctx -> C11EdisonCoachReadAttachedFileScreen(ctx) },
        "C12" to { ctx -> C12HintGivenScreen(ctx) },
        "C13" to { ctx -> C13HintStaysForTaskScreen(ctx) },
        "C14" to { ctx -> C14AttachedInScopeScreen(ctx) },
        "C15" to { ctx -> C15EdisonCantSeeThatFileScreen(ctx) },
        "C16" to { ctx -> C16AskWhichPartBlockedScreen(ctx) },
        "C17" to { ctx -> C17EdisonListeningHoldingFileScreen(ctx) },
        "C18" to { ctx -> C18EdisonIsThinkingScreen(ctx) },
        "C19" to { ctx -> C19ChildPerfectForNowScreen(ctx) },
        "C20" to { ctx -> C20ChildWhatOpenQuestionsScreen(ctx) },
        "C21" to { ctx -> C21ChildTodayDoneAbsorbedScreen(ctx) },
        "C22" to { ctx -> C22TaskHistoryListScreen(ctx) },
        "C23" to { ctx -> C23TaskDetailScreen(ctx) },
        "C24" to { ctx -> C24ChildTakePhotoOrPickScreen(ctx) },
        "C25" to { ctx -> C25ChildTypeMessageBoxScreen(ctx) },
        "C26" to { ctx -> C26ThirdHintRescueScreen(ctx) },
        "C27" to { ctx -> C27ShortAnswerWrongRescueScreen(ctx) },
        "C28" to { ctx -> C28ShortAnswerWrongHintScreen(ctx) },
        "C29" to { ctx -> C29DidntLandShortAnswerScreen(ctx) },
        "C30" to { ctx -> C30AlmostMostlyCorrectScreen(ctx) },
        "C31" to { ctx -> C31LastAttemptOneWordMoreScreen(ctx) },
        "C32" to { ctx -> C32OneBigGiveawayStillWrongScreen(ctx) },
        "C33" to { ctx -> C33OneMoreTryCheckIfButtonScreen(ctx) },
        "C34" to { ctx -> C34EdisonCouldntSeeEverythingScreen(ctx) },
        "C35" to { ctx -> C35ChildWantEdisonLookAgainScreen(ctx) },
        "C36" to { ctx -> C36ChildDoneScreen(ctx) },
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
