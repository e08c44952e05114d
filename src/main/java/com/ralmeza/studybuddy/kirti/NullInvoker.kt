/*
 * Function object with no arguments that always returns null.
 */
package com.ralmeza.studybuddy.kirti

internal object NullInvoker : () -> Nothing? { override fun invoke() = null }
