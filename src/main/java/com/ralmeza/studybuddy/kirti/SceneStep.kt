package com.ralmeza.studybuddy.kirti

/**
 * One beat of the math animation. A scene is an ordered list of steps, shown one at a time
 * in order. [ms] is the settle pause that follows the step.
 */
sealed class SceneStep(val ms: Long) {
    // The equation line for the problem appears.
    data class Equation(val text: String) : SceneStep(1300)
    // The short goal banner text.
    data class Goal(val text: String) : SceneStep(900)
    // Balloons drop in at [index], with an optional [count].
    data class Fill(val index: Int, val count: Int?) : SceneStep(750)
    // Balloons pop at [index], with an optional [count].
    data class Pop(val index: Int, val count: Int?) : SceneStep(450)
    // Draw rings under the given balloon indices.
    data class Rings(val indices: List<Int>) : SceneStep(1000)
    // Balloons are taken out at [index], with an optional [count].
    data class Take(val index: Int, val count: Int?) : SceneStep(600)
    // A spoken phrase shown on screen.
    data class Say(val text: String) : SceneStep(1500)
    // Highlight the given balloon indices.
    data class Highlight(val indices: List<Int>) : SceneStep(1000)
    // The answer appears.
    data class Final(val text: String) : SceneStep(0)
}
