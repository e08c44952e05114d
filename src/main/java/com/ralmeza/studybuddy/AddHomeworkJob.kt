/*
 * Turns entered homework into a Homework record, plus a My Day task when a due date is given, and
 * appends both to the store together.
 */
package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.data.Homework
import com.ralmeza.studybuddy.data.HomeworkQuestion
import com.ralmeza.studybuddy.data.MyDayTask
import com.ralmeza.studybuddy.homework.ImportSanitizer
import java.time.LocalDate
import java.util.UUID

// Adds the homework and, when it has a due date, its My Day task in one
// store update.
internal class AddHomeworkJob(
    private val childId: String,
    private val title: String,
    private val dueDate: LocalDate?,
    private val source: String,
    private val pages: List<String>,
    private val questions: List<String>,
    private val viewModel: AppViewModel,
) {
    suspend fun execute() {
        // A blank title becomes "Homework". Questions are cleaned, blank ones are dropped, and the
        // rest are numbered from 1 in the order left, so if the second of three cleans to blank,
        // the third is numbered 2.
        val hw = Homework(
            id = UUID.randomUUID().toString(),
            childId = childId,
            title = title.trim().ifBlank { "Homework" },
            dueDate = dueDate?.toString(),
            source = source,
            pages = pages,
            questions = questions.map { ImportSanitizer.clean(it) }.filter { it.isNotBlank() }
                .mapIndexed { i, q -> HomeworkQuestion(i + 1, q, true) },
        )
        // With no due date this is an empty list, so the update adds no task; the task's date is
        // the due date's ISO form, such as 2024-03-09.
        val tasks = dueDate?.let {
            listOf(
                MyDayTask(
                    id = UUID.randomUUID().toString(),
                    childId = childId,
                    date = it.toString(),
                    type = "homework",
                    title = "Homework: ${hw.title}",
                ),
            )
        } ?: emptyList()
        viewModel.store.update { s ->
            s.copy(homework = s.homework + hw, myDay = s.myDay + tasks)
        }
    }
}
