/*
 * Stores the arguments to cropScreenLambda28Body as fields and, when called with a Composer and an
 * Int, passes them all in constructor order to that function.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.ralmeza.studybuddy.kirti.KirtiApi

// Forwards the captured arguments together with the composer and its flags.
class KirtiComponentsLambda28(
    val api: KirtiApi,
    val homeworkId: String,
    val questionId: String,
    val pageId: String,
    val title: String,
    val subtitle: String,
    val modifier: Modifier,
    val size: Float,
    val onResult: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * The composer and flag given at call time go after every stored field, and the body's result
     * is returned without change.
     */
    override fun invoke(p1: Composer, p2: Int): Any? {
        return cropScreenLambda28Body(api, homeworkId, questionId, pageId, title, subtitle, modifier, size, onResult, changed, changed1, p1, p2)
    }
}
