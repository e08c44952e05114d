package com.ralmeza.studybuddy.billing

/** Current entitlement + a short human label. */
data class PlanStatus(val plan: String, val active: Boolean, val note: String)
