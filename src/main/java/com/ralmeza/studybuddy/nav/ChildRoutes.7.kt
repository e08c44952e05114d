package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.ui.design.C23LearningGame
import com.ralmeza.studybuddy.ui.design.C24SingAlong
import kotlinx.coroutines.delay

private fun openCaptureForChild(ctx: RouteCtx, child: ChildProfile) {
    openKirtiCapture(ctx, child.id)
}

// =====================================================================
// C23 Learning game
// =====================================================================
@Composable
fun C23Route(c: RouteCtx) {
    // Each target is even, so the stars can always split into two equal groups.
    val targets = listOf(4, 6, 8)
    val round = remember { mutableIntStateOf(1) }
    val waiting = remember { mutableIntStateOf(targets[0]) }
    val groupA = remember { mutableIntStateOf(0) }
    val groupB = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val finished = remember { mutableStateOf(false) }

    val onSelectStar = remember {
        {
            selected.value = waiting.value > 0
            Unit
        }
    }
    val onChooseGroup = remember {
        { group: Int ->
            if (selected.value && waiting.value > 0) {
                waiting.value = waiting.value - 1
                if (group == 1) groupA.value = groupA.value + 1 else groupB.value = groupB.value + 1
                selected.value = false
            } else if (group == 1 && groupA.value > 0) {
                groupA.value = groupA.value - 1
                waiting.value = waiting.value + 1
            } else if (group == 2 && groupB.value > 0) {
                groupB.value = groupB.value - 1
                waiting.value = waiting.value + 1
            }
            message.value = null
            Unit
        }
    }
    val onCheck = remember(c) {
        {
            // Once every round is done, Check only goes back.
            if (finished.value) {
                c.back()
            } else if (waiting.value > 0) {
                message.value = "Some stars are still waiting. Tap a star, then a group."
            } else if (groupA.value != groupB.value) {
                message.value = "Not equal yet. Move one star and try again."
            } else if (round.value < targets.size) {
                // Built before the groups are reset, so it reports the size of the finished
                // round's groups.
                message.value = "Two equal groups of ${groupA.value}! Round ${round.value + 1} next."
                round.value = round.value + 1
                // round is 1-based, so moving from round 1 to 2 loads targets[1], which is 6
                // stars.
                waiting.value = targets[round.value - 1]
                groupA.value = 0
                groupB.value = 0
            } else {
                message.value = "You finished Piece party! Tap Check my groups to go back."
                finished.value = true
            }
            Unit
        }
    }
    val onBack = remember(c) { { c.back(); Unit } }

    C23LearningGame(
        round = round.value,
        targetCount = targets.size,
        waitingCount = waiting.value,
        firstGroupCount = groupA.value,
        secondGroupCount = groupB.value,
        selectionMade = selected.value,
        message = message.value,
        onSelectStar = onSelectStar,
        onChooseGroup = onChooseGroup,
        onCheck = onCheck,
        onBack = onBack,
    )
}

// =====================================================================
// C24 Sing along
// =====================================================================
private val SONG = listOf(
    "A little seed, a sunny day,",
    "Watch it grow along the way.",
    "A drop of rain, a ray of sun,",
    "Now my little plant is done!",
)

@Composable
fun C24Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    val playing = remember { mutableStateOf(false) }
    val secondsPlayed = remember { mutableIntStateOf(0) }
    val voice = rememberVoice()

    val lineIndex = (secondsPlayed.intValue / 15).coerceIn(0, SONG.lastIndex)
    // Ticks once a second while playing, speaking each new line every 15 seconds.
    LaunchedEffect(playing.value) {
        // The effect restarts on each toggle, and pausing cancels it. Lines are spoken at 0, 15,
        // 30 and 45 seconds, only when celebration sounds are on.
        while (playing.value && secondsPlayed.intValue < 60) {
            if (secondsPlayed.intValue % 15 == 0 && child.accessibility.celebrationSounds) {
                voice.speak(SONG[(secondsPlayed.intValue / 15).coerceIn(0, SONG.lastIndex)], interrupt = true)
            }
            delay(1000)
            secondsPlayed.intValue = secondsPlayed.intValue + 1
        }
        // Clearing playing re-keys the effect, so the restarted loop exits at once and the player
        // shows paused at 1:00.
        if (secondsPlayed.intValue >= 60) playing.value = false
    }

    C24SingAlong(
        mascot = child.mascot,
        lines = SONG,
        activeLine = lineIndex,
        timeLabel = if (secondsPlayed.intValue >= 60) "1:00 / 1:00" else "0:${"%02d".format(secondsPlayed.intValue.coerceAtMost(59))} / 1:00",
        progress = (secondsPlayed.intValue / 60f),
        isPlaying = playing.value,
        onTogglePlay = {
            if (secondsPlayed.intValue >= 60) secondsPlayed.intValue = 0
            playing.value = !playing.value
            if (!playing.value) voice.stopSpeaking()
            Unit
        },
        onReplay = {
            playing.value = false
            voice.stopSpeaking()
            c.back()
            Unit
        },
        onDone = {
            playing.value = false
            voice.stopSpeaking()
            c.back()
            Unit
        },
    )
}
