package com.ralmeza.studybuddy.ui.design

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.navigation.NavBackStackEntry

/**
 * Pure motion function set (design-system M-03).
 *
 * Callers pass in the reduce-motion flag.
 */
object M03 {

    /**
     * Forward navigation: the incoming screen fades in 0→1 and slides
     * [offsetPx] → 0. Under reduced motion, fade only.
     */
    fun enter(
        reduced: Boolean,
        offsetPx: Int,
    ): AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        if (reduced) {
            // Reduced motion drops the slide and shortens the fade to 100 ms, versus 220 ms.
            fadeIn(animationSpec = tween(MotionSpec.NAV_REDUCED_MS))
        } else {
            // Fade and slide share one 220 ms tween so they finish together; offsetPx is the
            // starting x, e.g. 100 starts 100 px right.
            fadeIn(animationSpec = tween(MotionSpec.NAV_MS)) +
                slideInHorizontally(animationSpec = tween(MotionSpec.NAV_MS)) { offsetPx }
        }
    }

    /** Forward navigation: the outgoing screen fades 1→0. */
    fun exit(reduced: Boolean): AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        fadeOut(animationSpec = tween(if (reduced) MotionSpec.NAV_REDUCED_MS else MotionSpec.NAV_MS))
    }

    /** Back navigation: the returning screen fades in and slides back from −[offsetPx]. */
    fun popEnter(
        reduced: Boolean,
        offsetPx: Int,
    ): AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        if (reduced) {
            fadeIn(animationSpec = tween(MotionSpec.NAV_REDUCED_MS))
        } else {
            // A negative start offset makes the returning screen slide in from the left, mirroring
            // enter.
            fadeIn(animationSpec = tween(MotionSpec.NAV_MS)) +
                slideInHorizontally(animationSpec = tween(MotionSpec.NAV_MS)) { -offsetPx }
        }
    }

    /** Back navigation: the departing screen fades out and slides out to [offsetPx]. */
    fun popExit(
        reduced: Boolean,
        offsetPx: Int,
    ): AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        if (reduced) {
            fadeOut(animationSpec = tween(MotionSpec.NAV_REDUCED_MS))
        } else {
            // The target offset is positive, so the departing screen moves right, opposite to
            // popEnter's start.
            fadeOut(animationSpec = tween(MotionSpec.NAV_MS)) +
                slideOutHorizontally(animationSpec = tween(MotionSpec.NAV_MS)) { offsetPx }
        }
    }
}
