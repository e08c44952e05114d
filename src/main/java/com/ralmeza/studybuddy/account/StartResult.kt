package com.ralmeza.studybuddy.account

/** Esito di start-verify. */
data class StartResult(val resendInSec: Int, val devCode: String? = null)
