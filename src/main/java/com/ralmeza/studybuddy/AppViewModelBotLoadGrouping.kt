/*
 * Groups each string under itself as key, so Grouping operations such as eachCount tally how often
 * each string occurs.
 */
package com.ralmeza.studybuddy

import kotlin.collections.Grouping

internal class AppViewModelBotLoadGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
