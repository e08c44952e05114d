package com.ralmeza.studybuddy.tutor

import kotlinx.serialization.Serializable

/** A worked example shown to the child as help. */
@Serializable
data class WorkedExample(val text: String)
