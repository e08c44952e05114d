package com.ralmeza.studybuddy.tutor

/** An arithmetic operator and the symbol shown in the prompt. */
enum class Operator(val symbol: String) {
    ADD("+"),
    SUBTRACT("-"),
}
