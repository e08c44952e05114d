/*
 * Five stage values: LOADING, TASK, CHECKING, RESULT, then ERROR.
 */
package com.ralmeza.studybuddy.kirti.ui

enum class DrawStage { LOADING, TASK, CHECKING, RESULT, ERROR }
